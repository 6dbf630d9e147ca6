package com.zenvavio.transformer.tbeans;

import com.zenvavio.transformer.configfiles.ConfigObject;
import com.zenvavio.transformer.dad.ActionExceptionSet;
import com.zenvavio.transformer.dad.ActionRuntime;
import com.zenvavio.transformer.dad.ActionStep;
import com.zenvavio.transformer.dad.FunctionCall;
import com.zenvavio.transformer.dad.HasActionExceptions;
import com.zenvavio.transformer.dad.NodeSpec;
import com.zenvavio.transformer.dad.PropertyValueSet;
import com.zenvavio.transformer.dad.simpletypes.AER_Action;
import com.zenvavio.transformer.dad.simpletypes.AER_Scenario;
import com.zenvavio.transformer.mom.ActionException;
import com.zenvavio.transformer.mom.ComplexNode;
import com.zenvavio.transformer.mom.ConfigurationRelatedActionException;
import com.zenvavio.transformer.mom.ConfigurationRelatedRuntimeException;
import com.zenvavio.transformer.mom.DataStateException;
import com.zenvavio.transformer.mom.ExceptionMask;
import com.zenvavio.transformer.mom.IChildNodeSet;
import com.zenvavio.transformer.mom.IllegalRepetitionException;
import com.zenvavio.transformer.mom.MomNode;
import com.zenvavio.transformer.mom.MomNodeException;
import com.zenvavio.transformer.mom.ParseException;
import com.zenvavio.transformer.mom.SkipAction;
import com.zenvavio.transformer.mom.StructureException;

import java.util.Map;

/**
 * Abstract class defining the behaviour of ActionFunction instances with
 * arbitrary numbers of inputs and outputs.
 *
 * This abstract class deals with the complexities of AER scenarios.  It reads
 * the user-set action strategies from the ActionExceptionSet in effect once,
 * during the buildRunTime() call.
 *
 * Subclasses implement doWorkAffectsDestination(), getValidObject(), doWork()
 * and updateDestination(); subclasses with multiple inputs also implement
 * makeInputArray().
 */

public abstract class AER_Aware_ActionFunction extends ActionFunction {

	/**
	 * Calling object found during buildRunTime()
	 */
	PropertyValueSet _owner;

	/**
	 * The properties map of the calling object, captured within the abstract
	 * class to speed up extra logic for subclasses.
	 * Set during buildRunTime().
	 * Equal to getOwner().dgetPropertiesMap().
	 */
	Map<?,?> _beanProps;

	/**
	 * Number of input sources.  Cached only for speed.
	 * Generally the value of _inputSpec.length, except when _inputSpec is null.
	 */
	private int _inputCount;

	/**
	 * Number of output destinations.  Cached only for speed.
	 */
	private int _outputCount;

	/**
	 * Array of input source specification objects.  Cached only for speed.
	 * Set during buildRunTime(), cleared by unbuildRunTime().
	 * For subclasses with 1 specified input, will contain a single input specification.
	 */
	private NodeSpec _inputSpec[];

	/**
	 * Array of destination specification objects.  Cached only for speed.
	 * Set during buildRunTime(), cleared by unbuildRunTime().
	 * For subclasses with 1 specified output, will contain a single output specification.
	 */
	private NodeSpec _outputSpec[];

	/**
	 * If there are any outputs which are childNodeSets (i.e. repeats), this array
	 * will contain true at each element that is a childNodeSet.  Left null
	 * during runtime initialization if there are no childNodeSet outputs at all.
	 */
	private boolean _outputIsChildNodeSet[];

	/**
	 * The AER scenario set that is in effect for the function.
	 * Set during buildRunTime(), cleared by unbuildRunTime().
	 */
	private ActionExceptionSet _aerSet;

	/**
	 * Cached-from-configuration flag that signals whether our actionSet has
	 * any Skip strategies at all.
	 */
	private boolean _canSkip;

	/**
	 * Which AER strategy is active in the event that a pre-existing
	 * destination is present as the start of an update?
	 */
	private int _destinationPresentAction;

	/**
	 * Which AER strategy is active in the event that a pre-existing
	 * structure that contains an update location is absent?
	 */
	private int _destinationContextAbsentAction;

	/**
	 * Whether the TDL transform defined a SmartSkip for AER scenario 0
	 */
	private boolean _usingSmartSkip;

