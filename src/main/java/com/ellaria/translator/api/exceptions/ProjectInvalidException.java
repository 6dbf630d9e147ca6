/*
 * Checked exception whose message names the project alias in quotes and keeps the given exception
 * as its cause.
 */
package com.ellaria.translator.api.exceptions;

public class ProjectInvalidException extends Exception {

    public ProjectInvalidException(final String projectAlias,
                                   final Exception e) {
        super(String.format("The project '%s' is invalid", projectAlias), e);
    }
}
