package com.zenvavio.transformer.tbeans.separated;

/**
 * What types of quoting may be used in the separated format.
 */

public enum TypeOfQuoting {
    /**
     * Quoting is not used
     */
    NONE("None"),

    /**
     * Only double quotes are used
     */
    DOUBLE_ONLY("Double Only"),

    /**
     * Only single quotes are used
     */
    SINGLE_ONLY("Single Only"),

    /**
     * Both single and double quotes are used
     */
    SINGLE_AND_DOUBLE("Single and Double");

    private String _userText;

    /**
     * The user text is matched exactly and is case-sensitive, e.g. "Double Only" but not "double
     * only".
     */
    TypeOfQuoting(String userText) {
        _userText = userText;
    }

    /**
     * Identify the TypeOfQuoting from its user text (case sensitive)
     * @param userText the user text to be parsed
     * @return the associated TypeOfQuoting value
     * @throws IllegalArgumentException if the string does not contain a valid identifier
     */
    public static TypeOfQuoting getOptionForUserText(String userText)
            throws IllegalArgumentException {
        // A linear scan over the four values.
        for (TypeOfQuoting noe : values()) {
            if (noe._userText.equals(userText)) {
                return noe;
            }
        }
        // Unknown or null text throws rather than falling back to NONE.
        throw new IllegalArgumentException("No such Quoting Option: " + userText);
    }
}