	/**
	 * Does the subclass intention include overwriting the destination
	 * with a new value, or creating a new value from information stored
	 * in the destination?
	 */
	private boolean _doWorkAffectsDestination;


	/**
	 * Is there a single source that may be involved in this action?
	 */
	private boolean _singleSource;

	/**
	 * Is there a single destination that may be involved in this action?
	 */
	private boolean _singleDestination;

	/**
	 * Marker for the GET_SOURCE_OBJECT stage of At activation
	 */
	public final static int GET_SOURCE_STEP = 1;

	/**
	 * Marker for the GET_DESTINATION_OBJECT stage of At activation
	 */
	public final static int GET_DESTINATION_STEP = 2;

	/**
	 * Marker for the DO_WORK stage of At activation
	 */
	public final static int DO_WORK_STEP = 3;

	/**
	 * Marker for the PUT_DESTINATION_OBJECT stage of At activation
	 */
	public final static int SET_DESTINATION_STEP = 4;


	/* ******************************************************************************
	 *
	 * Fully-implemented superclass methods
	 *
	 * ****************************************************************************/



	public final ActionExceptionSet getAERSet() {
		return _aerSet;
	}

	public final ExceptionMask getExceptionMask() {
		return _aerSet.getExceptionMask();
	}


	/**
	 * Releases the runtime state set up by buildRunTime().
	 */
	public void unbuildRunTime() {
		// Fields outside the lock are read only when the function is built; the ones inside are
		// shared with a doFunction that may overlap.
		_owner = null;
		_beanProps = null;
		_inputCount = 0;
		_outputCount = 0;
		// use lock on this object, because unbuildRunTime() and runtime method can overlap
		synchronized (this) {
			_inputSpec = null;
			_outputSpec = null;
			_outputIsChildNodeSet = null;
			_canSkip = false;
		}
		_aerSet = null;
		_singleSource = false;
		_destinationPresentAction = 0;
		_destinationContextAbsentAction = 0;
		_usingSmartSkip = false;
		_doWorkAffectsDestination = false;
		_singleSource = false;
		_singleDestination = false;
	}

	/**
	 * Finish initialization of the object.  The instance contains a fully-built
	 * bean property map.
	 */
	public void buildRunTime(PropertyValueSet owner,
							 NodeSpec inputSpec[],
							 NodeSpec outputSpec[]) {

		_owner = owner;
		_beanProps = owner.dgetPropertiesMap();

		// Record the input and output specification via a lock on this object, in
		// case of concurrent unbuildRunTime() call
		synchronized (this) {

			_inputSpec = inputSpec;
			// A null spec array means the function has no inputs.
			_inputCount = (_inputSpec == null) ? 0 : _inputSpec.length;

			_outputSpec = outputSpec;
			_outputCount = _outputSpec.length;
		}

		_singleSource = isSingleSource();
		_singleDestination = isSingleDestination();


		// Find the action exception set in effect.  We scan upward, because
		// the owner (whatever it is) might not itself have an AER strategy,
		// although some object in its upward chain logically will have one.
		for (ConfigObject co = owner; co != null; co = co.getContainingObject()) {
			if (co instanceof HasActionExceptions) {
				_aerSet = ((HasActionExceptions) co).getActionExceptionSet();
				break;
			}
		}

		/*
		 * Cache some of the user settings for tweaks we need to do in
		 * the event of exceptions or smartskips
		 * (scenario 0: missing node, action 9: smart skip;
		 * scenario 6: destination present; scenario 11: destination context absent)
		 */
		_usingSmartSkip = _aerSet.getEffectiveAsInt(AER_Scenario.SOURCE_ABSENT) == AER_Action.SMART_SKIP;
		_destinationPresentAction = _aerSet.getEffectiveAsInt(AER_Scenario.DESTINATION_PRESENT);
		_destinationContextAbsentAction = _aerSet.getEffectiveAsInt(AER_Scenario.DESTINATION_CONTEXT_ABSENT);
		_doWorkAffectsDestination = doWorkAffectsDestination();


		// Because we have to synchronize, we reduce execution time overall by performing the
		// tests once here
		// use lock on this object, because unbuildRunTime() and runtime method can overlap
		synchronized (this) {
			// Only a destination-changing function with several outputs uses the creation-skip
			// test; all others use the update-skip test.
			if (_doWorkAffectsDestination && _outputCount > 1) {
				_canSkip = _aerSet.containsSkipForDestinationCreation();
			}
			else {
				_canSkip = _aerSet.containsSkipForUpdate();
			}

			for (int i = 0 ; i < _outputCount ; ++i) {
				if (_outputSpec[i] != null && !_outputSpec[i].isSingleNode()) {
					// Created lazily, so null means no output is a childNodeSet and callers test
					// for null before indexing.
					if (_outputIsChildNodeSet == null) {
						_outputIsChildNodeSet = new boolean[_outputCount];
					}
					_outputIsChildNodeSet[i] = true;
				}
			}
		}
	}


