/*
 * Moves a time-zoned date/time input into a new time zone given by name. validateConfiguration
 * checks that the input and output carry matching time-zoned types and that a literal zone name is
 * acceptable for the adapter. mapObject takes the value and the zone string as a two-element
 * array, resolves the zone and returns the value in the new zone.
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

/**
 * A mapper which changes a DateTime value to a new TimeZone
 */
public class SetTimeZone extends AbstractTimeZoneIOMapper {

    public void validateConfiguration(ConfigObject owner, TBeanConfiguration configuration) {
        BOTValueAdapter adapter = validateMatchingTimeZonedInputOutput(configuration);
        validateLiteralTimeZone(configuration, adapter);
    }


    public Object mapObject(FunctionCall owner, Map properties, ActionRuntime runtime, Object input) throws ActionException, SkipAction {

        Object[] inputArray = (Object[]) input;
        HasTimeZone dt = (HasTimeZone) inputArray[0];
        String tzString = (String) inputArray[1];
        TimeZone tz = getTimeZoneForAction(tzString , dt);
        return dt.setTimeZone(tz, tzString);
    }

}
