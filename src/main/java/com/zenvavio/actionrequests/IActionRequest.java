package com.zenvavio.actionrequests;

import com.zenvavio.interfaces.Finishable;

public interface IActionRequest extends Monitorable, Finishable {

    /**
     * Never throws for a failure; the outcome is recorded in state and result instead.
     */
    void prepare();

    void updateProgress(int count);

    void incrementProgress();

    void updateMessage(String text);

    void checkForCancellation() throws CancellationRequestThrowable;

    boolean hasException();

    /**
     * @return the stored exception, if one has been thrown during the prepare() or process() stage;
     * otherwise, null.
     */
    Throwable getException();

    /**
     * @return the result, if process() ran to completion;
     * otherwise, INCOMPLETE.
     */
    ActionRequestResult getResult();

    /**
     * @return the request state.
     */
    ActionRequestState getState();

    /**
     * @return the failure message, if one has been stored
     */
    String getErrorMessage();

    /**
     * Always throws, to unwind the running action with the given message.
     */
    void fail(String errorMsg);

    void cancel();

    /**
     * Throws so that the calling request ends the same way the called one did.
     */
    void propagateResult(IActionRequest called, String prefix) throws Exception;
}
