/*
 * How a request ended; INCOMPLETE until a stage records an outcome.
 */
package com.zenvavio.actionrequests;

public enum ActionRequestResult {
    INCOMPLETE,
    FAILED,
    CANCELLED,
    SUCCEEDED,
    EXCEPTION,
    EXCEPTION_DURING_FAILURE,
    EXCEPTION_DURING_CANCELLATION
}
