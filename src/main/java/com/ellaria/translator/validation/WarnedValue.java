package com.ellaria.translator.validation;

/**
 * Provide a warning message (a message of validation about which the
 * user should be warned).
 *
 */
public interface WarnedValue {

    /**
     * @return True if a warning or multiple warnings are detected.
     */
    public boolean containsWarning();

    /**
     * @return The warning text, possibly null if there is no warning.
     */
    public String getWarningMessage();

}
