/*
 * Static entry points that run an exposed service operation by project key, service name and
 * operation name. Each call finds the operation's config file in the exposed-services group and
 * loads its runtime ExposedServiceOperation. It then hands the input to that operation's
 * performer. The typed basket overloads all funnel into the Object-input performService. The
 * WithSimpleExceptions variants wrap the same calls so that ExecutorUtils reduces the many checked
 * exceptions to the smaller set they declare.
 */
package com.zenvavio.transformer.tbeans.serviceperformers;

import com.zenvavio.transformer.caller.ExecutorUtils;
import com.zenvavio.transformer.caller.ProjectRelatedCallable;
import com.zenvavio.transformer.configfiles.ConfigFile;
import com.zenvavio.transformer.configfiles.GroupName;
import com.zenvavio.transformer.configfiles.InvalidConfigFileException;
import com.zenvavio.transformer.configfiles.InvalidConfigFileRuntimeException;
import com.zenvavio.transformer.configfiles.Project;
import com.zenvavio.transformer.configfiles.RuntimeContext;
import com.zenvavio.transformer.dad.ExposedServiceOperation;
import com.zenvavio.transformer.exposedservices.MomException;
import com.zenvavio.transformer.exposedservices.RuleException;
import com.zenvavio.transformer.exposedservices.StructureException;
import com.zenvavio.transformer.exposedservices.UnrecognizedMessageException;
import com.zenvavio.transformer.mom.ActionException;
import com.zenvavio.transformer.mom.ParseException;
import com.zenvavio.transformer.mom.ValidationFailureException;
import com.zenvavio.transformer.plugin.IProjectProvider;
import com.zenvavio.transformer.transport.ItemBasket;

import java.util.concurrent.Callable;

public class ServicePerformerExecutor {
	private ServicePerformerExecutor() {
		throw new UnsupportedOperationException("non-instantiable");
	}

	/**
	 * Loads an operation and asks for its performer without running anything. An unknown service
	 * or operation name throws NoSuchOperationException.
	 */
	public static void loadServiceOperation(IProjectProvider projectProvider, String projectKey, String serviceName,
			String operationName) throws InvalidConfigFileException, InterruptedException {
		// A fresh object identifies this caller, so the release in the finally block matches
		// exactly this acquisition.
		Object requestor = new Object();
		try {
			Project project = projectProvider.getProject(projectKey, requestor);
			ConfigFile cf = project.getConfigFile(GroupName.EXPOSED_SERVICES.toString(), serviceName, operationName);
			if (cf == null) {
				throw new NoSuchOperationException("No Service Operation named " + serviceName + "/" + operationName);
			}
			ExposedServiceOperation eso = (ExposedServiceOperation) project.getRunTimeObject(cf);
			// Called only for its effect; the performer returned is discarded.
			eso.dgetPerformer();
		} catch (InvalidConfigFileRuntimeException cfe) {
			// Rethrows the wrapped cause so callers see the checked exception this method declares
			// rather than the runtime wrapper.
			throw cfe.getCause();
		} finally {
			// Runs on success and on every exception, including the lookup failure above, so the
			// project is always released.
			projectProvider.releaseProject(projectKey, requestor);
		}
	}

	/**
	 * Runs any callable through the same exception reduction used by the WithSimpleExceptions
	 * methods.
	 */
	public static <T> T tryExecution(Callable<T> callable) throws MomException, RuleException, UnrecognizedMessageException,
			StructureException {
		return ExecutorUtils.tryExecutionWithSimpleExceptions(callable);
	}

	@SuppressWarnings({ "JavaDoc" })
	public static Object performService(IProjectProvider projectProvider, final String projectKey, final String serviceName,
			final String operationName, final Object input, final RuntimeContext context) throws ActionException, ParseException,
			ValidationFailureException, com.zenvavio.transformer.mom.UnrecognizedMessageException, InterruptedException,
			InvalidConfigFileException {
		// The callable receives a Project from ExecutorUtils.tryExecution. It resolves the
		// operation each time it runs, so the lookup happens inside that call and not at
		// construction.
		ProjectRelatedCallable<Object> callable = new ProjectRelatedCallable<Object>() {

			@Override
			public Object call(Project project) throws InvalidConfigFileException, ActionException,
					com.zenvavio.transformer.mom.UnrecognizedMessageException, ParseException, ValidationFailureException {
				ConfigFile cf = project.getConfigFile(GroupName.EXPOSED_SERVICES.toString(), serviceName, operationName);
				if (cf == null) {
					throw new NoSuchOperationException("No Service Operation named " + serviceName + "/" + operationName);
				}
				ExposedServiceOperation eso = (ExposedServiceOperation) project.getRunTimeObject(cf);
				ServicePerformer performer = eso.dgetPerformer();
				// Basket inputs go to the performer's basket path. Any other object, including
				// null, goes to performServiceToExposedOutput.
				if (input instanceof ItemBasket) {
					return performer.performService((ItemBasket<?, ?>) input, context);
				}
				return performer.performServiceToExposedOutput(input, context);
			}
		};
		return ExecutorUtils.tryExecution(callable, projectProvider, projectKey);
	}

