/*
 * Converts date-time text to objects and back, using the "Format", "ValidateInputLength", "Trim"
 * and output time zone properties read in setProperties. Configuration checks pass
 * FORBIDDEN_LETTERS to validateGenericConfiguration. setProperties must run before
 * objectFromString or stringFromObject, because both read the trim flag and zone it stores.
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

public class GenericDateTimeConverter extends AbstractDateTimeConverter {

    private static final String TRIM = "Trim";

    /**
     * The leading and trailing .* make this match any string with a 'z' or 'Z' anywhere in it.
     */
    public static final Pattern FORBIDDEN_LETTERS = Pattern.compile(".*[zZ]+.*");


    private boolean _trim =false;

    private AbstractDateTimeCommon.FormatZone _fz;

    @Override
    public void validateConfiguration(ConfigObject owner, TBeanConfiguration configuration) {
        validateGenericConfiguration(configuration, FORBIDDEN_LETTERS);
    }

    @Override
    public void setProperties(ConfigObject owner, Map properties, TBeanConfiguration configuration) {
        // The cast assumes a Boolean value. When the property is absent, _trim keeps its default
        // of false.
        final Boolean value = (Boolean) properties.get(TRIM);
        if (value != null) {
            _trim = value;
        }
        boolean validateInputLength = false;
        final Boolean value2 = (Boolean) properties.get("ValidateInputLength");
        if (value2 != null) {
            validateInputLength = value2;
        }
        setMsgFormat((String) properties.get("Format"), validateInputLength);
        // The zone kept here is the one stringFromObject formats with.
        _fz = setOutputTimeZone(properties);
    }

    @Override
    public Object objectFromString(String value) throws BotConstructionException {
        // Null input fails with IllegalArgumentException, not BotConstructionException.
        if (value == null) {
            throw new IllegalArgumentException("String value cannot be null");
        }

        String val = value;
        // Only leading and trailing whitespace is removed, so "  value " becomes "value" before
        // parsing.
        if (_trim) {
            val = val.trim();
        }
        return makeDateTimeFromString(val);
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
