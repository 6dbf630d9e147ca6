package com.zenvavio.licensing;

/**
 * An exception that represents an internal problem.
 */
public class InternalException extends RuntimeException {

    /**
     * The normal, standard constructor for an exception, requires a message to
     * identify what exactly the exception is about.
     *
     * @param message an explanation of what happened that cause the exception to
     *            be thrown.
     */
    public InternalException(String message) {
        super(message);
    }

    /**
     * A constructor that links the InternalException to a cause
     *
     * @param message the details about what happened that cause this exception
     *            to get thrown
     * @param cause an separate exception that already exists
     */
    public InternalException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * A constructor that can be used to encapsulate another exception.
     *
     * @param cause the exception that already exists, that is cause this exception to be thrown
     */
    public InternalException(Throwable cause) {
        super(cause);
    }
}
