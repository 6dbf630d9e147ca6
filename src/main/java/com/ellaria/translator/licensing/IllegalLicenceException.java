package com.ellaria.translator.licensing;

/**
 * Thrown when a licence cannot be accepted, e.g. it does not validate or one is already registered.
 */
public class IllegalLicenceException extends Exception {

    /**
     * How serious the refusal is.
     */
    public enum Status {
        /**
         * This is the only status, so every refusal carries ERROR.
         */
        ERROR
    }

    private final Status status;

    public IllegalLicenceException(String message, Status status) {
        super(message);
        this.status = status;
    }

    /**
     * Wraps the failure that made the licence unacceptable.
     */
    public IllegalLicenceException(Throwable cause, Status status) {
        // The message becomes the cause's toString.
        super(cause);
        this.status = status;
    }

    public Status getStatus() {
        return status;
    }
}
