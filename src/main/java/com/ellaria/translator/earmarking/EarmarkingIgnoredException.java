package com.ellaria.translator.earmarking;

/**
 * The library does not contain Earmark Information in the .prolog file since it was created as a Standard Library. This is expected behaviour.
 *
 */
public class EarmarkingIgnoredException extends Exception {

    /**
     * Reported as the EARMARKING_IGNORED status, which still counts as acceptable.
     */
    public EarmarkingIgnoredException(String message) {
        super(message);
    }
}
