/*
 * Base for tasks that run in two stages, prepare() then process(monitor), and record how they
 * ended as a state plus a result instead of letting exceptions escape. Subclasses supply
 * attemptPreparation() and attemptAction(). Inside those, they call checkForCancellation(), fail()
 * or cancel(), which throw unchecked signals that the two stages catch and sort into CANCELLED,
 * FAILED or EXCEPTION. Other threads may call requestCancellation() or read state, result and
 * error at any time, so shared fields change under the object's lock while subclass work runs
 * outside it. propagateResult() carries a finished child request's outcome into this one.
 */
package com.zenvavio.actionrequests;

import com.zenvavio.environment.TraceEnv;
import com.zenvavio.interfaces.Finishable;
import com.zenvavio.interfaces.ForeseenFailure;
import com.zenvavio.logging.DefaultApplicationLogEntry;
import com.zenvavio.logging.IApplicationLogEntry;
import com.zenvavio.logging.IApplicationLogger;
import com.zenvavio.logging.LoggingLevel;

public abstract class ActionRequest implements IActionRequest {

    /**
     * The state of the request.
     */
    private ActionRequestState _state;

    /**
     * The title of the request.
     */
    private final String _title;

    /**
     * Flag indicating whether or not to cancel the request.
     */
    private boolean _requestCancel;

    /**
     * The monitor whilst the request is running, otherwise null at any other time.
     */
    private ProgressMonitor _currentMonitor;

    /**
     * INCOMPLETE from construction until prepare() aborts or process() ends; a successful
     * prepare() leaves it unchanged.
     */
    private ActionRequestResult _result;

    /**
     * An exception thrown during the prepare() or process() stage, if there is one, otherwise null.
     */
    private Throwable _thrown;

    /**
     * Message taken from a ForeseenFailure, including text passed to fail(); stays null unless a
     * stage ends FAILED.
     */
    private String _errorMsg;

    /**
     * An initialization message that gets displayed while an action is being prepared
     */
    private String _initialMessage;

    /**
     * Set at most once through setLogger(); while null, getApplicationLogger() falls back to the
     * TraceEnv logger.
     */
    private IApplicationLogger _logger;

    /**
     * Create a new ActionRequest.
     *
     * @param title a title to represent the action to the user.
     */
    protected ActionRequest(String title) {
        setState(ActionRequestState.UNPREPARED);
        _title = title;
        _requestCancel = false;
        _thrown = null;
        _errorMsg = null;
        _result = ActionRequestResult.INCOMPLETE;
    }

    /**
     * Create a new ActionRequest.
     *
     * @param title a title to represent the action to the user.
     */
    protected ActionRequest(String title, String initalMessage) {
        this(title);
        _initialMessage = initalMessage;
    }

    /**
     * No state check is done here. attemptPreparation() runs outside the lock so
     * requestCancellation() from another thread can get in. On success the result stays
     * INCOMPLETE, and the logger is finished only on the failure path.
     */
    @Override
    public final void prepare() {
        setState(ActionRequestState.PREPARING);
        try {
            attemptPreparation();
            setState(ActionRequestState.PREPARED);
        } catch (Throwable e) {
            synchronized (this) {
                //set state and result
                setState(ActionRequestState.ABORTED);
                // Sorted by type: a cancellation signal gives CANCELLED, and a ForeseenFailure
                // (including one from fail()) gives FAILED with its message. Anything else gives
                // EXCEPTION, with the throwable kept for getException().
                if (e instanceof CancellationRequestThrowable) {
                    setResult(ActionRequestResult.CANCELLED);
                } else if (e instanceof ForeseenFailure) {
                    setResult(ActionRequestResult.FAILED);
                    _errorMsg = ((ForeseenFailure) e).getErrorMessage();
                    if (!(e instanceof ActionRequest.FailureRequestThrowable)) {
                        //fail method stores it's own error, no need to save throwable
                        _thrown = e;
                    }
                } else {
                    setResult(ActionRequestResult.EXCEPTION);
                    _thrown = e;
                }
                finishLogger();
            }
        }
    }

