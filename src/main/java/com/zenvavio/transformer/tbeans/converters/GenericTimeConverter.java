/*
 * Converts time-of-day text to objects and back, using the "Format", "ValidateInputLength" and
 * output time zone properties read in setProperties. Configuration checks pass FORBIDDEN_LETTERS
 * to validateGenericConfiguration. Unlike the date-time converter, input is neither trimmed nor
 * checked for null here.
 */
package com.zenvavio.transformer.tbeans.converters;

import com.zenvavio.transformer.configfiles.ConfigObject;
import com.zenvavio.transformer.dad.FormatSpecifications;
import com.zenvavio.transformer.dad.Property;
import com.zenvavio.transformer.dad.TBeanConfiguration;
import com.zenvavio.transformer.mom.BotConstructionException;
import com.zenvavio.transformer.w3c.xmlschema.components.FacetUtils;
import com.zenvavio.w3c.xmlschema.ConstrainingFacet;

import java.util.Collection;
import java.util.Map;
import java.util.regex.Pattern;

public class GenericTimeConverter extends AbstractTimeConverter {

    /**
     * This matches any format string containing at least one of the listed date-field or zone
     * letters, such as "HHmm d".
     */
    public static final Pattern FORBIDDEN_LETTERS = Pattern.compile(
            ".*[GyMdEDFwWzZ]+.*");

    private AbstractDateTimeCommon.FormatZone _fz;

    @Override
    public void validateConfiguration(ConfigObject owner, TBeanConfiguration configuration) {
        validateGenericConfiguration(configuration, FORBIDDEN_LETTERS);
    }

    @Override
    public void setProperties(ConfigObject owner, Map properties, TBeanConfiguration configuration) {
        // When ValidateInputLength is absent, it defaults to false.
        boolean validateInputLength = false;
        final Boolean value2 = (Boolean) properties.get("ValidateInputLength");
        if (value2 != null) {
            validateInputLength = value2;
        }
        setMsgFormat((String) properties.get("Format"), validateInputLength);
        _fz = setOutputTimeZone(properties);
    }

    @Override
    public Object objectFromString(String value) throws BotConstructionException {
        // The value goes to makeTimeFromString exactly as received.
        return makeTimeFromString(value);
    }

    @Override
    public String stringFromObject(Object o) {
        return formatDateTimeObject(o, _fz);
    }

    @Override
    public Collection<ConstrainingFacet> getConstrainingFacetsForProperty(FormatSpecifications fs, Property p) {
        return FacetUtils.getConstrainingFacetsForProperty(p);
    }

}
