package com.zenvavio.transformer.caller;

import com.zenvavio.transformer.configfiles.InvalidConfigFileException;
import com.zenvavio.transformer.configfiles.InvalidConfigFileRuntimeException;
import com.zenvavio.transformer.configfiles.Project;
import com.zenvavio.transformer.exposedservices.MomException;
import com.zenvavio.transformer.exposedservices.RuleException;
import com.zenvavio.transformer.exposedservices.StructureException;
import com.zenvavio.transformer.mom.ActionException;
import com.zenvavio.transformer.mom.MessageProcessingActionException;
import com.zenvavio.transformer.mom.ParseException;
import com.zenvavio.transformer.mom.UnrecognizedMessageException;
import com.zenvavio.transformer.mom.ValidationFailureException;
import com.zenvavio.transformer.plugin.IProjectProvider;

import java.util.concurrent.Callable;

/**
 * Utilities for the transformer executors
 */
public class ExecutorUtils {

	private ExecutorUtils() {
		throw new UnsupportedOperationException("non-instantiable");
	}

	/**
	 * Convenience method to try executing an operation
	 * 
	 * @param <T>
	 *            the type of value returned
	 * @param callable
	 *            the operation
	 * @return the return value of the operation
	 * @throws ParseException
	 *             recognisable exceptions on the repackaged MessageProcessingActionException cause
	 * @throws UnrecognizedMessageException
	 *             recognisable exceptions on the repackaged MessageProcessingActionException cause
	 * @throws ValidationFailureException
	 *             recognisable exceptions on the repackaged MessageProcessingActionException cause
	 * @throws MessageProcessingActionException
	 *             if there is no recognisable exception cause
	 * @throws Exception
	 *             if anything went wrong
	 */
	public static <T> T tryExecution(Callable<T> callable) throws Exception {
		try {
			// Only a recognised cause is unwrapped and rethrown directly. Any other
			// MessageProcessingActionException, including one with a null cause, propagates
			// unchanged.
			return callable.call();
		} catch (MessageProcessingActionException mpae) {
			if (mpae.getCause() instanceof UnrecognizedMessageException) {
				throw (UnrecognizedMessageException) mpae.getCause();
			} else if (mpae.getCause() instanceof ParseException) {
				throw (ParseException) mpae.getCause();
			} else if (mpae.getCause() instanceof ValidationFailureException) {
				throw (ValidationFailureException) mpae.getCause();
			}
			throw mpae;
		} catch (InvalidConfigFileRuntimeException cfe){
			// The cause is rethrown unwrapped; this relies on getCause of
			// InvalidConfigFileRuntimeException being declared as a throwable type that can be
			// thrown here.
			throw cfe.getCause();
		}
	}

    /**
     * Convenience method to try executing an operation
     * 
     * @param <T>
     *            the type of value returned
     * @param projectCallable
     *            the operation
     * @param projectProvider
     *            provides and releases the project
     * @param projectKey
     *            the key of the project to run the operation on
     * @return the return value of the operation
     * @throws ParseException
     *             recognisable exceptions on the repackaged MessageProcessingActionException cause
     * @throws UnrecognizedMessageException
     *             recognisable exceptions on the repackaged MessageProcessingActionException cause
     * @throws ValidationFailureException
     *             recognisable exceptions on the repackaged MessageProcessingActionException cause
     * @throws MessageProcessingActionException
     *             if there is no recognisable exception cause
     */
    public static <T> T tryExecution(ProjectRelatedCallable<T> projectCallable, IProjectProvider projectProvider, String projectKey)
            throws InterruptedException, InvalidConfigFileException, ActionException, ValidationFailureException, ParseException,
            UnrecognizedMessageException {

        // A fresh object per call identifies this requester, so the release in finally matches
        // exactly this acquisition, even for concurrent callers on the same key.
        Object requestor = new Object();
        try {
            // If getProject itself throws, finally still calls releaseProject for a project that
            // was never obtained.
            Project project = projectProvider.getProject(projectKey, requestor);
            return projectCallable.call(project);
        } catch (MessageProcessingActionException mpae) {
            if (mpae.getCause() instanceof UnrecognizedMessageException) {
                throw (UnrecognizedMessageException) mpae.getCause();
            } else if (mpae.getCause() instanceof ParseException) {
                throw (ParseException) mpae.getCause();
            } else if (mpae.getCause() instanceof ValidationFailureException) {
                throw (ValidationFailureException) mpae.getCause();
            }
            throw mpae;
        } catch (InvalidConfigFileRuntimeException cfe) {
            throw cfe.getCause();
        } finally {
            // Release runs on every exit path, including rethrown exceptions, so the project is
            // never left held.
            projectProvider.releaseProject(projectKey, requestor);
        }
    }



    /**
     * Try an execution, but convert any exceptions
     * to those of the exposedservices packages
     * 
     * @param callable the process to run
     * @return the return value of the operation
     * @throws MomException
     * @throws RuleException
     * @throws com.zenvavio.transformer.exposedservices.UnrecognizedMessageException
     * @throws StructureException
     * @throws RuntimeException
     */
    public static <T> T tryExecutionWithSimpleExceptions(Callable<T> callable) throws MomException, RuleException,
            com.zenvavio.transformer.exposedservices.UnrecognizedMessageException, StructureException {
        try {
            return tryExecution(callable);
        } catch (InvalidConfigFileException cfe) {
            throw new StructureException(cfe.getMessage());
        } catch (ParseException pe) {
            throw new com.zenvavio.transformer.exposedservices.ParseException(pe.getMessage());
        } catch (ValidationFailureException vfe) {
            throw new com.zenvavio.transformer.exposedservices.ValidationFailureException(vfe.getMessage(), vfe.getValidationPoint(),
                    vfe.getExceptionReport(), vfe.getExceptions());
        } catch (ActionException ae) {
            throw new RuleException(ae.getMessage(), ae.getShortMessage(), ae.getExecutionPointDetails());
        } catch (UnrecognizedMessageException ure) {
            throw new com.zenvavio.transformer.exposedservices.UnrecognizedMessageException(ure.getMessage(), ure.getUnrecognizedId());
		} catch (RuntimeException e) {
			// Unchecked exceptions pass through untouched, including
			// MessageProcessingActionException when it has no recognised cause.
			throw e;
        } catch (Exception e) {
			// this should never happen.
			throw new RuntimeException(e);
		}
	}

}
