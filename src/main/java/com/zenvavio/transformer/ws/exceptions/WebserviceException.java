/*
 * Unchecked base exception, extended by BadServiceParameterException, that holds a message.
 */
package com.zenvavio.transformer.ws.exceptions;

public class WebserviceException extends RuntimeException {
    public WebserviceException(String errMsg) {
        super(errMsg);
    }
}
