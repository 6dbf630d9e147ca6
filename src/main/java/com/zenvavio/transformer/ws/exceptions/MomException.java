package com.zenvavio.transformer.ws.exceptions;

/**
 * "MOM" stands for "Message Oriented Middleware".
 */
public abstract class MomException extends RuntimeException {
    /**
     * Protected: only subclasses are thrown.
     */
    protected MomException(String errMsg) {
        super(errMsg);
    }
}
