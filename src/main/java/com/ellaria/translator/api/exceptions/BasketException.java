/*
 * Checked exception for basket input checks whose message is one of the constants below or any
 * other text.
 */
package com.ellaria.translator.api.exceptions;

public class BasketException extends Exception {

    public static final String MAX_ONE_OCCURRENCE = "Maximum one occurrence is expected";
    public static final String TOO_MANY_INPUT = "There are more input messages than expected by the operation";
    /**
     * Holds a %s placeholder, and the constructor does not format it.
     */
    public static final String MISSING_MANDATORY_INPUT = "There is no occurrence for entry %s which is mandatory for the operation";

    public BasketException(final String message) {
        super(message);
    }
}
