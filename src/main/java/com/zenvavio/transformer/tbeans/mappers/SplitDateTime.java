/*
 * Splits a DateTime input into a date part and a time part and returns them as a two-element
 * array. The class fits into AER_Aware_ActionFunction by overriding getValidObject, doWork and
 * updateDestination; doWork computes the pair without touching the destination node. The
 * PreserveTimeZone property chooses between the DateTime's own extraction methods and conversion
 * through a local calendar.
 */
package com.zenvavio.transformer.tbeans.mappers;

import com.zenvavio.transformer.configfiles.ConfigObject;
import com.zenvavio.transformer.dad.ActionRuntime;
import com.zenvavio.transformer.dad.NodeSpec;
import com.zenvavio.transformer.dad.TBeanConfiguration;
import com.zenvavio.transformer.mom.ActionException;
import com.zenvavio.transformer.mom.MomNodeException;
import com.zenvavio.transformer.mom.ParseException;
import com.zenvavio.transformer.mom.SimpleNode;
import com.zenvavio.transformer.mom.SkipAction;
import com.zenvavio.transformer.mom.StructureException;
import com.zenvavio.transformer.mom.bots.DateTime;
import com.zenvavio.transformer.mom.bots.DateWithoutTime;
import com.zenvavio.transformer.mom.bots.TimeWithoutDate;
import com.zenvavio.transformer.tbeans.AER_Aware_ActionFunction;
import com.zenvavio.transformer.tbeans.converters.DateTimeCalendar;
import com.zenvavio.transformer.tbeans.converters.DateTimeUtil;

import java.util.Map;

public class SplitDateTime extends AER_Aware_ActionFunction {

    /**
     * Defaults to false, so without the property both parts are taken from a local calendar.
     */
    private boolean _preserveTimeZone = false;

    private static final String NAME_PRESERVE_ZONE = "PreserveTimeZone";

    @Override
    public void setProperties(ConfigObject owner, Map properties, TBeanConfiguration configuration) {

        // A missing property leaves the current setting unchanged.
        Boolean preserve = (Boolean) properties.get(NAME_PRESERVE_ZONE);
        if (preserve != null) {
            _preserveTimeZone = preserve;
        }
    }

    @Override
    protected Object getValidObject(NodeSpec mns, ActionRuntime runtime) throws ActionException, StructureException, ParseException, SkipAction {

        return runtime.getObjectFromNodeSpec(mns);
    }

    // splits the input into a date part and a time part
    @Override
    protected Object doWork(final Object input, final Object destinationNode, final ActionRuntime runtime) {

        DateTime dateTime = (DateTime) input;
        DateWithoutTime date;
        TimeWithoutDate time;

        // A null input yields {null, null} rather than an error.
        if (dateTime == null) {

            date = null;
            time = null;
        } else if (_preserveTimeZone == true) {

            date = dateTime.extractDate();
            time = dateTime.extractTime();
        } else {

            // Each helper builds its own local calendar from the same DateTime, one for the date
            // and one for the time.
            date = extractLocalDate(dateTime);
            time = extractLocalTime(dateTime);
        }
        // Element 0 is the date and element 1 is the time; updateDestination stores this array as
        // the destination's object value.
        return new Object[]{date, time};
    }

    @Override
    protected void updateDestination(Object input, Object destinationNode, Object output, final ActionRuntime runtime) throws MomNodeException {

        ((SimpleNode) destinationNode).setObjectValue(output, getExceptionMask());
    }

    @Override
    protected boolean doWorkAffectsDestination() {

        // doWork only computes the pair and never writes to destinationNode; the node changes only
        // in updateDestination.
        return false;
    }

    private DateWithoutTime extractLocalDate(DateTime dt) {

        DateTimeCalendar cal = DateTimeUtil.makeLocalCalendar(dt);
        return new DateWithoutTime(cal);
    }

    private TimeWithoutDate extractLocalTime(DateTime dt) {

        DateTimeCalendar cal = DateTimeUtil.makeLocalCalendar(dt);
        return new TimeWithoutDate(cal);
    }
}