	/**
	 * This is the main engine routine for all ActionFunctions.
	 * It obtains the input(s) and output(s) of the calling object,
	 * deciding how to proceed (or whether to proceed) based on the user-specified
	 * AER set that is in effect.
	 */
	public final void doFunction(FunctionCall owner,
								 Map properties,
								 ActionRuntime runtime) throws MomNodeException, SkipAction, ActionException {

		int step = -1;
		int outputNumber = -1;
		// One entry per output spec; entries stay null for null specs and are passed that way to
		// doWork.
		Object destinationNode[] = new Object[_outputCount];
		// Clears the update record first, so that undoUpdates in the handlers below rolls back
		// only this call.
		runtime.clearUpdateRecord();

		try {
			/*
			 * We read the source object.  If there is a problem with this, get out.
			 */
			step = GET_SOURCE_STEP;
			Object input;
			if (_inputCount == 0) {
				input = null;
			}
			else if (_singleSource) {
				input = getValidObject(_inputSpec[0], runtime);
				/*
				 * If using SMART SKIP, we throw a SkipAction if the input is
				 * null, the absent node marker, or an empty childNodeSet
				 */
				if (_usingSmartSkip && (input == null || input == "** absent node **" ||
					 	                (input instanceof IChildNodeSet && ((IChildNodeSet) input).getRepeatCount() == 0))) {
					throw new SkipAction(runtime, AER_Scenario.SOURCE_ABSENT, null);
				}
			}
			else {
				Object inputArray[] = makeInputArray(_inputCount);
				boolean allInputsAbsent = true;
				boolean allInputsNA = true;

				for (int i = 0 ; i < _inputCount ; ++i) {
					Object inpObject = getValidObject(_inputSpec[i], runtime);


					/*
					 * If running smartSkip, then if we wind up finding all of our Inputs are absent,
					 * we are going to skip.
					 */
					if (_usingSmartSkip && _inputSpec[i] != null) {
						allInputsNA = false;
						/*
						 * If using SMART SKIP, we skip if ...
						 *
						 * (a) ... input is the absent node
						 * (b) ... input is an empty childNodeSet
						 */

						// an absent optional input does not cause a skip by itself
						if (inpObject == null || inpObject == "** absent node **" ||
							(inpObject instanceof IChildNodeSet && ((IChildNodeSet) inpObject).getRepeatCount() == 0)) {

							// A missing required input skips at once; missing optional inputs skip
							// only if every non-null input is missing.
							if (!_inputSpec[i].dIsOptional()) {
								throw new SkipAction(runtime, AER_Scenario.SOURCE_ABSENT, null);
							}
						}
						else {
							allInputsAbsent = false;
						}
					}
					
					inputArray[i] = inpObject;
				}


				input = inputArray;
				if (_usingSmartSkip && allInputsAbsent && !allInputsNA) {
					throw new SkipAction(runtime, AER_Scenario.SOURCE_ABSENT, null);
				}
			}

			/*
			 * If the destination is present, we have to resolve that first
			 */
			step = GET_DESTINATION_STEP;
			for (int i = 0 ; i < _outputCount ; ++i) {
				if (_outputSpec[i] == null) {
					destinationNode[i] = null;
				}
				else {
					/*
					 * Make a note of what output we now consider in case
					 * we wind up throwing an exception with output context.
					 */
					outputNumber = i;

					// A deferred optional output is looked up even under action 5, so an existing
					// node is reused rather than a placeholder made.
					boolean deferCreation = _outputSpec[i].dIsOptional() && deferOptionalOutputCreation();

					// action 5 ignores a present destination
					if (_destinationPresentAction != AER_Action.UPDATE || deferCreation) {

						if (_outputIsChildNodeSet != null && _outputIsChildNodeSet[i]) {
							destinationNode[i] = _outputSpec[i].rgetCNS(runtime);
						}
						else {
							destinationNode[i] = _outputSpec[i].rgetNode(runtime);
						}
						if (destinationNode[i] != null) {
							// Under action 5 an existing destination is kept and passed to doWork;
							// actions 1 and 0 throw or skip as soon as one is present.
							switch (_destinationPresentAction) {
							/*
							 * Destination already present: throw or skip as configured
							 */
							case AER_Action.THROW_EXCEPTION:
								throw new DataStateException(new AER_Scenario(AER_Scenario.DESTINATION_PRESENT), null);
							case AER_Action.SKIP_OPERATION: {
								throw new SkipAction(runtime, AER_Scenario.DESTINATION_PRESENT);
							}
							case AER_Action.UPDATE:
								break;
							default:
								throw new IllegalStateException("DESTINATION_PRESENT action is " +
													         	_destinationPresentAction);
							}
						}
					}

					/*
					 * No destination - try to build one.
					 * Create either a mom node or a childNodeSet as appropriate.
					 */
					if (destinationNode[i] == null) {

						if (_outputIsChildNodeSet != null && _outputIsChildNodeSet[i]) {

							if (deferCreation) {
								destinationNode[i] =  runtime.makeDeferredNodeSetPlaceholder(_outputSpec[i]);
							}
							else {
								destinationNode[i] = _outputSpec[i].rgetOrCreateCNS(runtime);
							}

							if (destinationNode[i] == null) {
								// Under any action other than 1 or 0 a null destination stays
								// null, and that output is not updated later.
								if (_destinationContextAbsentAction == AER_Action.THROW_EXCEPTION) {
									throw new DataStateException(new AER_Scenario(AER_Scenario.DESTINATION_CONTEXT_ABSENT), null);
								}
								else if (_destinationContextAbsentAction == AER_Action.SKIP_OPERATION) {
									throw new SkipAction(runtime, AER_Scenario.DESTINATION_CONTEXT_ABSENT);
								}
							}
						}
						else {

							if (deferCreation) {
								destinationNode[i] =  runtime.makeDeferredMomNodePlaceholder(_outputSpec[i]);
							}
							else {
								destinationNode[i] = _outputSpec[i].rgetOrCreateNode(runtime);
							}

							if (destinationNode[i] == null) {
								if (_destinationContextAbsentAction == AER_Action.THROW_EXCEPTION) {
									throw new DataStateException(new AER_Scenario(AER_Scenario.DESTINATION_CONTEXT_ABSENT), null);
								}
								else if (_destinationContextAbsentAction == AER_Action.SKIP_OPERATION) {
									throw new SkipAction(runtime, AER_Scenario.DESTINATION_CONTEXT_ABSENT);
								}
							}
						}
					}
				}
			}

			/*
			 * Call out to the subclass to do his thing.
			 */
			step = DO_WORK_STEP;
			Object output;
			// A single destination is passed as a bare node; in every other case, including no
			// outputs, the whole array is passed.
			if (_singleDestination) {
				output = doWork(input, destinationNode[0], runtime);
			}
			else { // multiple destinations, or none at all
				output = doWork(input, destinationNode, runtime);
			}

			/*
			 * Finally, destinations are updated.
			 *
			 * We now know that destination is a single node or an array,
			 * so iterate the outputs
			 */
			step = SET_DESTINATION_STEP;
			if (_singleDestination) {
				outputNumber = 0;
				if (destinationNode[0] != null) {
					updateDestination(input, destinationNode[0],output, runtime);
				}
			}
			else if (output != null) {
				// Skips from single outputs are held until every output has been tried, then the
				// last one is thrown.
				SkipAction skipDestination = null;

				if (!(output instanceof Object[])) {
					throw new IllegalStateException("Badly written ActionFunction " + this.getClass().getName() +
											        " - multiple output specifications but no output array");
				}

				Object outputArray[] = (Object[]) output;
 				if (outputArray.length != _outputCount) {
					throw new IllegalStateException("Badly written ActionFunction " + this.getClass().getName() +
											        " - output array length is different from the number of output specifications");
				}

				for (outputNumber = 0 ; outputNumber < _outputCount ; ++outputNumber) {
					if (destinationNode[outputNumber] != null) {
						try {
							updateDestination(input, destinationNode[outputNumber], outputArray[outputNumber] , runtime);
						}
						catch (MomNodeException mne) {
							/*
							 * Try to evaluate how to proceed.  If we are told to skip we keep trying
							 * other output nodes, throwing the skip at the end.
							 */
							try {
								maybeThrowDestinationException(_owner, _outputSpec[outputNumber] ,mne, runtime);
							}
							catch (SkipAction sa) {
								skipDestination = sa;
							}
						}
					}
				}

				if (skipDestination != null) {
					throw skipDestination;
				}
			}
		}
		/*
		 * Something happened that wants us to skip.
		 * Since we may have partially built the destination, we attempt to remove it.
		 * We re-throw the SkipAction, which will be absorbed/rethrown at the
		 * processing level.
		 */
		catch (SkipAction skippy) {

			/*
			 * Partial destinations are removed, except for skips raised while
			 * updating multiple destinations, where the other destinations are left as they are.
			 */
			if (step != SET_DESTINATION_STEP || _singleDestination) {
				maybeRemoveDestinations(step, runtime);
			}
			throw skippy;
		}
		/*
		 * Configuration-related exceptions are programming errors in the TDL,
		 * so we give the user a context that is not so low level as to be useless.
		 */
		catch (ConfigurationRelatedRuntimeException iae) {
			/*
			 * Definitely want to lose the residue.
			 */
			maybeRemoveDestinations(step, runtime);

			/*
			 * While resolving destinations we turn these into ActionExceptions
			 * that name the destination being considered.
			 */
			if (step == GET_DESTINATION_STEP) {
				StringBuilder sb = new StringBuilder();
				if (iae instanceof IllegalRepetitionException) {
					final int posBase = 1;	// text is 1-based
					sb.append(((IllegalRepetitionException) iae).getMessage(posBase));
				}
				else {
					sb.append(iae.getMessage());
				}
				sb.append("\n when considering '");
				sb.append(_outputSpec[outputNumber].getReportingKey());
				sb.append("'");
				throw new ConfigurationRelatedActionException(sb.toString());
			}
			else {
				throw iae;
			}
		}
		/*
		 * All other Exceptions. Direct these to the appropriate step
		 */
		catch (MomNodeException mne) {
			maybeRemoveDestinations(step, runtime);

			switch (step) {
				case GET_SOURCE_STEP:
					/*
					 * A problem reading the source object.
					 * Raise a Data State problem.
					 */
					throw new DataStateException("Exception during just-in-time parsing of message text", mne);
				case GET_DESTINATION_STEP:
					// This may itself skip or throw; if it returns, the exception is absorbed and
					// doFunction ends normally.
					maybeThrowDestinationException(owner, _outputSpec[outputNumber], mne, runtime);
					break;
				case DO_WORK_STEP:
					/*
					 * A problem during the action function code itself.
					 * Should be unexpected data cases, so Data State problem again.
					 */
					throw new DataStateException("Exception during Function execution", mne);
				case SET_DESTINATION_STEP:
					maybeThrowDestinationException(_owner, _outputSpec[outputNumber],mne, runtime);
					break;
				default:
					break;
			}
		}
	}


