/*
 * Turns a validation failure into an action exception that keeps the failure's message and cause
 * and carries a list of validation errors.
 */
package com.ellaria.translator.mom;

import com.ellaria.translator.api.ValidationError;
import com.zenvavio.transformer.mom.ActionException;
import com.zenvavio.transformer.mom.ValidationFailureException;

import java.util.List;

public class MessageProcessingActionApiException extends ActionException {

    /**
     * Transient, so the list is not serialized and reads back as null after deserialization.
     */
    private final transient List<ValidationError> errors;

    public MessageProcessingActionApiException(final ValidationFailureException cause, final List<ValidationError> errors) {
        super(cause.getMessage(), cause);
        this.errors = errors;
    }

    public List<ValidationError> getErrors() {
        return errors;
    }
}