	public static <B extends ItemBasket> B performService(IProjectProvider projectProvider, String projectKey,
			String serviceName, String operationName, B input, RuntimeContext context) throws ActionException, ParseException,
			ValidationFailureException, com.zenvavio.transformer.mom.UnrecognizedMessageException, InterruptedException,
			InvalidConfigFileException {
		// The output basket class is taken from the input's runtime class, so the result is
		// expected to be a basket of the same type.
		@SuppressWarnings("unchecked")
		Class<B> bClass = (Class<B>) input.getClass();
		return performService(projectProvider, projectKey, serviceName, operationName, input, bClass, context);
	}

	@SuppressWarnings({ "JavaDoc", "unchecked" })
	public static <B extends ItemBasket> B performService(IProjectProvider projectProvider, String projectKey,
			String serviceName, String operationName, ItemBasket<?, ?> input, Class<B> outputBasketClass,
			RuntimeContext context) throws ActionException, ParseException, ValidationFailureException,
			com.zenvavio.transformer.mom.UnrecognizedMessageException, InterruptedException, InvalidConfigFileException {
		// Casting to Object selects the general overload, which returns an Object that is cast
		// unchecked to B.
		return (B) performService(projectProvider, projectKey, serviceName, operationName, (Object) input, context);
	}

	/**
	 * Simple exception version of
	 * {@link #performService(IProjectProvider, String, String, String, Object, RuntimeContext)}
	 * 
	 * @throws MomException
	 *             or one of its sub-classes
	 * @throws UnrecognizedMessageException
	 * @throws RuleException
	 */
	public static Object performServiceWithSimpleExceptions(final IProjectProvider projectProvider, final String projectKey,
			final String serviceName, final String operationName, final Object input, final RuntimeContext context)
			throws MomException, UnrecognizedMessageException, RuleException, StructureException {
		// The anonymous Callable defers the call until ExecutorUtils runs it. Any checked
		// exception it throws is reduced to the exception types this method declares.
		return ExecutorUtils.tryExecutionWithSimpleExceptions(new Callable<Object>() {
			public Object call() throws Exception {
				return performService(projectProvider, projectKey, serviceName, operationName, input, context);
			}
		});
	}

	/**
	 * Simple exception version of
	 * {@link #performService(IProjectProvider, String, String, String, ItemBasket, RuntimeContext)}
	 * 
	 * @throws MomException
	 *             or one of its sub-classes
	 * @throws UnrecognizedMessageException
	 * @throws RuleException
	 */
	@SuppressWarnings("unchecked")
	public static <B extends ItemBasket> B performServiceWithSimpleExceptions(final IProjectProvider projectProvider,
			final String projectKey, final String serviceName, final String operationName, final B input,
			final RuntimeContext context) throws MomException, StructureException, RuleException, UnrecognizedMessageException {
		return ExecutorUtils.tryExecutionWithSimpleExceptions(new Callable<B>() {
			public B call() throws Exception {
				// The basket class comes from the input's runtime class, as in the non-wrapped
				// overload.
				Class<B> bClass = (Class<B>) input.getClass();
				return performService(projectProvider, projectKey, serviceName, operationName, input, bClass, context);
			}
		});
	}

	/**
	 * Simple exception version of
	 * {@link #performService(IProjectProvider, String, String, String, ItemBasket, Class, RuntimeContext)}
	 * 
	 * @throws MomException
	 *             or one of its sub-classes
	 * @throws UnrecognizedMessageException
	 * @throws RuleException
	 */
	@SuppressWarnings("unchecked")
	public static <B extends ItemBasket> B performServiceWithSimpleExceptions(final IProjectProvider projectProvider,
			final String projectKey, final String serviceName, final String operationName, final ItemBasket<?, ?> input,
			final Class<B> outputBasketClass, final RuntimeContext context) throws MomException, StructureException, RuleException,
			UnrecognizedMessageException {
		return ExecutorUtils.tryExecutionWithSimpleExceptions(new Callable<B>() {
			public B call() throws Exception {
				// Casting to Object makes the call bind to the general Object overload.
				return (B) performService(projectProvider, projectKey, serviceName, operationName, (Object) input, context);
			}
		});
	}
}
