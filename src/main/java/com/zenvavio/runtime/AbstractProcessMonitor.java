package com.zenvavio.runtime;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * An abstract implementation of the ProcessMonitor interface, which
 * initialises the ProcessStateListener and ProcessOutputListener collections
 * and provides methods to fire events to those collections.
 *
 * @see ProcessStateListener
 * @see ProcessOutputListener
 */
public abstract class AbstractProcessMonitor implements ProcessMonitor {

	/**
	 * The Process name
	 */
	private String                      _name;

	/**
	 * The process output listeners
	 */
	private List<ProcessOutputListener> _outputListeners = new ArrayList<>();

	/**
	 * The process state listeners
	 */
	private List<ProcessStateListener>  _stateListeners  = new ArrayList<>();

	/**
	 * The environment
	 */
	protected String[]                  _envp;

	/**
	 * All the arguments of the command to execute
	 */
	protected String[]                  _cmdArray;

	/**
	 * Command, environment and name are given later through setters, so they stay null until set.
	 */
	protected AbstractProcessMonitor() {

	}

	/**
	 * Sets the commands that will be executed
	 *
	 * @param cmdArray  Commands to be executed.
	 *                  <ul>
	 *                  <li>The first part (index 0) should be the exact path of the executable.
	 *                  <li>The other parts should match the expected arguments of the process.
	 *                  </ul>
	 */
	public void setCommand(final String[] cmdArray) {

		// The array is kept by reference, not copied. Later changes made by the caller show up in
		// the next run.
		_cmdArray = cmdArray;

	}

	/**
	 * Sets the name of this process
	 *
	 * @param name
	 *            the name of the process
	 */
	public void setProcessName(final String name) {

		_name = name;

	}

	/**
	 * Returns the name of this process
	 *
	 * @return String
	 *         the name of the process
	 */
	public String getProcessName() throws ProcessException {

		return _name;

	}

	/**
	 * Sets the environment the new process should have
	 *
	 * @param envp
	 *            configuration of the environment
	 *            <ul>
	 *            <li> Each element of the environment variable
	 *            setting should look like: "var=value"
	 *            <li> Should be null or new String[0] if you
	 *            want the new process to inherit the environment
	 *            of this process.
	 *            </ul>
	 */
	public void setEnvironment(final String[] envp) {

		// Passed straight to Runtime.exec, where null means the child inherits this process's
		// environment.
		this._envp = envp;

	}

	/**
	 * Returns the environment the new process have
	 *
	 * @return NameString of the environment
	 *         string of the format "var=value"
	 */
	public String[] getEnvironment() throws ProcessException {

		return _envp;

	}

	/**
	 * Return all the arguments of the command to execute
	 *
	 * @return String
	 *         the commands to be executed.
	 */
	public String[] getCommand() throws ProcessException {

		return _cmdArray;

	}

	/**
	 * Adds a listener for process state change events
	 *
	 * @param listener
	 *            the listener to add
	 */
	public void addProcessStateListener(final ProcessStateListener listener) {

		// Duplicates are allowed, and a listener added twice is notified twice. The list is not
		// synchronized, while events are fired from the stream reader threads.
		_stateListeners.add(listener);

	}

	/**
	 * Removes a process state change event listener
	 *
	 * @param listener
	 *            the listener to remove
	 */
	public void removeProcessStateListener(final ProcessStateListener listener) {

		// List.remove drops only the first matching entry.
		_stateListeners.remove(listener);

	}

	/**
	 * Adds a listener to the process stream events
	 *
	 * @param listener
	 *            the listener to add
	 */
	public void addProcessOutputListener(final ProcessOutputListener listener) {

		_outputListeners.add(listener);

	}

	/**
	 * Removes a process stream event listener
	 *
	 * @param listener
	 *            the listener to remove
	 */
	public void removeProcessOutputListener(final ProcessOutputListener listener) {

		_outputListeners.remove(listener);

	}

	/**
	 * Fires a ProcessOutputEvent, with a message as a
	 * normal (non-error) stream event.
	 *
	 * @param message
	 *            the message output
	 */
	protected void fireOutputEvent(final String message) {

		ProcessOutputEvent event = new ProcessOutputEvent(this, ProcessOutputEvent.OUTPUT_TYPE, message);
		fireOutputEvent(event);

	}

	/**
	 * Fires a ProcessOutputEvent, with a message
	 * as an error stream event.
	 *
	 * @param message
	 *            the error message to fire
	 */
	protected void fireErrorEvent(final String message) {

		ProcessOutputEvent event = new ProcessOutputEvent(this, ProcessOutputEvent.ERROR_TYPE, message);
		fireOutputEvent(event);

	}

	/**
	 * Fires a ProcessStateEvent with the state change event type
	 *
	 * @param state
	 *            the type of state event
	 */
	protected void fireStateChangeEvent(final short state) {

		fireStateChangeEvent(state, null);

	}

	/**
	 * Fires a ProcessStateEvent with the state change event type
	 *
	 * @param state
	 *            the type of state event
	 * @param t
	 *            the exception which caused this event
	 */
	protected void fireStateChangeEvent(final short state, final Throwable t) {

		ProcessStateEvent event = new ProcessStateEvent(this, state, t);
		fireStateEvent(event);

	}

	/**
	 * Fires a ProcessOutputEvent to all output listeners.
	 *
	 * @param event
	 *            the event to fire
	 */
	private void fireOutputEvent(final ProcessOutputEvent event) {

		// Listeners are called on the thread that reads the process stream. Adding or removing a
		// listener while this loop runs can throw ConcurrentModificationException.
		Iterator<ProcessOutputListener> it = _outputListeners.iterator();

		while (it.hasNext()) {

			ProcessOutputListener listener = it.next();
			listener.eventOccured(event);

		}

	}

	/**
	 * Fires a ProcessStateEvent to the process state listeners
	 *
	 * @param event
	 *            the event to fire
	 */
	private void fireStateEvent(final ProcessStateEvent event) {

		Iterator<ProcessStateListener> it = _stateListeners.iterator();

		while (it.hasNext()) {

			ProcessStateListener listener = it.next();
			listener.stateChanged(event);

		}

	}

}
