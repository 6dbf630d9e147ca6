package com.zenvavio.runtime;

/**
 *  A ProcessStateEvent is created when a state change event occurs in
 * an external ProcessMonitor. The <code> ProcessMonitor</code>determines
 * the ingredients of the individual ProcessStateEvent which it instantiates.
 * <p>
 * <p>
 * The <code>ProcessStateEvent</code> is both instantiated and fired by an
 * instance of a <code>ProcessMonitor</code> which relates to the external
 * process. An implementation of <code>ProcessStateListener</code> will want
 * to overload the stateChanged(ProcessStateEvent event) method and the
 * <code>ProcessStateListener</code> will overload the stateChanged(
 * ProcessStateEvent event) to check on those events that have occurred.
 *
 * @see ProcessStateListener
 * @see ProcessStateEvent
 */
public class ProcessStateEvent {

	/**
	 * Process failed to execute process.
	 */
	public static final short  STATE_EXECUTE_FAILED = 0;

	/**
	 * Process state change event fired due to process started
	 */
	public final static short  STATE_RUNNING = 1;

	/**
	 * Process state change event fired due to process
	 * errored
	 */
	public static final short  STATE_ERRORED = 2;

	/**
	 * Process state change event fired due to process killed
	 */
	public static final short  STATE_KILLED = 3;

	/**
	 * Process state change event fired due to process finished
	 */
	public static final short  STATE_FINISHED = 4;

	/**
	 * The originating monitor
	 */
	private ProcessMonitor     _source;

	/**
	 * The state of this event
	 */
	private short              _state;

	/**
	 * The exception which caused this process to fail
	 */
	private Throwable       _error;

	/**
	 * Instantiates a ProcessStateEvent object with the specified
	 * event source and event state.
	 *
	 * @param monitor
	 *            the originating process monitor
	 * @param state
	 *            the state change
	 */
	public ProcessStateEvent(final ProcessMonitor monitor, final short state) {

		// Unlike ProcessOutputEvent, neither the monitor nor the state is checked here, so any
		// short is accepted.
		_source = monitor;
		_state = state;

	}

	/**
	 * Instantiates a ProcessStateEvent object with the specified
	 * event source and event state.
	 *
	 * @param monitor
	 *            the originating process monitor
	 * @param state
	 *            the state change
	 * @param error
	 *            the exception which caused
	 *            the state to change
	 */
	public ProcessStateEvent(final ProcessMonitor monitor, final short state, final Throwable error) {

		this(monitor, state);
		// Null unless the event came from an exception, as with EXECUTE_FAILED or ERRORED.
		_error = error;

	}

	/**
	 * Returns the state that has changed relating to this ProcessStateEvent.
	 * This information can be used in the overriding ProcessStateListener
	 * stateChanged( ProcessStateEvent event)method.
	 *
	 * @return the state state change
	 * @see #STATE_RUNNING
	 * @see #STATE_ERRORED
	 * @see #STATE_FINISHED
	 * @see #STATE_KILLED
	 * @see #STATE_EXECUTE_FAILED
	 */
	public short getState() {

		return _state;

	}

	/**
	 * Find and return the originating ProcessMonitor related to this Process
	 * State Event.
	 *
	 * @return the ProcessMonitor that fires this event
	 */
	public ProcessMonitor getSource() {

		return _source;

	}

	/**
	 * Returns the exception which caused the process to fail
	 *
	 * @return the exception
	 */
	public Throwable getError() {

		return _error;

	}

}
