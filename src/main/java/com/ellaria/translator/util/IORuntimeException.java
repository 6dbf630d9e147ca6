/*
 * Unchecked wrapper for exceptions; the IOException form reuses that exception's message and keeps
 * it as the cause.
 */
package com.ellaria.translator.util;

import java.io.IOException;

public class IORuntimeException extends RuntimeException {

    public IORuntimeException(IOException ioException) {
        super(ioException.getMessage(), ioException);
    }

    public IORuntimeException(String message, Exception cause) {
        super(message, cause);
    }
}