    /**
     * attemptAction() runs outside the lock so cancellation requests and getters on other threads
     * are not blocked while it works.
     */
    @Override
    public void process(ProgressMonitor monitor) {
        try {
            synchronized (this) {
                //make sure monitor is set
                _currentMonitor = monitor;
                //check that prepare was run
                if (_state != ActionRequestState.PREPARED) {
                    // Thrown inside the try, so it does not reach the caller. The handler below
                    // records EXCEPTION with this exception, and since the monitor was stored
                    // first, the finally block can still stop it and mark the request COMPLETED.
                    throw new IllegalStateException("Action not in expected initialized state " +
                                                    " expected PREPARED actually " + _state);
                }
                setState(ActionRequestState.RUNNING);
                // Drops a cancellation that was requested during preparation but never checked
                // there, so it does not cancel this run.
                _requestCancel = false;

            }
            attemptAction();
            // Reached only when attemptAction() returns normally; the state stays RUNNING, or
            // CANCELLING if a request went unchecked, until the finally block.
            setResult(ActionRequestResult.SUCCEEDED);
        } catch (Throwable e) {
            // Cancellations and foreseen failures first let the subclass clean up through
            // actionCancelled() or actionFailed(). If that hook throws, its exception is stored
            // instead and a distinct result code is set.
            setState(ActionRequestState.COMPLETING);
            if (e instanceof CancellationRequestThrowable) {
                try {
                    getCurrentProgressMonitor().updateMessage("Cancelling");
                    actionCancelled();
                    setResult(ActionRequestResult.CANCELLED);
                } catch (Exception ce) {
                    synchronized (this) {
                        setResult(ActionRequestResult.EXCEPTION_DURING_CANCELLATION);
                        _thrown = ce;
                    }
                }
            } else if (e instanceof ForeseenFailure) {
                try {
                    getCurrentProgressMonitor().updateMessage("Failed");
                    actionFailed(); //always called, even for user initiated fail
                    synchronized (this) {
                        setResult(ActionRequestResult.FAILED);
                        _errorMsg = ((ForeseenFailure) e).getErrorMessage();
                        if (!(e instanceof ActionRequest.FailureRequestThrowable)) {
                            //fail method stores it's own error, no need to save throwable
                            _thrown = e;
                        }
                    }
                } catch (Exception ce) {
                    synchronized (this) {
                        setResult(ActionRequestResult.EXCEPTION_DURING_FAILURE);
                        _thrown = ce;
                    }
                }
            } else {
                synchronized (this) {
                    setResult(ActionRequestResult.EXCEPTION);
                    _thrown = e;
                }
            }
        } finally {
            // Runs after success and after every handler; afterwards getCurrentProgressMonitor()
            // returns null again.
            synchronized (this) {
                //get rid of monitor
                _currentMonitor.stopMonitoring();
                _currentMonitor = null;
                finishLogger();
                setState(ActionRequestState.COMPLETED);
            }
        }
    }

    @Override
    public final synchronized String getTitle() {
        return _title;
    }

    @Override
    public final synchronized String getInitialMessage() {
        return _initialMessage;
    }

    /**
     * These forward to the monitor given to process(), which is held only while process() runs.
     */
    @Override
    public final void updateProgress(int count) {
        getCurrentProgressMonitor().updateProgress(count);
    }

    @Override
    public final void incrementProgress() {
        getCurrentProgressMonitor().incrementProgress();
    }

    @Override
    public final void updateMessage(String text) {
        getCurrentProgressMonitor().updateMessage(text);
    }

    @Override
    public boolean isCancellable() {
        return true;
    }

    /**
     * Only sets a flag, which the running code notices at its next checkForCancellation(). A
     * repeat call while CANCELLING is accepted; any state outside PREPARING, RUNNING or
     * CANCELLING, such as COMPLETED, throws IllegalStateException.
     */
    @Override
    public final synchronized void requestCancellation() {
        if (_state == ActionRequestState.PREPARING || _state == ActionRequestState.RUNNING
            || _state == ActionRequestState.CANCELLING) {
            _requestCancel = true;
            setState(ActionRequestState.CANCELLING);
        } else {
            throw new IllegalStateException("Not allowed when state is " + _state);
        }
    }

    @Override
    public final synchronized void checkForCancellation() throws CancellationRequestThrowable {
        if (_requestCancel) {
            throw new CancellationRequestThrowable();
        }
    }

    @Override
    public final synchronized boolean hasException() {
        return _thrown != null;
    }

    @Override
    public final synchronized Throwable getException() {
        return _thrown;
    }

    @Override
    public final synchronized ActionRequestState getState() {
        return _state;
    }


    @Override
    public final synchronized ActionRequestResult getResult() {
        return _result;
    }

    @Override
    public final synchronized String getErrorMessage() {
        return _errorMsg;
    }

    /**
     * Never returns normally. In a running stage, the thrown signal becomes result FAILED with
     * errorMsg as the error message and no stored exception, so hasException() stays false.
     */
    @Override
    public final synchronized void fail(String errorMsg) {
        if (_state == ActionRequestState.PREPARING || _state == ActionRequestState.RUNNING
            || _state == ActionRequestState.CANCELLING) {
            throw new FailureRequestThrowable(errorMsg);
        } else {
            throw new IllegalStateException("Not allowed when state is " + _state);
        }
    }

    /**
     * Cancels from within the request's own code: it sets the flag, then throws the cancellation
     * signal at once; both calls re-enter the lock already held.
     */
    @Override
    public final synchronized void cancel() {
        requestCancellation();
        checkForCancellation();
    }