	/* *******************************************************************************
	 *
	 * Private methods
	 *
	 * ****************************************************************************/

	/**
	 * An error of some sort caused us to abort an At operation.
	 *
	 * Undoes the recorded updates, unless the work or update step failed for a
	 * function that affects multiple destinations.
	 */
	private void maybeRemoveDestinations(int step, ActionRuntime runtime) {
		// For a destination-changing function with several outputs, updates are kept when failure
		// comes during doWork or the update step; all other cases undo.
		if ((step != DO_WORK_STEP && step != SET_DESTINATION_STEP) ||
			!_doWorkAffectsDestination || _singleDestination) {
			runtime.undoUpdates();
			return;
		}
	}



	/**
	 * Common logic executions for handling destination exceptions coming from
	 * inability to update destinations.
	 */
	private static void maybeThrowDestinationException(PropertyValueSet owner,
													   NodeSpec destinationSpec,
													   MomNodeException mne,
													   ActionRuntime runtime) throws ActionException, SkipAction {
		// The set is looked up again from the owner's action step rather than using the cached
		// _aerSet.
		ActionExceptionSet aerset = ActionStep.getActionStep(owner).getActionExceptionSet();
		int scenario = AER_Scenario.getScenario(mne);
		int action = aerset.getEffectiveAsInt(scenario);

		// action 1 throws an exception, anything else skips
		if (action == AER_Action.THROW_EXCEPTION) {
			throw new DataStateException(new AER_Scenario(scenario), destinationSpec, null, mne);
		}
		else {
			/*
			 * Just about maybe trace the behaviour.
			 */
			if (runtime.isDetailedTraceEnabled()) {
				runtime.trace("<< Skipping destination: " + AER_Scenario.StringForType(scenario) + " >>");
			}
			if (mne == null) {
				throw new SkipAction(runtime, scenario, null);
			}
			throw new SkipAction(runtime, scenario, mne.getMessage());
		}
	}

