/*
 * Converts dates to and from strings using a SimpleDateFormat pattern given in the Format
 * property. Validation requires a pattern and checks it against the optional Width. It also
 * refuses pattern letters for times of day, such as hours, minutes, seconds, milliseconds, am/pm
 * and zones. setProperties reads the Trim and ValidateInputLength flags and hands the pattern to
 * setMsgFormat. Parsing optionally trims input before makeDateFromString.
 */
package com.zenvavio.transformer.tbeans.converters;

import com.zenvavio.transformer.configfiles.ConfigObject;
import com.zenvavio.transformer.dad.FormatSpecifications;
import com.zenvavio.transformer.dad.Property;
import com.zenvavio.transformer.dad.TBeanConfiguration;
import com.zenvavio.transformer.mom.BotConstructionException;
import com.zenvavio.transformer.w3c.xmlschema.components.FacetUtils;
import com.zenvavio.w3c.xmlschema.ConstrainingFacet;

import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Converter to read and write date through convenient SimpleDateFormat.
 */
public class GenericDateConverter extends AbstractDateConverter {
    public static final String FORMAT_NAME = "Format";
    private static final String TRIM = "Trim";
    private static final String VALIDATE_LENGTH = "ValidateInputLength";

    /**
     * Matches a pattern containing any SimpleDateFormat time-of-day or zone letter, so
     * "yyyy-MM-dd" passes but "yyyy-MM-dd HH" is refused; lowercase m is minutes, unlike month M.
     */
    public static final Pattern FORBIDDEN_LETTERS =
            Pattern.compile(".*[ahHkKmsSzZ]+.*");
    /**
     * Stays false unless Trim is present in the properties.
     */
    private boolean _trim = false;

    @Override
    public void validateConfiguration(ConfigObject owner,
                                      TBeanConfiguration configuration)  {
        Object o = configuration.getPropertyValue(FORMAT_NAME);
        if (o == null) {
            configuration.setReferenceUnusable(FORMAT_NAME
                    + " must be specified");
        } else {
            String s = (String) o;
            int checkLength = FixedWidthAssistant.validateOptionalLength
                    (configuration);
            // Only one problem is reported: an over-long pattern skips the letter and syntax
            // checks.
            if (checkLength > 0 && s.length() > checkLength) {
                configuration.setPropertyUnusable(FORMAT_NAME,
                    FORMAT_NAME + " length greater than maximum specified: "
                    + checkLength);
            } else {
                validateFormat(configuration, FORMAT_NAME, FORBIDDEN_LETTERS);
            }
        }
    }
    /**
     * Validate the format pattern for specified format.
     *
     * @param configuration The object containing the pattern.
     * @param formatPropertyName The name of the property containing the
     * pattern.
     * @param forbiddenLetters pattern matching forbidden letters; may be
     * null (no forbidden letters).
     */
    public static void validateFormat(TBeanConfiguration configuration,
                                      String formatPropertyName,
                                      Pattern forbiddenLetters) {
        // The property label, not its name, is used in the messages.
        String s = (String)configuration.getPropertyValue(formatPropertyName);
        String label =
            configuration.getPropertyDefinition(formatPropertyName).getLabel();
        // A null pattern skips the letter check, leaving only the SimpleDateFormat syntax test.
        Matcher m = forbiddenLetters == null ? null
             : forbiddenLetters.matcher(DateTimeUtil.removeLiterals(s));
        if ((m != null) && m.matches()) {
            configuration.setPropertyUnusable(formatPropertyName,
                    label + " contains illegal characters");
        } else {
            try {
                // Built only to test the pattern: SimpleDateFormat throws IllegalArgumentException
                // for an invalid one.
                new SimpleDateFormat(s);
            } catch (IllegalArgumentException ignored) {
                configuration.setPropertyUnusable(formatPropertyName,
                    label + " contains illegal characters");
            }
        }
    }

    @Override
    public void setProperties(ConfigObject owner, Map properties,
                              TBeanConfiguration configuration)  {
        Boolean value = (Boolean) properties.get(TRIM);
        if (value != null) {
            _trim = value.booleanValue();
        }
        // Defaults to false when ValidateInputLength is absent and is handed to setMsgFormat
        // together with the pattern.
        boolean validateInputLength = false;
        value = (Boolean) properties.get(VALIDATE_LENGTH);
        if (value != null) {
            validateInputLength = value.booleanValue();
        }
        setMsgFormat((String)properties.get(FORMAT_NAME),
                     validateInputLength);
    }
    @Override
    public Object objectFromString
        (String value) throws BotConstructionException {
        // Null input is a caller error, so it raises IllegalArgumentException rather than
        // BotConstructionException.
        if (value == null) {
             throw new IllegalArgumentException
                                     ("String value cannot be null");
        }
        String val = value;
        // Trimming strips surrounding whitespace, such as padding, before parsing.
        if (_trim) {
             val = val.trim();
        }
        return makeDateFromString(val);
    }
    @Override
    public String stringFromObject(Object o) {
        return formatDateObject(o);
    }

    @Override
    public Collection<ConstrainingFacet> getConstrainingFacetsForProperty(
            FormatSpecifications fs, Property p) {
        // Facets come from FacetUtils directly, not from a converter-specific method.
        return FacetUtils.getConstrainingFacetsForProperty(p);
    }
}
