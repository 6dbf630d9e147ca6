/*
 * Re-expresses a time-zoned value in a time zone given as a string. validateConfiguration uses
 * helpers from AbstractTimeZoneIOMapper: the first checks that input and output are matching
 * time-zoned types, and its adapter is then passed on to check any literal zone. mapObject expects
 * the value and the zone string as inputs 0 and 1 of an Object array.
 */
package com.zenvavio.transformer.tbeans.mappers;

import com.zenvavio.transformer.configfiles.ConfigObject;
import com.zenvavio.transformer.dad.ActionRuntime;
import com.zenvavio.transformer.dad.FunctionCall;
import com.zenvavio.transformer.dad.TBeanConfiguration;
import com.zenvavio.transformer.mom.ActionException;
import com.zenvavio.transformer.mom.SkipAction;
import com.zenvavio.transformer.mom.bots.BOTValueAdapter;
import com.zenvavio.transformer.mom.bots.HasTimeZone;

import java.util.Map;
import java.util.TimeZone;

public class ReExpressTimeZonedValue extends AbstractTimeZoneIOMapper
{

    @Override
    public void validateConfiguration(ConfigObject owner, TBeanConfiguration configuration)
    {
        BOTValueAdapter adapter = validateMatchingTimeZonedInputOutput(configuration);
        validateLiteralTimeZone(configuration, adapter);
    }

    @Override
    public Object mapObject(FunctionCall owner, Map properties, ActionRuntime runtime, Object input) throws ActionException, SkipAction
    {
        Object[]  inputArray = (Object[]) input;
        HasTimeZone dt   = (HasTimeZone) inputArray[0];
        String    tzString = (String) inputArray[1];

        // The zone string is resolved together with the value, so the helper can take the value's
        // own zone into account.
        TimeZone tz = getTimeZoneForAction(tzString, dt);

        // Both the resolved TimeZone and the original string are passed, so the result can keep
        // the text the zone was given as.
        return dt.reExpressTimeZone(tz, tzString);
    }
}
