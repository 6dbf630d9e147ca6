package com.zenvavio.validation;

import com.zenvavio.util.StringUtils;

/**
 * Static helper methods to be used to perform common String Validations.
 *
 */
public class StringValidation {

    /**
     * Private Constructor (to prevent instantiation of the class, as it is just an utility class)
     */
    private StringValidation() {
    }
    
    /**
     * Checks to see if a field has been properly specified.
     * 
     * @param string
     *            A string to be validated.
     * @return <code>true</code> if string meets validation requirements, else <code>false</code>. The string passes
     *         when StringUtils.isNotBlank on the string AND the trimmed string does not equal "- Please Specify -".
     */
    public static boolean isSpecified(String string) {
        // The placeholder is compared after trimming, so surrounding spaces do not make it count
        // as specified; it is the same text as ValidatedValue.PLEASE_SPECIFY.
        return StringUtils.isNotBlank(string) && !"- Please Specify -".equals(string.trim());
    }


    public static boolean isNotSpecified(String property) {
        return !isSpecified(property);
    }

    /**
     * Checks to see if a submitted string contains a significant value (non empty and not all whitespace). Strings must
     * contain at least 1 non-whitespace character in order to be considered specified.
     * 
     * @param property
     *            String to test
     * @return true if string has at least one character that is not considered whitespace, else false
     */
    public static boolean isSpecifiedAndNotWhitespace(String property) {
        // Adds a whitespace check on top of isSpecified, so a value that is only whitespace fails.
        return isSpecified(property) && StringUtils.isNotWhitespace(property);
    }
    
    public static boolean isBlank(String s) {
        return StringUtils.isBlank(s);
    }

}
