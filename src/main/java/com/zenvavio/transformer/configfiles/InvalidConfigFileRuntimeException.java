/*
 * Lets an InvalidConfigFileException pass through code that cannot declare checked exceptions.
 */
package com.zenvavio.transformer.configfiles;

/**
 * Unchecked wrapper for an {@link InvalidConfigFileException}.
 */
public class InvalidConfigFileRuntimeException extends RuntimeException implements InvalidConfigFileExceptionWrapper {

    public InvalidConfigFileRuntimeException(InvalidConfigFileException cause) {
        super(cause);
    }
    public InvalidConfigFileRuntimeException(String message, InvalidConfigFileException cause) {
        super(message, cause);
    }
    
    /**
     * The cast cannot fail: both constructors require an InvalidConfigFileException, and a cause
     * set by a constructor cannot be replaced.
     */
    @Override
    public InvalidConfigFileException getCause() {
        return (InvalidConfigFileException)super.getCause();
    }
}
