/*
 * Validates that input and output are matching time-zoned types, then maps a HasTimeZone value to
 * the result of its clearTimeZone call.
 */
package com.zenvavio.transformer.tbeans.mappers;

import com.zenvavio.transformer.configfiles.ConfigObject;
import com.zenvavio.transformer.dad.ActionRuntime;
import com.zenvavio.transformer.dad.FunctionCall;
import com.zenvavio.transformer.dad.TBeanConfiguration;
import com.zenvavio.transformer.mom.ActionException;
import com.zenvavio.transformer.mom.SkipAction;
import com.zenvavio.transformer.mom.bots.HasTimeZone;

import java.util.Map;

public class ClearTimeZone extends AbstractTimeZoneIOMapper {

    @Override
    public void validateConfiguration(ConfigObject owner, TBeanConfiguration configuration) {
        this.validateMatchingTimeZonedInputOutput(configuration);
    }

    @Override
    public Object mapObject(FunctionCall owner, Map properties, ActionRuntime runtime, Object input)
            throws ActionException, SkipAction {
        // Input must implement HasTimeZone or the cast fails; a null input is passed through as a
        // null output.
        HasTimeZone dt = (HasTimeZone) input;
        if (dt != null)
            return dt.clearTimeZone();
        else
            return null;
    }
}
