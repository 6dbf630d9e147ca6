package com.zenvavio.runtime;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A LocalProcessMonitor is an implementation of the ProcessMonitor interface,
 * used to run local process, and fire events when process changes state or
 * outputs to the standard output or error streams
 *
 * @see ProcessStateListener
 * @see ProcessOutputListener
 */
public class LocalProcessMonitor extends AbstractProcessMonitor {

	/** The logger */
	private static final Logger LOG = LoggerFactory.getLogger(LocalProcessMonitor.class);

	/**
	 * The process itself
	 */
	private Process             _process;

	/**
	 * The working directory
	 */
	private File                _workingDirectory;

	/**
	 * Creates a new instance of LocalProcessMonitor
	 *
	 * @param workingDirectory
	 *            the working directory for the
	 *            local process
	 */
	public LocalProcessMonitor(final File workingDirectory) {

		// A null directory makes Runtime.exec use this process's working directory.
		_workingDirectory = workingDirectory;

	}

	/**
	 * Returns the exit status of the process
	 *
	 * @return the status of the process
	 */
	public int getExitStatus() throws ProcessException {

		if (_process != null) {

			try {

				// exitValue throws IllegalThreadStateException while the process is still running.
				// That is turned into a ProcessException with a message.
				return _process.exitValue();

			} catch (IllegalThreadStateException e) {

				throw new ProcessException("Process still executing",e);

			}

		}

		// Reached when run has never succeeded.
		throw new ProcessException("No process has been created.");

	}

	/**
	 * Kills the local process
	 */
	public void killProcess() throws ProcessException {

		if (_process != null) {

			_process.destroy();
			// KILLED is fired straight after destroy, which does not wait for the process to end.
			// The watcher thread started in run can still fire FINISHED later.
			fireStateChangeEvent(ProcessStateEvent.STATE_KILLED);

		}

	}

	/**
	 * Runs the local process, optionally waiting
	 * for it to complete.
	 *
	 * @param wait
	 *            true to wait for the process to complete
	 */
	public void run(final boolean wait) throws ProcessException {

	    Runtime rt = Runtime.getRuntime();
	    
	    try {
	        
			// Each run replaces the previous Process reference, so kill and exit status refer to
			// the latest run.
			_process = rt.exec(_cmdArray, _envp, _workingDirectory);

			fireStateChangeEvent(ProcessStateEvent.STATE_RUNNING);
			// Both streams are drained on their own threads. A child that fills an unread pipe
			// buffer can block and never exit.
			ErrorStreamGobbler esg = new ErrorStreamGobbler(_process.getErrorStream());
			Thread errorThread = new Thread(esg);
			errorThread.start();
			
			InputStreamGobbler osg = new InputStreamGobbler(_process.getInputStream());
			Thread inputThread = new Thread(osg);
			inputThread.start();

			// Fires the finished event once the process ends
			Thread t = new Thread(new Runnable() { public void run() {

	    		try {

	                // An interrupt here is ignored, and FINISHED is still fired below.
	                _process.waitFor();

				} catch (InterruptedException e) {

				}

	    		fireStateChangeEvent(ProcessStateEvent.STATE_FINISHED);

	    	} });

			t.start();

			if (wait) {

				// When waiting, this returns once the process exits. The output threads and the
				// FINISHED event can still come after it.
				_process.waitFor();

			}

		} catch (IOException e) {

			// EXECUTE_FAILED is fired before the exception is thrown, so listeners hear of a
			// failed start even if the caller swallows the exception.
			fireStateChangeEvent(ProcessStateEvent.STATE_EXECUTE_FAILED, e);
			throw new ProcessException(e);

		} catch (InterruptedException e) {

			// Only reached when wait is true. The process keeps running, and the ERRORED event is
			// followed by a thrown ProcessException.
			fireProcessException(e);

		}

	}

	/**
	 * Fires a ProcessStateEvent for the errored event.
	 *
	 * @param t
	 *            the exception which caused the process
	 *            to fail
	 */
	private void fireProcessException(final Throwable t) throws ProcessException {

		fireStateChangeEvent(ProcessStateEvent.STATE_ERRORED, t);
		throw new ProcessException(t);

	}

	/**
	 * Reads a stream line by line, passing each line on for processing.
	 *
	 */
	private abstract static class StreamGobbler implements Runnable {

		/** The input stream */
		private InputStream _inputStream;

		/**
		 * Creates a new instance of StreamGobbler
		 *
		 * @param inputStream
		 *            the stream to handle
		 */
		protected StreamGobbler(final InputStream inputStream) {

			this._inputStream = inputStream;

		}

		/*
		 * (non-Javadoc)
		 * @see java.lang.Runnable#run()
		 */
		public void run() {

	        // The reader uses the platform default charset. Closing it closes the process stream.
	        try (BufferedReader br = new BufferedReader(new InputStreamReader(_inputStream))){
	            
	            String line = null;
	            
	            while ( (line = br.readLine()) != null){
	                
	                processLine(line);
	                
	            }
	            
	        } catch (IOException ioe) {
	            
	            // A read failure ends this stream's events, and it is logged, not fired as a state
	            // event.
	            LOG.error("Exception raised!", ioe);
	            
	        }
			
		}
		
		/**
		 * Processes the input line.
		 */
		protected abstract void processLine(final String line);

	}
	
	private class InputStreamGobbler extends StreamGobbler {

		InputStreamGobbler(final InputStream inputStream) {

			super(inputStream);

		}
		
		protected void processLine(final String line) {

			fireOutputEvent(line);
			
		}

	}

	private class ErrorStreamGobbler extends StreamGobbler {

		ErrorStreamGobbler(final InputStream inputStream) {

			super(inputStream);

		}
		
		protected void processLine(final String line) {

			fireErrorEvent(line);
			
		}

	}
	
}
