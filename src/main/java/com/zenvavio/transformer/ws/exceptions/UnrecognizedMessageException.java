package com.zenvavio.transformer.ws.exceptions;

/**
 * Exception which is thrown when a message was found not to match
 * any of the offered schemas.
 */
public class UnrecognizedMessageException extends RuntimeException {
    /**
     * Unchecked and carries only the message text.
     */
    public UnrecognizedMessageException(String errMsg) {
        super(errMsg);
    }
}
