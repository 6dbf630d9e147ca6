package com.zenvavio.runtime;

/**
 * Thrown when a monitored process cannot be started, waited for or queried.
 */
public class ProcessException extends Exception {

    /**
     * A fixed value keeps the serialized form compatible across recompiles.
     */
    private static final long serialVersionUID = 1L;

    public ProcessException(String message) {
        super(message);
    }

    public ProcessException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * The message becomes the cause's toString.
     */
    public ProcessException(Throwable cause) {
        super(cause);
    }
}
