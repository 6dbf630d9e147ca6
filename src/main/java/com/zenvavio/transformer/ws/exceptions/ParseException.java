/*
 * MomException subtype whose constructor just forwards the message upward.
 */
package com.zenvavio.transformer.ws.exceptions;

public class ParseException extends MomException {
    public ParseException(String message) {
        super(message);
    }
}
