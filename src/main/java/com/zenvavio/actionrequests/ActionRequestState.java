/*
 * Lifecycle steps of a request; ABORTED ends a failed preparation.
 */
package com.zenvavio.actionrequests;

public enum ActionRequestState {
    UNPREPARED,
    PREPARING,
    ABORTED,
    PREPARED,
    RUNNING,
    CANCELLING,
    COMPLETING,
    COMPLETED
}
