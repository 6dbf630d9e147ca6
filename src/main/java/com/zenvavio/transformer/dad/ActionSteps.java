/*
 * Holds an ordered list of action steps and an optional description as a configuration object. The
 * editing methods reparent each inserted step and fire insert, delete, change or resequence
 * notifications naming the given originator. Decoding fills both fields through the descriptor
 * table, and the nested and simple value getters hand them back to the base class. Before running,
 * buildRunTime snapshots the enabled steps that have an executable action; rExecuteActions walks
 * that snapshot, handles breakpoints, stops once the runtime holds a result and turns runtime
 * failures into action exceptions. endsWithReturn checks the configured list, not the snapshot,
 * and leaves any failure message for dgetNonPrimitiveFailMsg.
 */
package com.zenvavio.transformer.dad;

import com.zenvavio.transformer.configfiles.ConfigDecodable;
import com.zenvavio.transformer.configfiles.ConfigDecodableDecoder;
import com.zenvavio.transformer.configfiles.ConfigFileStructureException;
import com.zenvavio.transformer.configfiles.ConfigObject;
import com.zenvavio.transformer.configfiles.ConfigUpdater;
import com.zenvavio.transformer.configfiles.DescriptorsContainer;
import com.zenvavio.transformer.configfiles.OrderedXMLFieldDescriptors;
import com.zenvavio.transformer.configfiles.XMLFieldDescriptor;
import com.zenvavio.transformer.dad.ActionRuntime.BreakpointBreak;
import com.zenvavio.transformer.dad.ActionRuntime.BreakpointRelevance;
import com.zenvavio.transformer.dad.simpletypes.AER_Action;
import com.zenvavio.transformer.dad.simpletypes.AER_Scenario;
import com.zenvavio.transformer.dad.simpletypes.Description;
import com.zenvavio.transformer.mom.ActionException;
import com.zenvavio.transformer.mom.ConfigurationRelatedActionException;
import com.zenvavio.transformer.mom.ConfigurationRelatedRuntimeException;
import com.zenvavio.transformer.mom.IllegalRepetitionException;
import com.zenvavio.transformer.mom.InterruptActions;
import com.zenvavio.transformer.mom.RepeatException;
import com.zenvavio.transformer.mom.SkipAction;
import com.zenvavio.transformer.util.LazyList;
import com.zenvavio.validation.ValidatedValue;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class ActionSteps extends ConfigObject
	implements HasDescription, SearchableStringProvider
	{
	public ActionStep getActionStep(int index)
		{ return _actionStep.get(index); }
	public int getActionStepCount()
		{ return _actionStep.size(); }
	public int indexOfActionStep(ActionStep aValue)
		{ return _actionStep.indexOf(aValue); }
	/**
	 * Appends at the end, rejecting null before the list changes; the notification index is the
	 * new last position, so adding to three existing steps reports index 3.
	 */
	public void addActionStep(ActionStep aValue, ConfigUpdater originator)
		{
		if (aValue == null)
			{ throw new IllegalArgumentException("Cannot add a null value to a list"); }
		_actionStep.add(aValue);
		// The step is reparented before setChildState and before the notification, so it is
		// already attached here when the insert is announced.
		aValue.setContainingObject(this, "ActionStep");
		setChildState(aValue);
		fireInsertedNotification("ActionStep", getActionStepCount() - 1, aValue, originator);
		}
	/**
	 * An index outside 0..size makes the list throw before any reparenting or notification
	 * happens.
	 */
	public void addActionStep(int index, ActionStep aValue, ConfigUpdater originator)
		{
		if (aValue == null)
			{ throw new IllegalArgumentException("Cannot add a null value to a list"); }
		_actionStep.add(index, aValue);
		aValue.setContainingObject(this, "ActionStep");
		setChildState(aValue);
		fireInsertedNotification("ActionStep", index, aValue, originator);
		}
	/**
	 * The old step is finished before it leaves the list, and the delete notification reports the
	 * index it held; an index out of range throws from getActionStep before anything changes.
	 */
	public void removeActionStep(int index, ConfigUpdater originator)
		{
		ActionStep existing = getActionStep(index);
		if (existing != null)
			{ existing.finished(); }
		_actionStep.remove(index);
		if (existing != null)
			{ fireDeletedNotification("ActionStep", index, existing, originator); }
		}
	/**
	 * Finds the first element equal to target; an absent target throws instead of doing nothing.
	 */
	public void removeActionStep(ActionStep target, ConfigUpdater originator)
		{
		int index = _actionStep.indexOf(target);
		if (index == -1)
			{ throw new IllegalArgumentException("target object not present"); }
		removeActionStep(index, originator);
		}
	/**
	 * The old step is finished and the new one reparented, and a single change notification
	 * carries both values at the same index.
	 */
	public void setActionStep(int index, ActionStep aValue, ConfigUpdater originator)
		{
		if (aValue == null)
			{ throw new IllegalArgumentException("Cannot set a null value in a list"); }
		ActionStep existing = getActionStep(index);
		if (existing != null)
			{ existing.finished(); }
		_actionStep.set(index, aValue);
		aValue.setContainingObject(this, "ActionStep");
		setChildState(aValue);
		fireChangedNotification("ActionStep", index, existing, aValue, originator);
		}
	public void replaceActionStep(ActionStep oldValue, ActionStep newValue, ConfigUpdater originator)
		{
		if (newValue == null)
			{ throw new IllegalArgumentException("Cannot replace a value in a list with null"); }
		int index = _actionStep.indexOf(oldValue);
		if (index == -1)
			{ throw new IllegalArgumentException("target object not present"); }
		setActionStep(index, newValue, originator);
		}
	/**
	 * newIndex counts positions after the removal, so moving the first of three steps to the end
	 * uses newIndex 2. The step is not reparented, and the same object is passed as both old and
	 * new value.
	 */
	public void resequenceActionStep(int oldIndex, int newIndex, ConfigUpdater originator)
		{
		ActionStep oldValue = _actionStep.remove(oldIndex);
		_actionStep.add(newIndex, oldValue);
		fireResequencedNotification("ActionStep", oldIndex, oldValue, newIndex, oldValue, originator);
		}
	public Description getDescription()
		{ return _description; }
	/**
	 * Null is accepted here; index -1 marks a single-valued field rather than a list position.
	 */
	public void setDescription(Description aValue, ConfigUpdater originator)
		{
		Description existing = getDescription();
		_description = aValue;
		fireChangedNotification("Description", -1, existing, aValue, originator);
		}
	private List<ActionStep> _actionStep;
	
	private  Description _description;
	
	/**
	 * The list must exist before any add, get or count call.
	 */
	public void init()
		{
		_actionStep = new ArrayList<ActionStep>();
		_description = null;
		}
		
	/**
	 * Base-class construction runs first; then this class's own descriptors, taken at their offset
	 * within the container, are applied to this object.
	 */
	protected void endConstructionImpl(ConfigDecodableDecoder decoder,
			ConfigDecodable parent) throws ConfigFileStructureException
		{
		super.endConstructionImpl(decoder, parent);
		endConstruction(ActionStepsDescriptorsHolder.DESCRIPTORS_CONTAINER.getLocalDescriptors(),
						ActionStepsDescriptorsHolder.DESCRIPTORS_CONTAINER.getLocalDescriptorsOffset(),
						false, // strictlyInOrder
						this);
		}
	
	/**
	 * Nested holder, so the descriptor container is built on first use of DESCRIPTORS_CONTAINER
	 * rather than when ActionSteps is loaded.
	 */
	private static class ActionStepsDescriptorsHolder
		{
		private static final DescriptorsContainer DESCRIPTORS_CONTAINER =
			new DescriptorsContainer(ActionSteps.class,		// classForErrorMessages
									 null,					// superDescriptorsContainer
									 makeActionStepsDescriptors(),
									 null);					// dtdUrl
		}
		
	/**
	 * Each descriptor names the field, its XML element, its representation and two occurrence
	 * bounds: 0 and -1 for ActionStep, 0 and 1 for Description.
	 */
	private static Collection<XMLFieldDescriptor> makeActionStepsDescriptors()
		{
		List<XMLFieldDescriptor> descriptors = new ArrayList<XMLFieldDescriptor>();
		
		descriptors.add(new XMLFieldDescriptor("ActionStep", "tmd:ActionStep", XMLFieldDescriptor.ELEMENT_REP, 0, -1));
		descriptors.add(new XMLFieldDescriptor("Description", "tmd:Description", XMLFieldDescriptor.ELEMENT_REP, 0, 1));
		return descriptors;
		}
		
	protected static OrderedXMLFieldDescriptors getActionStepsDescriptors()
		{ return ActionStepsDescriptorsHolder.DESCRIPTORS_CONTAINER.getDescriptors(); }

	protected OrderedXMLFieldDescriptors getDescriptors()
		{ return getActionStepsDescriptors(); }
		
	/**
	 * Merges the base class's nested objects with the action steps through LazyList. An empty
	 * result returns the shared empty array, a result that is already a ConfigObject array is
	 * returned as is, and anything else is copied element by element.
	 */
	protected ConfigObject[] getFieldValuesOfTypeNested()
		{
		Object list = super.getFieldValuesOfTypeNested();
		
		if (_actionStep.size() > 0)
			{ list = LazyList.add(list, _actionStep); }
		
		int size = LazyList.size(list);
		if (size == 0)
			{ return EMPTY_NESTEDOBJ_ARRAY; }
		else if (list instanceof ConfigObject[])
			{ return (ConfigObject[]) list; }
		else
			{
			ConfigObject[] nestedObjects = new ConfigObject[size];
			for (int i = 0; i < size; ++i)
				{ nestedObjects[i] = (ConfigObject) LazyList.get(list, i); }
				
			return nestedObjects;
			}
		}
		
	/**
	 * Same pattern as the nested getter; the description is added only when it is non-null.
	 */
	protected ValidatedValue[] getFieldValuesOfTypeSimple()
		{
		Object list = super.getFieldValuesOfTypeSimple();
		
		if (_description != null)
			{ list = LazyList.add(list, _description); }
		
		int size = LazyList.size(list);
		if (size == 0)
			{ return EMPTY_SIMPLE_ARRAY; }
		else if (list instanceof ValidatedValue[])
			{ return (ValidatedValue[]) list; }
		else
			{
			ValidatedValue[] simpleValues = new ValidatedValue[size];
			for (int i = 0; i < size; ++i)
				{ simpleValues[i] = (ValidatedValue) LazyList.get(list, i); }
				
			return simpleValues;
			}
		}
	
	/**
	 * Set by endsWithReturn: null after a passing check, otherwise the reason it failed.
	 */
	protected String d_nonPrimitiveFailMsg;
	
	String dgetNonPrimitiveFailMsg()
		{ return d_nonPrimitiveFailMsg; }
	
	public String toString()
		{
		if (d_conditionalString != null)
			{ return getClass().getName() + ": " + d_conditionalString; }
		else
			{ return super.toString(); }
		}
		
	private String d_conditionalString;
	
	public void dsetConditionalString(String conditionalString)
		{ d_conditionalString = conditionalString; }
		
	public String dgetConditionalString()
		{ return d_conditionalString; }
		
	/**
	 * Runtime snapshot read by rExecuteActions; edits to the configured list have no effect on
	 * execution until buildRunTime runs again.
	 */
	private ActionStep[] r_executableActionStep;
	private int r_executableActionCount;
	
	/**
	 * Keeps configured order, dropping disabled steps and steps without an executable action; five
	 * steps where the second is disabled and the fourth has none give a count of 3.
	 */
	protected void buildRunTime()
		{
		final List<ActionStep> actionList = new ArrayList<ActionStep>();
		for (int i = 0 ; i < getActionStepCount() ; i++)
			{
			ActionStep ma = getActionStep(i);
			if (ma.objectIsEnabled())
				{
				ActionStep.ExecutableAction e = ma.r_executableAction;
				if (e != null)
					{ actionList.add(ma); }
				}
			}
		
		r_executableActionStep = actionList.toArray(new ActionStep[actionList.size()]);
		r_executableActionCount = r_executableActionStep.length;	
		}
	
	/**
	 * With the count at zero, rExecuteActions runs no steps and never indexes the null array.
	 */
	protected void unbuildRunTime()
		{
		r_executableActionCount = 0;
		r_executableActionStep = null;
		}

	public boolean shouldExecuteIfBreakpoint()
		{ return false; }

	/**
	 * Scans from the last step backwards, passing over disabled steps and steps whose current
	 * choice is not an ActionStepSpecialization. Only the last qualifying step decides; if none
	 * qualifies the check fails with the every-block message.
	 */
	public boolean endsWithReturn()
		{
		d_nonPrimitiveFailMsg = null;
		
		// The configured step count is read into a local, so the runtime count that
		// rExecuteActions reads is left alone.
		final int actionStepCount = getActionStepCount();
		
		for (int i = actionStepCount - 1 ; i >= 0 ; i--)
			{
			final ActionStep ma = getActionStep(i);
			final Object specialization = ma.getCurrentChoice();

			if (!ma.objectIsEnabled() || !(specialization instanceof ActionStepSpecialization))
				{ continue; }

			final boolean ok = 
				((ActionStepSpecialization)specialization).endsWithReturn();

			if (ok)
				{
				final ActionExceptionSet aes = ma.getActionExceptionSet();
				// A null exception set passes; only an effective SKIP_OPERATION for the
				// CONDITION_ABSENT scenario fails a step that ends with a return.
				if (aes != null &&
						aes.getEffectiveAsInt(AER_Scenario.CONDITION_ABSENT) == AER_Action.SKIP_OPERATION)
					{
					d_nonPrimitiveFailMsg =
						"The last action in a Condition Definition block may not specify SKIP OPERATION";
					return false;
					}
				}
			else 
				{
				d_nonPrimitiveFailMsg = EVERY_BLOCK_ERROR_MSG;
				}
			// Returns at the first qualifying step from the end, so earlier steps are never
			// examined.
			return ok;
			}
		
		d_nonPrimitiveFailMsg = EVERY_BLOCK_ERROR_MSG;
		
		return false;
		}
		
	private static final String EVERY_BLOCK_ERROR_MSG =
		"Every block in a Condition Definition or Validation Rule must end in a Return";

	/**
	 * Runs the snapshot in order. When a breakpoint is set, any step relevant to it ends the walk
	 * with BreakpointBreak once it has run or been skipped.
	 */
	void rExecuteActions(ActionRuntime runtime)
		throws ActionException, RepeatException
		{
		for (int i = 0 ; i < r_executableActionCount ; i++)
			{
			final ActionStep currentStep = r_executableActionStep[i];

			// Relevance is looked up only when the runtime has a breakpoint; null means the step
			// does not concern it.
			BreakpointRelevance br = runtime._breakpoint == null ? null : runtime.getBreakpointRelevance(currentStep);

			if (br != null)
				{
				// At the breakpoint step itself, the step runs only if its choice is null or asks
				// to run; otherwise the walk stops before execution.
				if (br == BreakpointRelevance.HERE)
					{
					runtime.setBreakpointReached();
					ActionStepSpecialization currentChoice = 
						(ActionStepSpecialization )currentStep.getCurrentChoice();
					if (currentChoice == null || currentChoice.shouldExecuteIfBreakpoint())
						{ /* Execute action at this node as breakpoint */ }
					else
						{ throw new BreakpointBreak(); }
					}
				else if (br == BreakpointRelevance.IN_SUBMAPPING)
					{ runtime.setBreakpointReached(); }
				}

			try
				{
				// If execute throws, the reset below is skipped and _currentStep keeps pointing at
				// this step.
				runtime._currentStep = currentStep;
				currentStep.r_executableAction.execute(runtime);
				runtime._currentStep = null;
				// A non-null result ends the block early, skipping the remaining steps and the
				// breakpoint check.
				if (runtime.getResult() != null)
					{ return; }
				}
			catch (SkipAction skippy)
				{
				// A skip abandons only this step and the loop carries on, but a
				// breakpoint-relevant step still ends the walk below.
				if (br == BreakpointRelevance.HERE
						|| br == BreakpointRelevance.IN_SUBMAPPING)
					{ runtime.setBreakpointSkipped(skippy, br); }
				// and continue
				}
			catch (ActionException ae)
				{
				// An action exception without a definition location is passed to
				// processActionException with true before it is rethrown.
				if (ae.getDefinitionLocation() == null)
					{ NASExecutionPointUtils.processActionException(ae, runtime, true); }
				throw ae;
				}
			catch (CaughtRuntimeException cre)
				{ throw cre; }
			catch (BreakpointBreak b)
				{ throw b; }
			catch (ConfigurationRelatedRuntimeException iae)
				{
				// Configuration runtime errors become a checked
				// ConfigurationRelatedActionException; repetition errors format positions with
				// base 1.
				String message;
				if (iae instanceof IllegalRepetitionException)
					{
					int posBase = 1;
					message = ((IllegalRepetitionException)iae).getMessage(posBase);
					}
				else
					{ message = iae.getMessage(); }
				ConfigurationRelatedActionException ae = 
						new ConfigurationRelatedActionException(message);
				NASExecutionPointUtils.processActionException(ae, runtime, true);
				throw ae;
				}
			catch (RuntimeException re)
				{
				// Other runtime exceptions are logged and wrapped here. The CaughtRuntimeException
				// and BreakpointBreak catches above rethrow unchanged, so an exception that is
				// already wrapped is not wrapped again.
				NASExecutionPointUtils.logExecutionErrorPoint(re, runtime);				
				throw new CaughtRuntimeException(re);
				}
			
			// If the breakpoint was not marked reached during this step, it is recorded as passed
			// before the walk stops.
			if (br != null)
				{
				if (!runtime.wasBreakpointReached())
					{ runtime.setBreakpointPassed(); }
					
				throw new BreakpointBreak();
				}
			}
		}

	/**
	 * Runs a single step outside the loop. It passes false to processActionException, rethrows a
	 * CaughtRuntimeException as its original cause, lets other runtime exceptions through
	 * unwrapped, and treats BreakpointBreak as an illegal state.
	 */
	static void rExecuteAction(ActionStep actionStep, ActionRuntime runtime)
		throws ActionException, InterruptActions
		{
		try
			{
			runtime._currentStep = actionStep;
			actionStep.r_executableAction.execute(runtime);
			runtime._currentStep = null;
			}
		catch(ActionException ae)
			{
			if (ae.getDefinitionLocation() == null)
				{ NASExecutionPointUtils.processActionException(ae, runtime, false); }
				
			throw ae;
			}
		catch (CaughtRuntimeException cre)
			{ throw cre.getCause(); }
		catch(ConfigurationRelatedRuntimeException iae)
			{
			String message;
			if (iae instanceof IllegalRepetitionException)
				{
				int posBase = 1;
				message = ((IllegalRepetitionException)iae).getMessage(posBase);
				}
			else
				{ message = iae.getMessage(); }
			ConfigurationRelatedActionException ae = 
				new ConfigurationRelatedActionException(message);
			NASExecutionPointUtils.processActionException(ae, runtime, false);
			throw ae;
			}
		catch (BreakpointBreak b)
			{ throw new IllegalStateException("rExecuteAction should not be called when breakpoint is set"); }
		}
		
	/**
	 * Enabled state comes from the grandparent, not from this object; with no parent or
	 * grandparent it counts as enabled.
	 */
	public boolean objectIsEnabled()
		{
		ConfigObject parent = getContainingObject();
		if (parent != null)
			{
			ConfigObject gParent = parent.getContainingObject();
			if (gParent != null)
				{ return gParent.objectIsEnabled(); }
			}
		
		return true;
		}
		
	public List<SearchableString> getSearchableStrings()
		{ return null; }
	
	/**
	 * Marks a runtime exception that has already been logged; getCause is narrowed to
	 * RuntimeException so rExecuteAction can rethrow the cause directly.
	 */
	static class CaughtRuntimeException extends RuntimeException
		{
		CaughtRuntimeException(RuntimeException cause)
			{ super(cause); }
		
		public RuntimeException getCause()
			{ return (RuntimeException)super.getCause(); }
		}
	}
