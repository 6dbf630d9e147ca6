package com.zenvavio.runtime;

/**
 * A ProcessOutputEvent is fired when the process writes to its standard
 * or error stream.
 *
 * <p>The <code>ProcessOutputEvent</code> is both instantiated and fired
 * by an instance of a <code>ProcessMonitor</code> which is running
 * the external process.  An implementation of <code>ProcessOutputListener</code>
 * will want to overload the eventOccured() method and the <code>ProcessStateListener</code>
 * will overload the stateChanged(ProcessStateEvent event) to check on those events that
 * have occurred.
 *
 * @see ProcessOutputListener
 * @see ProcessStateEvent
 * @see ProcessMonitor
 */
public class ProcessOutputEvent {

	/**
	 * Event has been fired due to a message written to
	 * the standard stream
	 */
	public static final int    OUTPUT_TYPE = 100;

	/**
	 * Event has been fired due to a message written to
	 * the error stream
	 */
	public static final int    ERROR_TYPE = 200;

	/**
	 * The process monitor 
	 */
	private ProcessMonitor _monitor;
	
	/**
	 * The output message
	 */
	private String			   _message;

	/**
	 * The process stream event type
	 */
	private int				   _type;

	/**
	 * Instantiates a new ProcessOutputEvent with the specified stream
	 * and message.
	 *
	 * @param monitor
	 *            the process monitor which fired this event
	 * @param type
	 *            the type of event
	 * @param message
	 *            the message written to the stream
	 */
	public ProcessOutputEvent(final ProcessMonitor monitor, final int type, final String message) {

		// Only the two declared stream types are accepted.
		if ((type != OUTPUT_TYPE) && (type != ERROR_TYPE)) {

			throw new IllegalArgumentException("Invalid type, " + type);

		}

		// The monitor must be set, since listeners rely on getMonitor. A null message is allowed.
		if (monitor == null) {

			throw new IllegalArgumentException("ProcessMonitor cannot be null.");

		}

		this._monitor = monitor;
		this._type = type;
		this._message = message;

	}

	/**
	 * Returns the message written to the stream
	 *
	 * @return the message
	 */
	public String getMessage() {

		return _message;

	}

	/**
	 * Returns the type of event.  An event of type correspond to
	 * the correct instance variables
	 *
	 * @see #OUTPUT_TYPE
	 * @see #ERROR_TYPE
	 *
	 * @return the event type
	 */
	public int getType() {

		return _type;

	}

	/**
	 * Returns the process monitor which fired this event.
	 *
	 * @return the process monitor which fired this event.
	 */
	public ProcessMonitor getMonitor() {

		return _monitor;

	}

}
