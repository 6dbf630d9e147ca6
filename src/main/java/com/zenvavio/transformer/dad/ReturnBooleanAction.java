/*
 * Defines an action step that evaluates one nested Condition and stores its value, true or false,
 * as the runtime result; the step reports that it ends with a return. The Condition is attached
 * through setCondition and described as a single XML element, so decoding and editing both go
 * through the same field. buildRunTime must run before any execution: it installs a
 * MyExecutableAction on the containing ActionStep and caches the configured handling for the
 * CONDITION_ABSENT scenario. execute reads that cached value when evaluation fails for missing
 * data, and unbuildRunTime clears it again.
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
import com.zenvavio.transformer.dad.simpletypes.AER_Action;
import com.zenvavio.transformer.dad.simpletypes.AER_Scenario;
import com.zenvavio.transformer.mom.ActionException;
import com.zenvavio.transformer.mom.DataStateException;
import com.zenvavio.transformer.mom.RepeatException;
import com.zenvavio.transformer.mom.SkipAction;
import com.zenvavio.transformer.util.LazyList;
import com.zenvavio.truncation.Truncatable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class ReturnBooleanAction extends ConfigObject implements ActionStepSpecialization, HasEarlyReturn {

	// Class fields

	// Field: Condition
	private Condition _condition;
	public Condition getCondition() { return _condition; }
	/**
	 * The old condition is finished before it is dropped, and the new one learns its container and
	 * field name so it can be located from this object; listeners then get both values, with index
	 * -1.
	 */
	public void setCondition(Condition aValue, ConfigUpdater originator) {
		Condition oldValue = getCondition();
		if (oldValue != null) oldValue.finished();
		_condition = aValue;
		if (aValue != null) {
			aValue.setContainingObject(this, "Condition");
			setChildState(aValue);
		}
		fireChangedNotification("Condition", -1, oldValue, aValue, originator);
	}

	public void init() {
		_condition = null;
	}

	protected void endConstructionImpl(ConfigDecodableDecoder decoder, ConfigDecodable parent) throws ConfigFileStructureException {
		super.endConstructionImpl(decoder, parent);
		// Superclass fields are completed first, then this class's own fields from its local
		// descriptors, starting at their offset.
		endConstruction(ReturnBooleanActionDescriptorsHolder.DESCRIPTORS_CONTAINER.getLocalDescriptors(), ReturnBooleanActionDescriptorsHolder.DESCRIPTORS_CONTAINER.getLocalDescriptorsOffset(), false, this);
	}

	// --- Descriptors software ---
	private static class ReturnBooleanActionDescriptorsHolder {
		/**
		 * The holder class delays building the descriptor container until DESCRIPTORS_CONTAINER is
		 * first read; the null parent argument means no inherited descriptors are chained in.
		 */
		private static final DescriptorsContainer DESCRIPTORS_CONTAINER = new DescriptorsContainer(ReturnBooleanAction.class, null, makeReturnBooleanActionDescriptors(), null);
	}

	private static Collection<XMLFieldDescriptor> makeReturnBooleanActionDescriptors() {
		List<XMLFieldDescriptor> l = new ArrayList<XMLFieldDescriptor>();
		l.add(new XMLFieldDescriptor("Condition", "tmd:Condition", XMLFieldDescriptor.ELEMENT_REP, 1, 1));  // element
		return l;
	}

	protected static OrderedXMLFieldDescriptors getReturnBooleanActionDescriptors() {
		return ReturnBooleanActionDescriptorsHolder.DESCRIPTORS_CONTAINER.getDescriptors();
	}

	protected OrderedXMLFieldDescriptors getDescriptors() {
		return getReturnBooleanActionDescriptors();
	}

	/**
	 * Adds the condition, if set, to the superclass's nested objects. With no entries the shared
	 * empty array comes back; if the LazyList is already a ConfigObject[] it is returned as is,
	 * otherwise it is copied entry by entry. For example, no superclass entries and a set
	 * condition give an array of length 1.
	 */
	protected ConfigObject[] getFieldValuesOfTypeNested() {
		Object list = super.getFieldValuesOfTypeNested();
		if (_condition != null) list = LazyList.add(list, _condition);
		int size = LazyList.size(list);
		if (size == 0) return EMPTY_NESTEDOBJ_ARRAY;
		if (list instanceof ConfigObject[]) return (ConfigObject[])list;
		ConfigObject[] array = new ConfigObject[size];
		for (int i = 0; i < size; i++) {
			array[i] = (ConfigObject)LazyList.get (list, i);
		}
		return array;
	}

	//region Execution coding - runtime fields and methods
	private static final int[] APPLICABLE_AER_SCENARIOS = {12};

	Condition[] r_condition;

	int r_absentAction;
	int r_botAction;
	boolean r_needCatch;

	protected void buildRunTime() {
		// Assumes this specialization is held by an ActionStep; any other container fails the
		// cast.
		ActionStep actionStep = (ActionStep) getContainingObject();
		actionStep.r_executableAction = new MyExecutableAction();

		ActionExceptionSet merSet = actionStep.getActionExceptionSet();
		// Caches the step's effective action for a condition whose data is absent, so execute need
		// not look it up each time.
		r_absentAction = merSet.getEffectiveAsInt(AER_Scenario.CONDITION_ABSENT);
		r_botAction = merSet.getEffectiveAsInt(AER_Scenario.CONDITION_ABSENT) ;
		r_needCatch = (r_absentAction != AER_Action.THROW_EXCEPTION) || (r_botAction != AER_Action.THROW_EXCEPTION);

		// Requires a condition to be set; a null one fails here with a NullPointerException.
		_condition.pushdownAER();
	}

	/**
	 * True if this object, its condition or anything under the condition is in error; also needs a
	 * non-null condition.
	 */
	public boolean isThisOrSpecificChildInError() {
		return isInError() || _condition.isInError() || _condition.isChildInError();
	}

	/**
	 * After this the cached actions read as 0, so buildRunTime must run again before the next
	 * execution.
	 */
	protected void unbuildRunTime() {
		r_absentAction = 0;
		r_botAction = 0;
		r_needCatch = false;
	}

	@Override
	public Truncatable getTruncatable() {
		// Uses the condition's truncation setting; a null condition fails here.
		return _condition.getTruncatable();
	}

	class MyExecutableAction implements ActionStep.ExecutableAction {
		/**
		 * A DataStateException for any scenario other than CONDITION_ABSENT is rethrown unchanged.
		 * For an absent condition the cached action gives false or true, and any other action
		 * rethrows. A SkipAction ends the step with no result set.
		 */
		public void execute(ActionRuntime runtime) throws ActionException, RepeatException, ActionRuntime.BreakpointBreak, SkipAction {
			if (runtime.isDetailedTraceEnabled()) runtime.trace(getContainingObject().getReportingKey());
			boolean result;
			try {
				result = _condition.rEvaluate(runtime);
			} catch(DataStateException e) {
				if (e.getAerScenarioAsInt() != AER_Scenario.CONDITION_ABSENT) throw e;
				// the configured action decides whether missing data counts as false, true or an error
				if (r_absentAction == AER_Action.EVALUATE_AS_FALSE) {
					result = false;
				} else if (r_absentAction == AER_Action.EVALUATE_AS_TRUE) {
					result = true;
				} else {
					throw e;
				}
			} catch(SkipAction skippy) {
				return;
			}
			// The result is set for both outcomes, so this step always produces a value when it
			// gets here.
			runtime.setResult(result);
		}
	}

	// CoreAER support code

	@Override
	public int[] getApplicableAERScenarios() {
		// Returns the shared static array, so a caller that writes to it changes it for every
		// instance.
		return APPLICABLE_AER_SCENARIOS;
	}

	@Override
	public ActionExceptionSet getSpecificBaseAERSet() {
		// Null means there is no base exception-handling set specific to this step.
		return null;
	}

	@Override
	public boolean specificAERSetIsImmutable() {
		return false;
	}

	//endregion

	@Override
	public boolean endsWithReturn() {
		// Constant true: this step always counts as ending with a return.
		return true;
	}

	@Override
	public boolean shouldExecuteIfBreakpoint() {
		// Constant false: this step is not run when a breakpoint is hit on it.
		return false;
	}

	@Override
	public List<SearchableString> getSearchableStrings() {
		// Search text comes only from the condition, which must be set.
		return _condition.getSearchableStrings();
	}

}
