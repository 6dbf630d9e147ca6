package com.zenvavio.actionrequests;

/**
 * Exception to be thrown by the request executing the action. The implementors role is
 * simply to periodically call checkForCancellation() such that any cancellation
 * request is caught. Additional exceptions relating to the cancellation and forwarded by
 * checkForCancellation are allowed to propagate.
 *
 */
public class CancellationRequestThrowable extends RuntimeException {

}