    /**
     * A stored child exception is rethrown, with non-Exception throwables wrapped in
     * RuntimeException. Otherwise FAILED and CANCELLED are raised again on this request through
     * fail() and cancel(), which need this request to be in a running stage. For example, prefix
     * "Copy" with child message "disk full" gives "Copy : disk full".
     */
    @Override
    public final synchronized void propagateResult(IActionRequest called,
                                                   String prefix) throws Exception {
        // A child that failed with its own ForeseenFailure, rather than through fail(), has it
        // stored and takes this rethrow path.
        if (called.hasException()) {
            Throwable t = called.getException();
            if (t instanceof Exception) {
                throw (Exception) t;
            } else {
                throw new RuntimeException(t);
            }
        } else {
            switch (called.getResult()) {
                case INCOMPLETE:
                    throw new IllegalStateException("request is INCOMPLETE");
                case SUCCEEDED: //nothing to do
                    break;
                case FAILED:
                    String errorMessage;
                    if (prefix == null) {
                        errorMessage = called.getErrorMessage();
                    } else {
                        errorMessage = prefix + " : " + called.getErrorMessage();
                    }
                    fail(errorMessage);
                    break;
                case CANCELLED:
                    cancel();
                    break;
                default:
                    throw new IllegalStateException("unexpected result code with no exception: " +
                                                    called.getResult());
            }
        }
    }

    /**
     * The monitor passed to process(), or null before and after that call.
     */
    protected final synchronized ProgressMonitor getCurrentProgressMonitor() {
        return _currentMonitor;
    }

    /**
     * Called by prepare(); any throwable it raises is recorded, not propagated.
     */
    protected abstract void attemptPreparation() throws Throwable;

    /**
     * Called by process() once the monitor is set; returning normally means SUCCEEDED.
     */
    protected abstract void attemptAction() throws Exception;

    /**
     * If this hook throws, the result becomes EXCEPTION_DURING_FAILURE.
     */
    protected void actionFailed() throws Exception {
        //default implementation does nothing
    }

    /**
     * If this hook throws, the result becomes EXCEPTION_DURING_CANCELLATION.
     */
    protected void actionCancelled() throws Exception {
        //default implementation does nothing
    }

    /**
     * A second call throws, even with the same logger; passing null leaves the field unset, so a
     * later call is still allowed.
     */
    public final void setLogger(IApplicationLogger logger) {
        if (_logger != null) {
            throw new IllegalStateException("logger is already set");
        }
        _logger = logger;
    }

    protected String getApplicationLoggerName() {
        return "com.ellaria.APP.LOG";
    }

    /**
     * Without a logger from setLogger(), it looks one up from TraceEnv on every call.
     */
    public IApplicationLogger getApplicationLogger() {
        return _logger == null ? TraceEnv.get(IApplicationLogger.class) : _logger;
    }

    /**
     * Plain strings are wrapped in DefaultApplicationLogEntry; overloads without a level log at
     * STANDARD.
     */
    public void print(LoggingLevel level, String message) {
        print(level, new DefaultApplicationLogEntry(message));
    }

    public void print(LoggingLevel level, IApplicationLogEntry ale) {
        getApplicationLogger().log(getApplicationLoggerName(), level, ale);
    }

    public void print(String message) {
        print(new DefaultApplicationLogEntry(message));
    }

    public void print(IApplicationLogEntry ale) {
        getApplicationLogger().log(getApplicationLoggerName(), LoggingLevel.STANDARD, ale);
    }

    public void printInfo(String message) {
        printInfo(new DefaultApplicationLogEntry(message));
    }

    public void printInfo(IApplicationLogEntry ale) {
        getApplicationLogger().log(getApplicationLoggerName(), LoggingLevel.INFO, ale);
    }

    public void printError(String message) {
        printError(new DefaultApplicationLogEntry(message));
    }

    public void printError(IApplicationLogEntry ale) {
        getApplicationLogger().log(getApplicationLoggerName(), LoggingLevel.ERROR, ale);
    }

    public void printWarning(String message) {
        printWarning(new DefaultApplicationLogEntry(message));
    }

    public void printWarning(IApplicationLogEntry ale) {
        getApplicationLogger().log(getApplicationLoggerName(), LoggingLevel.WARNING, ale);
    }

    private synchronized void setState(ActionRequestState state) {
        _state = state;
    }

    private synchronized void setResult(ActionRequestResult result) {
        _result = result;
    }

    /**
     * Finishes only a logger given to setLogger() that is Finishable; a TraceEnv logger is not
     * finished here.
     */
    private void finishLogger() {
        if (_logger instanceof Finishable) {
            ((Finishable) _logger).finished();
        }
    }

    /**
     * Thrown by fail(); being unchecked, it needs no throws clause, and as a ForeseenFailure its
     * message becomes the stored error.
     */
    private static class FailureRequestThrowable extends RuntimeException
            implements ForeseenFailure {

        FailureRequestThrowable(String errorMessage) {
            super(errorMessage);
        }

        @Override
        public String getErrorMessage() {
            return getMessage();
        }
    }
}
