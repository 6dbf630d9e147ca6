/*
 * Unchecked exception that carries only a message string, with no cause.
 */
package com.zenvavio.transformer.ws.exceptions;

public class ActionException extends RuntimeException {
    public ActionException(String errMsg) {
        super(errMsg);
    }
}
