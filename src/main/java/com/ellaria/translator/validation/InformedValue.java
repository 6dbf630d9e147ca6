package com.ellaria.translator.validation;

/**
 * Provide an information message (a message for of validation about which the
 * user should be informed).
 *
 */
public interface InformedValue {

    /**
     * @return The information text, possibly null if there is no information.
     */
    public String getInformationMessage();

}
