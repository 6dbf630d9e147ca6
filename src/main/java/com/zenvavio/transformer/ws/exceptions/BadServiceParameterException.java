/*
 * WebserviceException subtype that only forwards its message.
 */
package com.zenvavio.transformer.ws.exceptions;

public class BadServiceParameterException extends WebserviceException {
    public BadServiceParameterException(String errMsg) {
        super(errMsg);
    }
}
