/*
 * MomException subtype that only passes its message to the parent.
 */
package com.zenvavio.transformer.ws.exceptions;

public class ValidationFailureException extends MomException {
    public ValidationFailureException(String message) {
        super(message);
    }
}