	/* *******************************************************************************
	 *
	 * Subclass needful and optional methods
	 *
	 * ****************************************************************************/

    /**
	 * Would this bean actually change the destination, or does it create something
	 * new from the information held in the destination?
	 */
	protected abstract boolean doWorkAffectsDestination();

	/**
	 * Should the action avoid creating an optional output node directly, and rather
	 * create a deferred placeholder until we really need to create the node?
	 */
	protected boolean deferOptionalOutputCreation() {
		return false;
	}


	/**
	 * Does the subclass have a single source for processing?
	 */
	protected boolean isSingleSource() {
		return _inputCount == 1;
	}


	/**
	 * Does the subclass have a single destination for processing?
	 */
	protected boolean isSingleDestination() {
		return _outputCount == 1;
	}



	/**
	 * Subclasses with multiple inputs supply the array that holds them.
	 */
	protected Object[] makeInputArray(int inputCount) {
		// Default for the single-input case; any subclass with several inputs must override it or
		// doFunction fails.
		throw new UnsupportedOperationException();
	}





	/* *******************************************************************
	 *
	 * This aspect deals with evaluation of some source for doing something
	 *
	 *******************************************************************************/


	/**
	 * Fetch one of our source structure locations.
	 *
	 * Return whatever structure we are going to present to the doWork() method.
	 * Return of null does not mean that we have decided to skip.
	 * Simply means that there is no interesting object to present as input to doWork()
	 */
	protected abstract Object getValidObject(NodeSpec spec,
			 								 ActionRuntime runtime) throws ActionException, StructureException, ParseException, SkipAction;






