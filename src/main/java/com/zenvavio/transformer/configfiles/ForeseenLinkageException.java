package com.zenvavio.transformer.configfiles;

import com.zenvavio.interfaces.ForeseenFailure;

/**
 * A ForeseenLinkageException reports an exceptional situation in the dependencies between objects
 * whilst resolving an object reference.
 */
public class ForeseenLinkageException extends Exception implements ForeseenFailure {

    /**
     * Marked ForeseenFailure, and getErrorMessage returns the plain exception message.
     */
    public ForeseenLinkageException(String message) {
        super(message);
    }

    public ForeseenLinkageException(String message, Throwable cause) {
        super(message, cause);
    }

    public ForeseenLinkageException(Throwable cause) {
        super(cause);
    }

    @Override
    public String getErrorMessage() {
        return getMessage();
    }
}
