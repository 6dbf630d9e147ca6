package com.zenvavio.runtime;

/**
 * A process monitor implementation is used to control a process,
 * running it and firing process events as appropriate. For example,
 * LocalProcessMonitor runs the process on the local machine.
 */
public interface ProcessMonitor {
	
	/**
	 * Sets the commands that will be executed
	 *
	 * @param cmdArray  Commands to be executed.           <ul>
	 *                            <li>The first part (index 0) should be the exact path of the executable.
	 *                            <li>The other parts should match the expected arguments of the process.
	 *                            </ul>
	 */
	public void setCommand(final String[] cmdArray);

	/**
	 * Runs the process, optionally waiting for it to complete.
	 *
	 * @param wait
	 *            true to wait for the process to complete
	 */
	public void run(final boolean wait) throws ProcessException;

	/**
	 * Kills the running process
	 */
	public void killProcess() throws ProcessException;

	/**
	 * Returns the exit value of the process, if this applies
	 * to the actual process monitor.
	 *
	 * @return the exit value
	 */
	public int getExitStatus() throws ProcessException;

	/**
	 * Sets the name of this process
	 *
	 * @param name
	 *            the name of the process
	 */
	public void setProcessName(final String name);

	/**
	 * Returns the name of this process
	 *
	 * @return String
	 *         the name of the process
	 */
	public String getProcessName() throws ProcessException;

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
	public void setEnvironment(final String[] envp);

	/**
	 * Returns the environment the new process have
	 *
	 * @return NameString of the environment
	 *         string of the format " var=value"
	 */
	public String[] getEnvironment() throws ProcessException;

	/**
	 * Return all the arguments of the command to execute
	 *
	 * @return String
	 *         the commands to be executed.
	 */
	public String[] getCommand() throws ProcessException;

	/**
	 * Adds a listener for process state change events
	 *
	 * @param listener
	 *            the listener to add
	 */
	public void addProcessStateListener(final ProcessStateListener listener);

	/**
	 * Removes a process state change event listener
	 *
	 * @param listener
	 *            the listener to remove
	 */
	public void removeProcessStateListener(final ProcessStateListener listener);

	/**
	 * Adds a listener to the process stream events
	 *
	 * @param listener
	 *            the listener to add
	 */
	public void addProcessOutputListener(final ProcessOutputListener listener);

	/**
	 * Removes a process stream event listener
	 *
	 * @param listener
	 *            the listener to remove
	 */
	public void removeProcessOutputListener(final ProcessOutputListener listener);

}