	/* ********************************************************************
	 *
	 * This aspect deals with doing something with some source(s) writing to
	 * the destination(s)
	 *
	 **********************************************************************/


	/**
	 * This method must be implemented by subclasses, and carries out the function
	 * of the bean with the objects.
	 *
	 * In the case of multiple output specs, a non-null return is an Object[] of length equal
	 * to _outputCount, providing values to be assigned to each output in turn.
	 *
	 * Throws SkipAction if for some reason we cannot provide a doFunction() result
	 * entity.
	 *
	 * This method will never be called if a SkipAction has been thrown during
	 * an earlier stage.
	 */
	protected abstract Object doWork(Object input,
									 Object destinationNode,
									 ActionRuntime runtime)throws MomNodeException, SkipAction, ActionException;


	/**
	 * This method must be implemented by subclasses.  It is the action of actually
	 * putting the result(s) into whatever output structure(s) are represented by
	 * the input arguments.
	 *
	 * Called only for destinations that are not null.
	 */
	protected abstract void updateDestination(Object input,
											  Object destinationNode,
											  Object output,
											  ActionRuntime runtime) throws MomNodeException, DataStateException;

	protected PropertyValueSet getOwner() {
	    return _owner;
	}

	protected Map getBeanProps() {
	    return _beanProps;
	}


	/**
	 * Put the newNode in the place of the old node, both in its parent and
	 * in the output nodes recorded by the runtime.
	 */
	protected void replaceOutput(MomNode oldNode, MomNode newNode, ActionRuntime runtime) throws MomNodeException {
		ComplexNode outParent = oldNode.getParent();

		// A node with no parent is only swapped in the runtime's record.
		if (outParent != null)
			outParent.replaceChild(oldNode, newNode, ExceptionMask.MaskEverything);
		runtime.replaceOutputNode(oldNode, newNode);
	}
}
