package com.zenvavio.transformer.sat;

/**
 * Exception thrown during the pulling of data from a SATSource.
 */
public class SATSourceException extends SATException {
    /**
     * Signals a failure while reading data from a SATSource, as opposed to a failure during
     * processing.
     */
    public SATSourceException() {
        super();
    }
    
    public SATSourceException(String msg) {
        super(msg);
    }
    
    public SATSourceException(String msg, Throwable cause) {
        super(msg, cause);
    }
}
