package com.zenvavio.transformer.tbeans.separated;

/**
* Contains possible separator modes that are valid for Separated nodes
 */
public enum SeparatorMode {
    /**
     * Separator should always be omitted
     */
    OMITTED("Omitted"),
    /**
     * Separator is optional
     */
    OPTIONAL("Optional"),
    /**
     * Separator must always be present
     */
    MANDATORY("Mandatory");

    private String _userText;

    /**
     * The user text must match exactly and is case-sensitive, e.g. "Optional" but not "optional".
     */
    SeparatorMode(String userText) {
        _userText = userText;
    }

    /**
     * Identify the SeparatorMode from its user text (case sensitive)
     * @param userText the user text to be parsed
     * @return the associated SeparatorMode value
     * @throws IllegalArgumentException if the string does not contain a valid identifier
     */
    public static SeparatorMode getOptionForUserText(String userText)
            throws IllegalArgumentException {
        // A linear scan is used; this is fine for the three values.
        for (SeparatorMode noe : values()) {
            if (noe._userText.equals(userText)) {
                return noe;
            }
        }
        // Unknown text, including null, raises an exception rather than returning a default.
        throw new IllegalArgumentException("No such Separator Option: " + userText);
    }
}
