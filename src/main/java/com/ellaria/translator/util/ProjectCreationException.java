/*
 * Checked exception for project creation failures, with or without an underlying cause.
 */
package com.ellaria.translator.util;

public class ProjectCreationException extends Exception {

    public ProjectCreationException(String message, Throwable cause) {
        super(message, cause);
    }

    public ProjectCreationException(String message) {
        super(message);
    }

}
