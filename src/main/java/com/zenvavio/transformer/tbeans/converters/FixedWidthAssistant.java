package com.zenvavio.transformer.tbeans.converters;

import com.zenvavio.transformer.dad.TBeanConfiguration;
import com.zenvavio.transformer.mom.ConverterConstraintException;
import com.zenvavio.transformer.mom.SimpleNode;
import com.zenvavio.transformer.tbeans.propertytypes.OptionPropertyValue;
import com.zenvavio.util.StringUtils;

import java.util.Arrays;
import java.util.Map;

/**
 * Utility class to assist converters for fixed-width formats.
 */
public class FixedWidthAssistant {
    /* Public API */
    /** Study configuration name: length in bytes. */
    public static final String NAME_LENGTH_PROPERTY = "Width";
    /** Study configuration name: character to use on output if field absent */
    public static final String ABSENT_VALUE_NAME = "AbsentValue";
    /** Study configuration name: justification. */
    public static final String NAME_JUSTIFICATION = "Justification";
    /** Study configuration name for right-justified value. */
    public static final String RIGHT_JUSTIFIED = "Right";

    /**
     * Exclusive upper bound on the configured width, so valid widths are 1 to 32383.
     */
    private static final int MAX_WIDTH = 32384;

    private FixedWidthAssistant() {
    }

    /* Study-time support */

    /**
     * Validate the length configuration for an optional field.
     * Can have a length or not
     *
     * @param configuration Data item configuration object.
     * @return The specified length in bytes, or -1 if none specified.
     */
    public static int validateOptionalLength(TBeanConfiguration configuration) {
        // A missing width is not an error here. It gives -1, meaning no fixed width.
        Object o = configuration.getPropertyValue(NAME_LENGTH_PROPERTY);
        return o == null ? -1 : validateLengthConfiguration(o, configuration);
    }

    /**
     * Validate the length configuration for a mandatory field.
     *
     * @param configuration Data item configuration object.
     * @return The specified length in bytes, or -1 if not found.
     */
    public static int validateMandatoryLength(TBeanConfiguration
            configuration) {
        Object o = configuration.getPropertyValue(NAME_LENGTH_PROPERTY);
        if (o == null) {
            // Marks the configuration unusable but still returns -1, so callers must not treat the
            // result as a width.
            configuration.setReferenceUnusable("Mandatory property "
                    + NAME_LENGTH_PROPERTY + " must be supplied");
            return -1;
        }
        return validateLengthConfiguration(o, configuration);
    }

    /**
     * Validate the absent value for a specific length.
     *
     * @param configuration Data item configuration object.
     * @param width data width.
     */
    public static void validateAbsentValue(TBeanConfiguration configuration,
            int width) {
        Object o = configuration.getPropertyValue(ABSENT_VALUE_NAME);
        if (o != null) {
            if (!(o instanceof String)) {
                configuration.setPropertyUnusable(ABSENT_VALUE_NAME,
                        "Must be a string");
            } else {
                // Escapes are expanded before the check, so the length is that of the resulting
                // text. A single character, even repeated, fits any width. Otherwise the length
                // must equal the width: with width 5, "-" and "ab-cd" pass, "ab" fails.
                String v = StringUtils.interpEscapes((String) o);
                if (!isEffectiveSingleChar(v) && v.length() != width) {
                    configuration.setPropertyUnusable(ABSENT_VALUE_NAME,
                            "Value does not fit field width");
                }
            }
        }
    }

    /* Generator support */
    /**
     * Extract the defined length of the tBean from a map of properties.
     *
     * @param properties Map of property name to property value.
     * @return The length required for the tBean in bytes.
     */
    public static int getLengthProperty(Map properties) {
        // A missing width gives 0. A value that is not an Integer throws ClassCastException.
        int length = 0;
        Integer prop = (Integer) properties.get(NAME_LENGTH_PROPERTY);
        if (prop != null) {
            length = prop;
        }
        return length;
    }

