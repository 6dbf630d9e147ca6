/*
 * Unchecked exception for regex failures, whose constructors all funnel into the message-and-cause
 * form.
 */
package com.ellaria.translator.regex;

public class TranslatorRegexException extends RuntimeException {

    public TranslatorRegexException() {
        this(null, null);
    }

    public TranslatorRegexException(final String message) {
        this(message, null);
    }

    public TranslatorRegexException(final Throwable cause) {
        this(cause != null ? cause.getMessage() : null, cause);
    }

    public TranslatorRegexException(final String message, final Throwable cause) {
        super(message);
        // Skipping initCause for a null cause leaves the cause unset, so it can still be set once
        // later.
        if (cause != null) {
            super.initCause(cause);
        }
    }
}
