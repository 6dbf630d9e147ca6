/*
 * Unchecked exception for failures while reading XML into model objects; the cause-only
 * constructor reuses the cause's message, or null when there is no cause.
 */
package com.ellaria.translator.configfiles.prolog.util;

public class XMLParserException extends RuntimeException {
    public XMLParserException() {
        this(null, null);
    }

    public XMLParserException( String message ) {
        this( message, null );
    }

    public XMLParserException( Throwable cause ) {
        this( cause == null ? null : cause.getMessage(), cause );
    }

    public XMLParserException( String message, Throwable cause ) {
        super( message );
        if ( cause != null )
            super.initCause( cause );
    }
}