    /**
     * Get the absent value for a specific length.
     *
     * @param properties Properties map to get absent value from.
     * @param width output data width
     * @return absent value of required length (null if no value should be used)
     */
    public static String getAbsentValue(Map properties, int width) {
        // Returns null when the property is missing or empty after escape expansion.
        String prop = (String) properties.get(ABSENT_VALUE_NAME);
        if (prop != null) {
            String absent = StringUtils.interpEscapes(prop);
            if (absent.length() > 0) {
                // A single character, even repeated, is spread to the full width: "*" or "**" with
                // width 4 gives "****". Other text is returned as it is, with no padding.
                if (isEffectiveSingleChar(absent)) {
                    char[] chars = new char[width];
                    Arrays.fill(chars, (absent).charAt(0));
                    return new String(chars);
                } else {
                    return absent;
                }
            }
        }
        return null;
    }

    /* Generic support - mainly for internal */
    /**
     * Test whether field is configured to be left-justified on output.
     *
     * @param configuration Data item configuration details.
     * @return true, false as explained.
     */
    public static boolean isLeftJustified(TBeanConfiguration configuration) {
        // Left is the default. Only "Right", in any case, gives right justification.
        OptionPropertyValue justifyOption =
                (OptionPropertyValue)configuration.getPropertyValue
                        (NAME_JUSTIFICATION);
        return isLeftJustified(justifyOption);
    }

    /**
     * Test whether field is configured to be left-justified on output.
     *
     * @param properties Property map as passed to TBean.
     * @return true, false as explained.
     */
    public static boolean isLeftJustified(Map properties) {
        OptionPropertyValue justifyOption =
                (OptionPropertyValue) properties.get(NAME_JUSTIFICATION);
        return isLeftJustified(justifyOption);
    }

    /**
     * Validate the length of a string.
     *
     * @param type message type for exception (length/minLength etc)
     * @param node node to hold the string value
     * @param length maximum allowed length; no validation required if < 1
     * @throws ConverterConstraintException - maximum length exceeded.
     */
    public static void validateMaxLength(String type,
            SimpleNode node, int length)
            throws ConverterConstraintException {
        // A length below 1 turns the check off. The length counted is in characters, not bytes.
        if (length > 0) {
            String value = node.getStringValue();
            if (value.length() > length) {
                throw new ConverterConstraintException
                    ("cvc-maxLength-valid", type + " length "
                     + value.length()
                     + " greater than maximum length "
                     + length);
            }
        }
    }

    private static int validateLengthConfiguration(Object o,
            TBeanConfiguration configuration) {
        // A non-Integer gives -1. An out-of-range Integer is flagged but still returned as it is,
        // so callers should check the configuration state.
        int length = -1;
        if (!(o instanceof Integer)) {
            configuration.setPropertyUnusable(NAME_LENGTH_PROPERTY,
                                              "Must be an integer");
        } else {
            length = (Integer) o;
            if (length <= 0) {
                configuration.setPropertyUnusable(NAME_LENGTH_PROPERTY,
                        "Must be greater than 0");
            } else if (length >= MAX_WIDTH) {
                configuration.setPropertyUnusable(NAME_LENGTH_PROPERTY,
                        "Must be less than " + MAX_WIDTH);
            }
        }
        return length;
    }

    private static boolean isLeftJustified(OptionPropertyValue justifyOption) {
        boolean leftJustify = true;
        if (justifyOption != null) {
            String propertyJustify = justifyOption.value;
            if (propertyJustify.equalsIgnoreCase(RIGHT_JUSTIFIED)) {
                leftJustify = false;
            }
        }
        return leftJustify;
    }

    /**
     * Test whether a string consists of a single character, possibly
     * repeated.
     * @param v string
     * @return true if not null and all characters are the same
     */
    public static boolean isEffectiveSingleChar(String v) {
        if (v == null) {
            return false;
        }
        // An empty string and a one-character string both count as a single character.
        int length = v.length();
        if (length > 1) {
            char first = v.charAt(0);
            for (int x = 1; x < length; x++) {
                if (v.charAt(x) != first) {
                    return false;
                }
            }
        }
        return true;
    }


}
