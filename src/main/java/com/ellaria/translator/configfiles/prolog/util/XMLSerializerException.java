package com.ellaria.translator.configfiles.prolog.util;

/**
 * Unchecked failure of a prolog serializer, wrapping the stream error that caused it.
 */
public class XMLSerializerException extends RuntimeException {
    /**
     * Unchecked, so callers of a serializer need not declare the stream failure.
     */
    public XMLSerializerException( String message, Throwable cause ) {
        super( message, cause );
    }
}
