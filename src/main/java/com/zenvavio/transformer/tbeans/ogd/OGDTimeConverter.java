/*
 * Time converter for OGD fields that allows only the '6!n' or FORMAT_FLEXITIME format and parses
 * values with the HHmmss pattern.
 */
package com.zenvavio.transformer.tbeans.ogd;

import com.zenvavio.transformer.configfiles.ConfigObject;
import com.zenvavio.transformer.dad.TBeanConfiguration;
import com.zenvavio.transformer.mom.BotConstructionException;
import com.zenvavio.transformer.tbeans.FormatMatch;
import com.zenvavio.transformer.tbeans.swift.TimeConverter;

import java.util.Map;

public class OGDTimeConverter extends TimeConverter {

    @Override
    public void validateConfiguration(ConfigObject owner, TBeanConfiguration configuration) {
        // Any other core format string marks the Format property unusable instead of throwing.
        FormatMatch form = (FormatMatch)configuration.getPropertyValue("Format");
        String core = form.getCoreString();
        if (!core.equals("6!n") && !core.equals(FORMAT_FLEXITIME)) {
            configuration.setPropertyUnusable("Format", "For Time converter, must be either 6!nor " + FORMAT_FLEXITIME);
        }
    }

    @Override
    public void setProperties(ConfigObject owner, Map properties, TBeanConfiguration configuration) {
        _format = (FormatMatch) properties.get("Format");
        setMsgFormat("HHmmss");
    }

    @Override
    public Object objectFromString(String value) throws BotConstructionException {
        // a four-digit time gets zero seconds appended
        if (value.length() == 4) value += "00";
        // After padding, '0930' reaches the HHmmss parse as '093000'.
        return super.objectFromString(value);
    }

    private static final String FORMAT_FLEXITIME = "4!n[2!n]";
}
