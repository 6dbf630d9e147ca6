/*
 * Models one action step whose behaviour comes from one of fifteen alternative child objects, each
 * held in its own field with a getter and a setter. On a fully built step, a setter that fills an
 * empty slot first finishes and clears whichever other alternative was current, then notifies
 * listeners with either a change or a choice-replaced event. getCurrentChoice and
 * getXmlConfigNameOfCurrentChoice scan the slots in one fixed order, and most other methods
 * delegate to whatever they return. A design-time build runs in two passes around the children:
 * the first caches the action-exception set and an ancestor-enabled flag, and the second caches a
 * type string and a renderer key that the truncatable and search-string methods read. Static
 * helpers walk the containing-object chain to find enclosing steps, bound variables and clashing
 * repeat-counter or output-position names.
 */
package com.zenvavio.transformer.dad;

import com.zenvavio.interfaces.Finishable;
import com.zenvavio.transformer.configfiles.ConfigDecodable;
import com.zenvavio.transformer.configfiles.ConfigDecodableDecoder;
import com.zenvavio.transformer.configfiles.ConfigFileStructureException;
import com.zenvavio.transformer.configfiles.ConfigObject;
import com.zenvavio.transformer.configfiles.ConfigUpdater;
import com.zenvavio.transformer.configfiles.DescriptorsContainer;
import com.zenvavio.transformer.configfiles.OrderedXMLFieldDescriptors;
import com.zenvavio.transformer.configfiles.SmartReference;
import com.zenvavio.transformer.configfiles.UserSelectableConfigObject;
import com.zenvavio.transformer.configfiles.XMLFieldDescriptor;
import com.zenvavio.transformer.dad.simpletypes.Description;
import com.zenvavio.transformer.dad.simpletypes.Name;
import com.zenvavio.transformer.dad.stubs.DadNodeStub;
import com.zenvavio.transformer.mom.ActionException;
import com.zenvavio.transformer.mom.RepeatException;
import com.zenvavio.transformer.mom.SkipAction;
import com.zenvavio.transformer.util.LazyList;
import com.zenvavio.truncation.Truncatable;
import com.zenvavio.truncation.TruncatableCollection;
import com.zenvavio.truncation.TruncatableLiteralString;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * The fifteen private choice fields below stay mutually exclusive once construction ends, because
 * every setter clears the other slots when it fills an empty one. Description and the disabled
 * flag are read through inherited accessors.
 */
public class ActionStep extends ActionStepBase implements HasDescription,
		HasActionExceptions, UserSelectableConfigObject,
		SearchableStringProvider {

	/**
	 * Function-call alternative. It is non-null only while it is the current choice, or while
	 * construction is still filling slots.
	 */
	private FunctionCall _functionCall;

	public FunctionCall getFunctionCall() {
		return _functionCall;
	}

	/**
	 * When a non-null value arrives for an empty slot on a fully built step, the previously
	 * current alternative is finished and every slot is cleared, so only this one remains.
	 * Example: a step holding an IfAction receives setFunctionCall(fc). oldFieldName becomes
	 * "IfAction", the IfAction is finished, and listeners get a replaced event from IfAction to
	 * FunctionCall instead of a change event.
	 */
	public void setFunctionCall(FunctionCall aValue, ConfigUpdater originator) {
		FunctionCall existing = getFunctionCall();
		String oldFieldName = "FunctionCall";
		Object existingChoice = null;
		// Skipped while isUnderConstruction() is true, so decoding never finishes or clears
		// siblings. Also skipped when this slot already holds a value, because replacing within
		// the same slot has no other alternative to clear.
		if (aValue != null && existing==null  && !isUnderConstruction()) {
			existingChoice = getCurrentChoice();
			if (existingChoice != null) {
				oldFieldName = getXmlConfigNameOfCurrentChoice();
				if (existingChoice instanceof Finishable) {
					((Finishable)existingChoice).finished();
				}
				clearAllChoices();
			}
		}

		// The outgoing value of this same slot is finished before its reference is dropped. When
		// the slot was empty, nothing is finished here.
		if (existing != null) {
			existing.finished();
		}
		_functionCall = aValue;
		if (aValue != null) {
			// Registers this step as the new child's container under the XML field name, then lets
			// setChildState pass this step's state on. Setting null skips both calls.
			aValue.setContainingObject(this, "FunctionCall");
			setChildState(aValue);
		}

		// Only a switch away from a different alternative produces a replaced event. Setting,
		// clearing or swapping within this slot reports a plain change with index -1, carrying the
		// old and new values.
		if ("FunctionCall".equals(oldFieldName)) {
			fireChangedNotification("FunctionCall",
					-1, existing, aValue, originator );
		}
		else {
			fireChoiceReplacedNotification(oldFieldName,
				"FunctionCall", existingChoice, aValue, originator
			);
		}
	}


	private IfAction _ifAction;

	public IfAction getIfAction() {
		return _ifAction;
	}

	/**
	 * Same exclusive-choice pattern as setFunctionCall, for the if alternative. Example:
	 * setIfAction(null) on a step holding an IfAction finishes it, leaves the step with no choice,
	 * and fires a change event from the old IfAction to null.
	 */
	public void setIfAction(IfAction aValue, ConfigUpdater originator) {
		IfAction existing = getIfAction();
		String oldFieldName = "IfAction";
		Object existingChoice = null;
		// The other slots are cleared only when the step is fully built and this slot starts
		// empty.
		if (aValue != null && existing==null  && !isUnderConstruction()) {
			existingChoice = getCurrentChoice();
			if (existingChoice != null) {
				oldFieldName = getXmlConfigNameOfCurrentChoice();
				if (existingChoice instanceof Finishable) {
					((Finishable)existingChoice).finished();
				}
				clearAllChoices();
			}
		}

		if (existing != null) {
			existing.finished();
		}
		_ifAction = aValue;
		if (aValue != null) {
			aValue.setContainingObject(this, "IfAction");
			setChildState(aValue);
		}

		if ("IfAction".equals(oldFieldName)) {
			fireChangedNotification("IfAction",
					-1, existing, aValue, originator );
		}
		else {
			fireChoiceReplacedNotification(oldFieldName,
				"IfAction", existingChoice, aValue, originator
			);
		}
	}


	private ForEach _forEach;

	public ForEach getForEach() {
		return _forEach;
	}

	/**
	 * Same exclusive-choice pattern for the ForEach alternative. Replacing one ForEach with
	 * another finishes the old one and reports a change rather than a replacement.
	 */
	public void setForEach(ForEach aValue, ConfigUpdater originator) {
		ForEach existing = getForEach();
		String oldFieldName = "ForEach";
		Object existingChoice = null;
		if (aValue != null && existing==null  && !isUnderConstruction()) {
			existingChoice = getCurrentChoice();
			if (existingChoice != null) {
				oldFieldName = getXmlConfigNameOfCurrentChoice();
				if (existingChoice instanceof Finishable) {
					((Finishable)existingChoice).finished();
				}
				clearAllChoices();
			}
		}

		if (existing != null) {
			existing.finished();
		}
		_forEach = aValue;
		if (aValue != null) {
			aValue.setContainingObject(this, "ForEach");
			setChildState(aValue);
		}

		if ("ForEach".equals(oldFieldName)) {
			fireChangedNotification("ForEach",
					-1, existing, aValue, originator );
		}
		else {
			fireChoiceReplacedNotification(oldFieldName,
				"ForEach", existingChoice, aValue, originator
			);
		}
	}


	private RepeatAction _repeatAction;

	public RepeatAction getRepeatAction() {
		return _repeatAction;
	}

	/**
	 * Same exclusive-choice pattern for the repeat alternative. The previous choice is finished
	 * before clearAllChoices runs, so its finish call still sees this step's original state.
	 */
	public void setRepeatAction(RepeatAction aValue, ConfigUpdater originator) {
		RepeatAction existing = getRepeatAction();
		String oldFieldName = "RepeatAction";
		Object existingChoice = null;
		if (aValue != null && existing==null  && !isUnderConstruction()) {
			existingChoice = getCurrentChoice();
			if (existingChoice != null) {
				oldFieldName = getXmlConfigNameOfCurrentChoice();
				if (existingChoice instanceof Finishable) {
					((Finishable)existingChoice).finished();
				}
				clearAllChoices();
			}
		}

		if (existing != null) {
			existing.finished();
		}
		_repeatAction = aValue;
		if (aValue != null) {
			aValue.setContainingObject(this, "RepeatAction");
			setChildState(aValue);
		}

		if ("RepeatAction".equals(oldFieldName)) {
			fireChangedNotification("RepeatAction",
					-1, existing, aValue, originator );
		}
		else {
			fireChoiceReplacedNotification(oldFieldName,
				"RepeatAction", existingChoice, aValue, originator
			);
		}
	}


	private NewOutputRepetition _newOutputRepetition;

	public NewOutputRepetition getNewOutputRepetition() {
		return _newOutputRepetition;
	}

	/**
	 * Same exclusive-choice pattern for the new-output-repetition alternative. This slot is also
	 * consulted by the scope helpers further down, which read its output scope and bound-variables
	 * node.
	 */
	public void setNewOutputRepetition(NewOutputRepetition aValue, ConfigUpdater originator) {
		NewOutputRepetition existing = getNewOutputRepetition();
		String oldFieldName = "NewOutputRepetition";
		Object existingChoice = null;
		if (aValue != null && existing==null  && !isUnderConstruction()) {
			existingChoice = getCurrentChoice();
			if (existingChoice != null) {
				oldFieldName = getXmlConfigNameOfCurrentChoice();
				if (existingChoice instanceof Finishable) {
					((Finishable)existingChoice).finished();
				}
				clearAllChoices();
			}
		}

		if (existing != null) {
			existing.finished();
		}
		_newOutputRepetition = aValue;
		if (aValue != null) {
			aValue.setContainingObject(this, "NewOutputRepetition");
			setChildState(aValue);
		}

		if ("NewOutputRepetition".equals(oldFieldName)) {
			fireChangedNotification("NewOutputRepetition",
					-1, existing, aValue, originator );
		}
		else {
			fireChoiceReplacedNotification(oldFieldName,
				"NewOutputRepetition", existingChoice, aValue, originator
			);
		}
	}


	private ActionComment _actionComment;

	public ActionComment getActionComment() {
		return _actionComment;
	}

	/**
	 * Same exclusive-choice pattern for the comment alternative. A step holding this choice
	 * contributes no description search entry, because the comment's own entries cover it.
	 */
	public void setActionComment(ActionComment aValue, ConfigUpdater originator) {
		ActionComment existing = getActionComment();
		String oldFieldName = "ActionComment";
		Object existingChoice = null;
		if (aValue != null && existing==null  && !isUnderConstruction()) {
			existingChoice = getCurrentChoice();
			if (existingChoice != null) {
				oldFieldName = getXmlConfigNameOfCurrentChoice();
				if (existingChoice instanceof Finishable) {
					((Finishable)existingChoice).finished();
				}
				clearAllChoices();
			}
		}

		if (existing != null) {
			existing.finished();
		}
		_actionComment = aValue;
		if (aValue != null) {
			aValue.setContainingObject(this, "ActionComment");
			setChildState(aValue);
		}

		if ("ActionComment".equals(oldFieldName)) {
			fireChangedNotification("ActionComment",
					-1, existing, aValue, originator );
		}
		else {
			fireChoiceReplacedNotification(oldFieldName,
				"ActionComment", existingChoice, aValue, originator
			);
		}
	}


	private ExceptionAction _exceptionAction;

	public ExceptionAction getExceptionAction() {
		return _exceptionAction;
	}

	/**
	 * Same exclusive-choice pattern for the exception alternative.
	 */
	public void setExceptionAction(ExceptionAction aValue, ConfigUpdater originator) {
		ExceptionAction existing = getExceptionAction();
		String oldFieldName = "ExceptionAction";
		Object existingChoice = null;
		if (aValue != null && existing==null  && !isUnderConstruction()) {
			existingChoice = getCurrentChoice();
			if (existingChoice != null) {
				oldFieldName = getXmlConfigNameOfCurrentChoice();
				if (existingChoice instanceof Finishable) {
					((Finishable)existingChoice).finished();
				}
				clearAllChoices();
			}
		}

		if (existing != null) {
			existing.finished();
		}
		_exceptionAction = aValue;
		if (aValue != null) {
			aValue.setContainingObject(this, "ExceptionAction");
			setChildState(aValue);
		}

		if ("ExceptionAction".equals(oldFieldName)) {
			fireChangedNotification("ExceptionAction",
					-1, existing, aValue, originator );
		}
		else {
			fireChoiceReplacedNotification(oldFieldName,
				"ExceptionAction", existingChoice, aValue, originator
			);
		}
	}


	private PassAction _passAction;

	public PassAction getPassAction() {
		return _passAction;
	}

	/**
	 * Same exclusive-choice pattern for the pass alternative.
	 */
	public void setPassAction(PassAction aValue, ConfigUpdater originator) {
		PassAction existing = getPassAction();
		String oldFieldName = "PassAction";
		Object existingChoice = null;
		if (aValue != null && existing==null  && !isUnderConstruction()) {
			existingChoice = getCurrentChoice();
			if (existingChoice != null) {
				oldFieldName = getXmlConfigNameOfCurrentChoice();
				if (existingChoice instanceof Finishable) {
					((Finishable)existingChoice).finished();
				}
				clearAllChoices();
			}
		}

		if (existing != null) {
			existing.finished();
		}
		_passAction = aValue;
		if (aValue != null) {
			aValue.setContainingObject(this, "PassAction");
			setChildState(aValue);
		}

		if ("PassAction".equals(oldFieldName)) {
			fireChangedNotification("PassAction",
					-1, existing, aValue, originator );
		}
		else {
			fireChoiceReplacedNotification(oldFieldName,
				"PassAction", existingChoice, aValue, originator
			);
		}
	}


	private FailAction _failAction;

	public FailAction getFailAction() {
		return _failAction;
	}

	/**
	 * Same exclusive-choice pattern for the fail alternative.
	 */
	public void setFailAction(FailAction aValue, ConfigUpdater originator) {
		FailAction existing = getFailAction();
		String oldFieldName = "FailAction";
		Object existingChoice = null;
		if (aValue != null && existing==null  && !isUnderConstruction()) {
			existingChoice = getCurrentChoice();
			if (existingChoice != null) {
				oldFieldName = getXmlConfigNameOfCurrentChoice();
				if (existingChoice instanceof Finishable) {
					((Finishable)existingChoice).finished();
				}
				clearAllChoices();
			}
		}

		if (existing != null) {
			existing.finished();
		}
		_failAction = aValue;
		if (aValue != null) {
			aValue.setContainingObject(this, "FailAction");
			setChildState(aValue);
		}

		if ("FailAction".equals(oldFieldName)) {
			fireChangedNotification("FailAction",
					-1, existing, aValue, originator );
		}
		else {
			fireChoiceReplacedNotification(oldFieldName,
				"FailAction", existingChoice, aValue, originator
			);
		}
	}


	private ConditionalValidationAction _conditionalValidationAction;

	public ConditionalValidationAction getConditionalValidationAction() {
		return _conditionalValidationAction;
	}

	/**
	 * Same exclusive-choice pattern for the conditional-validation alternative. Its MustBeTrue
	 * flag later decides which type string the design-time build reports.
	 */
	public void setConditionalValidationAction(ConditionalValidationAction aValue, ConfigUpdater originator) {
		ConditionalValidationAction existing = getConditionalValidationAction();
		String oldFieldName = "ConditionalValidationAction";
		Object existingChoice = null;
		if (aValue != null && existing==null  && !isUnderConstruction()) {
			existingChoice = getCurrentChoice();
			if (existingChoice != null) {
				oldFieldName = getXmlConfigNameOfCurrentChoice();
				if (existingChoice instanceof Finishable) {
					((Finishable)existingChoice).finished();
				}
				clearAllChoices();
			}
		}

		if (existing != null) {
			existing.finished();
		}
		_conditionalValidationAction = aValue;
		if (aValue != null) {
			aValue.setContainingObject(this, "ConditionalValidationAction");
			setChildState(aValue);
		}

		if ("ConditionalValidationAction".equals(oldFieldName)) {
			fireChangedNotification("ConditionalValidationAction",
					-1, existing, aValue, originator );
		}
		else {
			fireChoiceReplacedNotification(oldFieldName,
				"ConditionalValidationAction", existingChoice, aValue, originator
			);
		}
	}


	private ReturnBooleanAction _returnBooleanAction;

	public ReturnBooleanAction getReturnBooleanAction() {
		return _returnBooleanAction;
	}

	/**
	 * Same exclusive-choice pattern for the boolean-return alternative, which the design-time
	 * build reports under RETURN_ACTION.
	 */
	public void setReturnBooleanAction(ReturnBooleanAction aValue, ConfigUpdater originator) {
		ReturnBooleanAction existing = getReturnBooleanAction();
		String oldFieldName = "ReturnBooleanAction";
		Object existingChoice = null;
		if (aValue != null && existing==null  && !isUnderConstruction()) {
			existingChoice = getCurrentChoice();
			if (existingChoice != null) {
				oldFieldName = getXmlConfigNameOfCurrentChoice();
				if (existingChoice instanceof Finishable) {
					((Finishable)existingChoice).finished();
				}
				clearAllChoices();
			}
		}

		if (existing != null) {
			existing.finished();
		}
		_returnBooleanAction = aValue;
		if (aValue != null) {
			aValue.setContainingObject(this, "ReturnBooleanAction");
			setChildState(aValue);
		}

		if ("ReturnBooleanAction".equals(oldFieldName)) {
			fireChangedNotification("ReturnBooleanAction",
					-1, existing, aValue, originator );
		}
		else {
			fireChoiceReplacedNotification(oldFieldName,
				"ReturnBooleanAction", existingChoice, aValue, originator
			);
		}
	}


	private GroupAction _groupAction;

	public GroupAction getGroupAction() {
		return _groupAction;
	}

	/**
	 * Same exclusive-choice pattern for the group alternative. Like the comment alternative, it
	 * suppresses the description search entry.
	 */
	public void setGroupAction(GroupAction aValue, ConfigUpdater originator) {
		GroupAction existing = getGroupAction();
		String oldFieldName = "GroupAction";
		Object existingChoice = null;
		if (aValue != null && existing==null  && !isUnderConstruction()) {
			existingChoice = getCurrentChoice();
			if (existingChoice != null) {
				oldFieldName = getXmlConfigNameOfCurrentChoice();
				if (existingChoice instanceof Finishable) {
					((Finishable)existingChoice).finished();
				}
				clearAllChoices();
			}
		}

		if (existing != null) {
			existing.finished();
		}
		_groupAction = aValue;
		if (aValue != null) {
			aValue.setContainingObject(this, "GroupAction");
			setChildState(aValue);
		}

		if ("GroupAction".equals(oldFieldName)) {
			fireChangedNotification("GroupAction",
					-1, existing, aValue, originator );
		}
		else {
			fireChoiceReplacedNotification(oldFieldName,
				"GroupAction", existingChoice, aValue, originator
			);
		}
	}


	private Break _break;

	public Break getBreak() {
		return _break;
	}

	/**
	 * Same exclusive-choice pattern for the Break alternative. Example: setBreak(b) on a step
	 * holding a Continue finishes the Continue and fires a replaced event from Continue to Break.
	 */
	public void setBreak(Break aValue, ConfigUpdater originator) {
		Break existing = getBreak();
		String oldFieldName = "Break";
		Object existingChoice = null;
		if (aValue != null && existing==null  && !isUnderConstruction()) {
			existingChoice = getCurrentChoice();
			if (existingChoice != null) {
				oldFieldName = getXmlConfigNameOfCurrentChoice();
				if (existingChoice instanceof Finishable) {
					((Finishable)existingChoice).finished();
				}
				clearAllChoices();
			}
		}

		if (existing != null) {
			existing.finished();
		}
		_break = aValue;
		if (aValue != null) {
			aValue.setContainingObject(this, "Break");
			setChildState(aValue);
		}

		if ("Break".equals(oldFieldName)) {
			fireChangedNotification("Break",
					-1, existing, aValue, originator );
		}
		else {
			fireChoiceReplacedNotification(oldFieldName,
				"Break", existingChoice, aValue, originator
			);
		}
	}


	private Continue _continue;

	public Continue getContinue() {
		return _continue;
	}

	/**
	 * Same exclusive-choice pattern for the Continue alternative.
	 */
	public void setContinue(Continue aValue, ConfigUpdater originator) {
		Continue existing = getContinue();
		String oldFieldName = "Continue";
		Object existingChoice = null;
		if (aValue != null && existing==null  && !isUnderConstruction()) {
			existingChoice = getCurrentChoice();
			if (existingChoice != null) {
				oldFieldName = getXmlConfigNameOfCurrentChoice();
				if (existingChoice instanceof Finishable) {
					((Finishable)existingChoice).finished();
				}
				clearAllChoices();
			}
		}

		if (existing != null) {
			existing.finished();
		}
		_continue = aValue;
		if (aValue != null) {
			aValue.setContainingObject(this, "Continue");
			setChildState(aValue);
		}

		if ("Continue".equals(oldFieldName)) {
			fireChangedNotification("Continue",
					-1, existing, aValue, originator );
		}
		else {
			fireChoiceReplacedNotification(oldFieldName,
				"Continue", existingChoice, aValue, originator
			);
		}
	}


	private ReturnIfFalseAction _returnIfFalseAction;

	public ReturnIfFalseAction getReturnIfFalseAction() {
		return _returnIfFalseAction;
	}

	/**
	 * Same exclusive-choice pattern for the return-if-false alternative, which is the last slot in
	 * the scan order.
	 */
	public void setReturnIfFalseAction(ReturnIfFalseAction aValue, ConfigUpdater originator) {
		ReturnIfFalseAction existing = getReturnIfFalseAction();
		String oldFieldName = "ReturnIfFalseAction";
		Object existingChoice = null;
		if (aValue != null && existing==null  && !isUnderConstruction()) {
			existingChoice = getCurrentChoice();
			if (existingChoice != null) {
				oldFieldName = getXmlConfigNameOfCurrentChoice();
				if (existingChoice instanceof Finishable) {
					((Finishable)existingChoice).finished();
				}
				clearAllChoices();
			}
		}

		if (existing != null) {
			existing.finished();
		}
		_returnIfFalseAction = aValue;
		if (aValue != null) {
			aValue.setContainingObject(this, "ReturnIfFalseAction");
			setChildState(aValue);
		}

		if ("ReturnIfFalseAction".equals(oldFieldName)) {
			fireChangedNotification("ReturnIfFalseAction",
					-1, existing, aValue, originator );
		}
		else {
			fireChoiceReplacedNotification(oldFieldName,
				"ReturnIfFalseAction", existingChoice, aValue, originator
			);
		}
	}



	/**
	 * Returns the first non-null slot in a fixed priority order, or null when no alternative is
	 * chosen. If decoding left several slots set, the earliest in this list wins; for example,
	 * FunctionCall beats IfAction.
	 */
	public Object getCurrentChoice() {
		if (getFunctionCall() != null) { return getFunctionCall(); };
		if (getIfAction() != null) { return getIfAction(); };
		if (getForEach() != null) { return getForEach(); };
		if (getRepeatAction() != null) { return getRepeatAction(); };
		if (getNewOutputRepetition() != null) { return getNewOutputRepetition(); };
		if (getActionComment() != null) { return getActionComment(); };
		if (getExceptionAction() != null) { return getExceptionAction(); };
		if (getPassAction() != null) { return getPassAction(); };
		if (getFailAction() != null) { return getFailAction(); };
		if (getConditionalValidationAction() != null) { return getConditionalValidationAction(); };
		if (getReturnBooleanAction() != null) { return getReturnBooleanAction(); };
		if (getGroupAction() != null) { return getGroupAction(); };
		if (getBreak() != null) { return getBreak(); };
		if (getContinue() != null) { return getContinue(); };
		if (getReturnIfFalseAction() != null) { return getReturnIfFalseAction(); };
		return null;
	}

	/**
	 * Keeps the same order as getCurrentChoice so the returned name matches the returned object.
	 * The setters rely on that pairing when they build the old field name for a replaced event.
	 */
	public String getXmlConfigNameOfCurrentChoice() {
		if (getFunctionCall() != null) { return "FunctionCall"; }
		if (getIfAction() != null) { return "IfAction"; }
		if (getForEach() != null) { return "ForEach"; }
		if (getRepeatAction() != null) { return "RepeatAction"; }
		if (getNewOutputRepetition() != null) { return "NewOutputRepetition"; }
		if (getActionComment() != null) { return "ActionComment"; }
		if (getExceptionAction() != null) { return "ExceptionAction"; }
		if (getPassAction() != null) { return "PassAction"; }
		if (getFailAction() != null) { return "FailAction"; }
		if (getConditionalValidationAction() != null) { return "ConditionalValidationAction"; }
		if (getReturnBooleanAction() != null) { return "ReturnBooleanAction"; }
		if (getGroupAction() != null) { return "GroupAction"; }
		if (getBreak() != null) { return "Break"; }
		if (getContinue() != null) { return "Continue"; }
		if (getReturnIfFalseAction() != null) { return "ReturnIfFalseAction"; }
		return null;
	}

	/**
	 * Nulls every slot without finishing anything or firing events. The setters finish the
	 * previous choice themselves before calling this.
	 */
	private void clearAllChoices() {
		_functionCall = null;
		_ifAction = null;
		_forEach = null;
		_repeatAction = null;
		_newOutputRepetition = null;
		_actionComment = null;
		_exceptionAction = null;
		_passAction = null;
		_failAction = null;
		_conditionalValidationAction = null;
		_returnBooleanAction = null;
		_groupAction = null;
		_break = null;
		_continue = null;
		_returnIfFalseAction = null;
	}

	@Override
	public void init() {
		// The superclass resets first, then every choice slot is emptied, leaving the step with no
		// current choice.
		super.init();
		_functionCall = null;
		_ifAction = null;
		_forEach = null;
		_repeatAction = null;
		_newOutputRepetition = null;
		_actionComment = null;
		_exceptionAction = null;
		_passAction = null;
		_failAction = null;
		_conditionalValidationAction = null;
		_returnBooleanAction = null;
		_groupAction = null;
		_break = null;
		_continue = null;
		_returnIfFalseAction = null;
	}

	@Override
	protected void endConstructionImpl(ConfigDecodableDecoder decoder,ConfigDecodable parent)throws ConfigFileStructureException {
		// After the base class has ended construction of its own fields, this class's local
		// descriptors and their offset are passed to the shared ConfigObject.endConstruction
		// routine.
		super.endConstructionImpl(decoder, parent);
		ConfigObject.endConstruction(
				ActionStepDescriptorsHolder.DESCRIPTORS_CONTAINER.getLocalDescriptors(),
				ActionStepDescriptorsHolder.DESCRIPTORS_CONTAINER.getLocalDescriptorsOffset(),
				true, this);
	}

	/**
	 * Holder class: DESCRIPTORS_CONTAINER is created when the holder is first used. It combines
	 * the ActionStepBase descriptors with the fifteen choice descriptors built by
	 * makeActionStepDescriptors.
	 */
	private static class ActionStepDescriptorsHolder {
		private static final DescriptorsContainer DESCRIPTORS_CONTAINER = new DescriptorsContainer(ActionStep.class,
				ActionStepBase.getActionStepBaseDescriptors(), makeActionStepDescriptors(), null);
	}

	/**
	 * Run-time contract for a step. Failure, repetition, a breakpoint break or a skip are
	 * signalled through the declared exceptions rather than through a return value.
	 */
	interface ExecutableAction {
		// Executable actions do their job when presented with a reference to the ActionRuntime of the current scope.
		void execute(ActionRuntime ar) throws ActionException, RepeatException, ActionRuntime.BreakpointBreak, SkipAction;
	}

	/**
	 * The list order sets this class's descriptor order. Each entry pairs a field name with its
	 * tmd-prefixed element name, using the ELEMENT_REP kind and trailing arguments 1, 1.
	 */
	private static Collection<XMLFieldDescriptor> makeActionStepDescriptors() {
		List<XMLFieldDescriptor> l = new ArrayList<XMLFieldDescriptor>();
		l.add(new XMLFieldDescriptor("FunctionCall", "tmd:FunctionCall", XMLFieldDescriptor.ELEMENT_REP, 1, 1));
		l.add(new XMLFieldDescriptor("IfAction", "tmd:IfAction", XMLFieldDescriptor.ELEMENT_REP, 1, 1));
		l.add(new XMLFieldDescriptor("ForEach", "tmd:ForEach", XMLFieldDescriptor.ELEMENT_REP, 1, 1));
		l.add(new XMLFieldDescriptor("RepeatAction", "tmd:RepeatAction", XMLFieldDescriptor.ELEMENT_REP, 1, 1));
		l.add(new XMLFieldDescriptor("NewOutputRepetition", "tmd:NewOutputRepetition", XMLFieldDescriptor.ELEMENT_REP, 1, 1));
		l.add(new XMLFieldDescriptor("ActionComment", "tmd:ActionComment", XMLFieldDescriptor.ELEMENT_REP, 1, 1));
		l.add(new XMLFieldDescriptor("ExceptionAction", "tmd:ExceptionAction", XMLFieldDescriptor.ELEMENT_REP, 1, 1));
		l.add(new XMLFieldDescriptor("PassAction", "tmd:PassAction", XMLFieldDescriptor.ELEMENT_REP, 1, 1));
		l.add(new XMLFieldDescriptor("FailAction", "tmd:FailAction", XMLFieldDescriptor.ELEMENT_REP, 1, 1));
		l.add(new XMLFieldDescriptor("ConditionalValidationAction", "tmd:ConditionalValidationAction", XMLFieldDescriptor.ELEMENT_REP, 1, 1));
		l.add(new XMLFieldDescriptor("ReturnBooleanAction", "tmd:ReturnBooleanAction", XMLFieldDescriptor.ELEMENT_REP, 1, 1));
		l.add(new XMLFieldDescriptor("GroupAction", "tmd:GroupAction", XMLFieldDescriptor.ELEMENT_REP, 1, 1));
		l.add(new XMLFieldDescriptor("Break", "tmd:Break", XMLFieldDescriptor.ELEMENT_REP, 1, 1));
		l.add(new XMLFieldDescriptor("Continue", "tmd:Continue", XMLFieldDescriptor.ELEMENT_REP, 1, 1));
		l.add(new XMLFieldDescriptor("ReturnIfFalseAction", "tmd:ReturnIfFalseAction", XMLFieldDescriptor.ELEMENT_REP, 1, 1));
		return l;
	}

	/**
	 * Returns the full ordered descriptors from the shared holder. The instance override below
	 * returns the same object, so every ActionStep shares one descriptor set.
	 */
	protected static OrderedXMLFieldDescriptors getActionStepDescriptors() {
		return ActionStepDescriptorsHolder.DESCRIPTORS_CONTAINER.getDescriptors();
	}
	@Override
	protected OrderedXMLFieldDescriptors getDescriptors() {
		return getActionStepDescriptors();
	}

	@Override
	protected ConfigObject[] getFieldValuesOfTypeNested() {
		// Starts from the superclass's nested objects, then appends each non-null choice slot in
		// declaration order. The LazyList handle is reassigned after every add.
		Object list = super.getFieldValuesOfTypeNested();
		if (_functionCall != null) {
			list = LazyList.add(list, _functionCall);
		}
		if (_ifAction != null) {
			list = LazyList.add(list, _ifAction);
		}
		if (_forEach != null) {
			list = LazyList.add(list, _forEach);
		}
		if (_repeatAction != null) {
			list = LazyList.add(list, _repeatAction);
		}
		if (_newOutputRepetition != null) {
			list = LazyList.add(list, _newOutputRepetition);
		}
		if (_actionComment != null) {
			list = LazyList.add(list, _actionComment);
		}
		if (_exceptionAction != null) {
			list = LazyList.add(list, _exceptionAction);
		}
		if (_passAction != null) {
			list = LazyList.add(list, _passAction);
		}
		if (_failAction != null) {
			list = LazyList.add(list, _failAction);
		}
		if (_conditionalValidationAction != null) {
			list = LazyList.add(list, _conditionalValidationAction);
		}
		if (_returnBooleanAction != null) {
			list = LazyList.add(list, _returnBooleanAction);
		}
		if (_groupAction != null) {
			list = LazyList.add(list, _groupAction);
		}
		if (_break != null) {
			list = LazyList.add(list, _break);
		}
		if (_continue != null) {
			list = LazyList.add(list, _continue);
		}
		if (_returnIfFalseAction != null) {
			list = LazyList.add(list, _returnIfFalseAction);
		}
		int size = LazyList.size(list);
		// An empty result returns the shared EMPTY_NESTEDOBJ_ARRAY instead of allocating a
		// zero-length array.
		if (size == 0) {
			return EMPTY_NESTEDOBJ_ARRAY;
		}

		// A handle that is already a ConfigObject array is returned as is. Otherwise its elements
		// are copied into a new array of the computed size. Example: the superclass yields nothing
		// and only _ifAction is set, giving size 1 and a one-element array holding the IfAction.
		if (list instanceof ConfigObject[]) {
			return (ConfigObject[]) list;
		}
		ConfigObject[] a = new ConfigObject[size];
		for (int i = 0; i < size; i++) {
			a[i] = (ConfigObject) LazyList.get(list, i);
		}
		return a;
	}

	@Override
	protected boolean isTopOfValidationHierarchy() {
		// Always true, so the base class treats each step as the top of its validation hierarchy.
		return true;
	}

    /**
     * Cached design-time flag. It becomes false when buildDesignTime2PreChildren finds a disabled
     * enclosing ActionStep, and unbuildDesignTime resets it to true.
     */
    private boolean d_isAncestorEnabled = true;



	/**
	 * Type strings stored in d_actionTypeString by buildDesignTime2PostChildren. Several differ
	 * from the XML choice names: ForEach reports QueryAction, the boolean return reports
	 * ReturnAction, and the comment reports Comment.
	 */
	public static final String IF_ACTION = "IfAction";
	public static final String RETURN_ACTION = "ReturnAction";
	public static final String REPEAT_ACTION = "RepeatAction";
	public static final String RETURN_IF_FALSE = "ReturnIfFalse";
	public static final String FUNCTION_CALL = "FunctionCall";
	public static final String COMMENT = "Comment";
	public static final String APPEND_RESULT = "AppendResult";
	public static final String EXCEPTION = "Exception";
	public static final String SQL_QUERY_ACTION = "QueryAction";
	public static final String GROUP_ACTION = "GroupAction";
	public static final String NEW_OUTPUT_REPETITION = "NewOutputRepetition";
	public static final String BREAK = "Break";
	public static final String CONTINUE = "Continue";
	public static final String PASS_ACTION = "PassAction";
	public static final String FAIL_ACTION = "FailAction";
	public static final String MUST_BE_TRUE = "MustBeTrue";
	public static final String MUST_BE_FALSE = "MustBeFalse";

	/* The following field is not part of the XML serialized values. */
	ExecutableAction r_executableAction;

	/**
	 * Action-exception set filled by makeActionExceptionSet during the pre-children pass and
	 * cleared by unbuildDesignTime. getActionExceptionSet returns null before a build.
	 */
	ActionExceptionSet d_AERSet;

    /**
     * If the current choice says its set is immutable, that set is used directly. Otherwise the
     * choice's base set, or failing that the root NamedActionSet's set, is passed with this step
     * to ActionExceptionSet.getActionExceptionSet. The casts throw ClassCastException if the
     * choice is not an ActionStepSpecialization or the root is not a NamedActionSet.
     */
    void makeActionExceptionSet(){
    	ActionExceptionSet baseSet = null;
    	//if the containing choice is immutable, don't bother looking for an OA set
    	ActionStepSpecialization ass = (ActionStepSpecialization)getCurrentChoice();
    	if (ass!=null){
        	if (ass.specificAERSetIsImmutable()){
           		d_AERSet = ass.getSpecificBaseAERSet();
            	return;
        	}
        	baseSet = ass.getSpecificBaseAERSet();
    	}
    	//if there is no containing immutable set, get the baseSet from the root if necessary
    	if (baseSet == null){
    		// Reached both when there is no current choice and when the choice supplied a null
    		// base set.
    		baseSet = ((NamedActionSet)getRootObject()).getActionExceptionSet();
    	}
    	d_AERSet = ActionExceptionSet.getActionExceptionSet(this, baseSet);
    }
    @Override
	public boolean isThisOrSpecificChildInError(){
        // True when this step is in error, or when its current choice is a ConfigObject that
        // reports itself or a specific child in error. No other children are consulted.
        if (isInError())return true;
        Object o = getCurrentChoice();
        return  o instanceof ConfigObject? ((ConfigObject)o).isThisOrSpecificChildInError() : false;
    }
	public ActionExceptionSet getActionExceptionSet(){
        return d_AERSet;
    }
	@Override
	public int[] getApplicableAERScenarios(){
		// Delegates to the current choice when it is an ActionStepSpecialization. With no choice,
		// the instanceof test fails and null is returned.
		if(getCurrentChoice() instanceof ActionStepSpecialization){
			return ((ActionStepSpecialization)getCurrentChoice()).getApplicableAERScenarios();
		}
		return null;
	}
	/**
	 * The type string and renderer key are cached by buildDesignTime2PostChildren and cleared by
	 * unbuildDesignTime.
	 */
	private String d_actionTypeString;
	private String d_rendererTextKey;
	@Override
	protected void unbuildDesignTime(){
		// Drops every cached design-time value so the next build recomputes them, including
		// resetting the ancestor flag to enabled.
		d_actionTypeString= null;
		d_rendererTextKey= null;
		d_isAncestorEnabled = true;
		d_AERSet = null;
	}
	/**
	 * Runs before the children are built. It computes the exception set, then walks up the
	 * containing chain, asking each enclosing ActionStep for objectIsEnabled and stopping at the
	 * first one that answers false. Any ancestor step whose own disabled flag is set therefore
	 * makes this step count as disabled.
	 */
	protected void buildDesignTime2PreChildren()
	{
		makeActionExceptionSet();
		ConfigObject p = getContainingObject();
		d_isAncestorEnabled = true;
		while (p != null && d_isAncestorEnabled)
		{
			// a disabled enclosing ActionStep makes this one count as disabled
			if (p instanceof ActionStep)
			{
				d_isAncestorEnabled = p.objectIsEnabled();
			}
			p = p.getContainingObject();
		}
	}
	@Override
	public boolean objectIsEnabled()
	{
		// Enabled only when this step's own disabled flag is off and the last pre-children pass
		// found no disabled enclosing step.
		return !getDisabled() && dParentActionIsEnabled();
	}
	public boolean dParentActionIsEnabled()
	{
		// Returns the value cached by the pre-children pass; no fresh walk of the tree is made.
		return d_isAncestorEnabled;
	}
	/**
	 * This and dgetRendererTextKey return null until buildDesignTime2PostChildren has run, and
	 * again after unbuildDesignTime.
	 */
	public String dgetActionTypeString(){
		return d_actionTypeString;
	}
	public String dgetRendererTextKey(){
		return d_rendererTextKey;
	}
	/**
	 * Runs after the children are built, deriving the type string and renderer key from whichever
	 * slot is set. The branch order differs from getCurrentChoice, so if several slots were set,
	 * an IfAction is reported first here. A step with no choice leaves both values null, which
	 * getTruncatableRendererTextKey renders as "null: ".
	 */
	protected void buildDesignTime2PostChildren()
	{
		//The -TYPE- and the -TEXT-
		d_actionTypeString= null;
		d_rendererTextKey= null;

		if (getIfAction() != null)
		{
			d_actionTypeString = IF_ACTION;
			d_rendererTextKey = "IF";
		}
		else if (getReturnBooleanAction() != null)
		{
			d_actionTypeString = RETURN_ACTION;
			d_rendererTextKey = "RETURN";
		}
		else if (getRepeatAction() != null)
		{
			d_actionTypeString = REPEAT_ACTION;
			d_rendererTextKey = "Repeat";
		}
		else if (getReturnIfFalseAction() != null)
		{
			d_actionTypeString = RETURN_IF_FALSE;
			d_rendererTextKey = "Return If False";
		}
		else if (getGroupAction()!=null){
			d_actionTypeString = GROUP_ACTION;
			d_rendererTextKey = "Group";
		}
		else if (getNewOutputRepetition()!=null){
			d_actionTypeString = NEW_OUTPUT_REPETITION;
			d_rendererTextKey = "NewOutputRepetition";
		}
		else if (getFunctionCall() != null)
		{
			// For a function call, the key is "Copy" or "CopyText" for those forms. Otherwise it
			// is the text of the first non-null reference among mapping definition, enrichment,
			// mapper and SQL lookup. If none is set, the key stays null.
			d_actionTypeString =  FUNCTION_CALL;
			if (getFunctionCall().getCopy()!=null)
			{
				d_rendererTextKey = "Copy";
			}
			else if (getFunctionCall().getCopyText()!=null)
			{
				d_rendererTextKey = "CopyText";
			}
			else if (getFunctionCall().getMappingDefinitionInvocationReference() != null)
			{
				d_rendererTextKey = getFunctionCall().getMappingDefinitionInvocationReference().toString();
			}
			else if (getFunctionCall().getEnrichmentInvocationReference() != null)
			{
				d_rendererTextKey = getFunctionCall().getEnrichmentInvocationReference().toString();
			}
			else if (getFunctionCall().getMapperReference() != null)
			{
				d_rendererTextKey = getFunctionCall().getMapperReference().toString();
			}
			else if (getFunctionCall().getSqlLookupReference() != null)
			{
				d_rendererTextKey = getFunctionCall().getSqlLookupReference().toString();
			}
		}
		else if (getActionComment() != null)
		{
			d_actionTypeString = COMMENT;
			d_rendererTextKey = "Comment";
		}
		else if (getExceptionAction() != null)
		{
			d_actionTypeString = EXCEPTION;
			d_rendererTextKey = "Exception";
		}
		else if (getForEach() != null)
		{
			// A ForEach is reported as a query action. Its key is the text of the query reference,
			// or an empty string when there is no reference.
			d_actionTypeString = SQL_QUERY_ACTION;
			SmartReference r =  getForEach().getForEachFunctionCall().getSqlQueryReference();
			d_rendererTextKey = r == null? "" : r.toString();

		}
		else if (getBreak() != null)
		{
			d_actionTypeString = BREAK;
			d_rendererTextKey = "Break";
		}
		else if (getContinue() != null)
		{
			d_actionTypeString = CONTINUE;
			d_rendererTextKey = "Continue";
		}
		else if (getFailAction() != null)
		{
			d_actionTypeString = FAIL_ACTION;
			d_rendererTextKey = "Fail";
		}
		else if (getConditionalValidationAction() != null)
		{
			// The validation flag selects MustBeTrue or MustBeFalse, and the key is the action's
			// own name rather than a fixed word.
			if(getConditionalValidationAction().getMustBeTrue())
			{
				d_actionTypeString = MUST_BE_TRUE;
			}
			else
			{
				d_actionTypeString = MUST_BE_FALSE;
			}
			d_rendererTextKey = getConditionalValidationAction().getActionName();
		}
		else if (getPassAction() != null)
		{
			d_actionTypeString =  PASS_ACTION;
			d_rendererTextKey = "Pass";
		}
		// Primitive checks run last, after both cached strings are in place.
		checkPrimitiveProblems();
	}


	/**
	 * Pairs the renderer-key prefix with the choice's details in a two-part collection. The second
	 * part is null when there is no choice.
	 */
	public Truncatable getTruncatable() {
		Truncatable[] t = new Truncatable[2];
		t[0] = getTruncatableRendererTextKey();
		t[1] = getDetailsTruncatable();
		return new TruncatableCollection(t);
	}

	public Truncatable getDetailsTruncatable() {
		// Function calls supply a dedicated details truncatable, other choices supply their
		// general one, and a missing choice gives null. The cast assumes every choice is a
		// ConfigObject.
		ConfigObject cho = (ConfigObject) getCurrentChoice();
		if (cho instanceof FunctionCall) {
			return ((FunctionCall) cho).getDetailsTruncatable();
		}
		if (cho == null) {
			return null;
		}
		return cho.getTruncatable();
	}

	private Truncatable getTruncatableRendererTextKey() {
		// Appends ": " to the cached key, so the prefix reads like "IF: " or "Copy: ".
		return new TruncatableLiteralString(d_rendererTextKey + ": ");
	}


	/**
	 * Collects the current choice's entries first, then adds the description unless the choice is
	 * a group or a comment. The first entry is then rebuilt with the renderer key as a prefix,
	 * keeping its owner, context and multi-line flag. Example: an IfAction step whose choice
	 * contributes nothing and whose description is "check totals" yields a single entry "IF: check
	 * totals".
	 */
	public List<SearchableString> getSearchableStrings() {
		List <SearchableString> strings = new ArrayList<>();

		//specialised search string(s)
		ActionStepSpecialization ass = (ActionStepSpecialization)getCurrentChoice();
		if (ass != null) {
			List<SearchableString> assSearchables = ass.getSearchableStrings();
			if (assSearchables != null) {
				strings.addAll(assSearchables);
			}
		}

		//description
		//any group or action comment would have been found by its own ActionStepSpecialisation
		if ((getGroupAction() == null) && (getActionComment() == null)) {
		    Description desc = getDescription();
			if (desc != null) {
				String descString = desc.getValue();
				// A null or empty description adds nothing.
				if (descString != null && !descString.isEmpty()) {
					SearchableString descSearch = new SearchableString(this, descString)
							.withContextObject(desc)
							.withContextDescription("description");
					strings.add(descSearch);
				}
			}
		}

		//truncatable renderer text
		if (!strings.isEmpty()) { //only if adding to something - otherwise this is what we are replacing
			SearchableString firstOne = strings.get(0);
			StringBuilder sb = new StringBuilder();
			sb.append(getTruncatableRendererTextKey().toString());
			sb.append(firstOne.getString());
			SearchableString prefixed = new SearchableString(firstOne.getConfigObject(), sb.toString())
					.withContextObject(firstOne.getContextObject())
					.withContextDescription(firstOne.getContextDescription())
					.asMultiLine(firstOne.isMultiLine());
			// Removing and then inserting at index 0 keeps the prefixed entry first and the
			// remaining entries in their original order.
			strings.remove(0);
			strings.add(0, prefixed);
		}

		return strings;
	}

	/**
	 * Walks from this step up through every container. It returns true as soon as an iteration
	 * action's or new output repetition's scope has an output position specifier and a display
	 * path whose text equals scope. Scopes lacking either are ignored. A null scope throws
	 * NullPointerException at the first comparison.
	 */
	boolean isOutputScopeAlreadyUsed(String scope) {
		/*
		 * Output Position Specifiers can only be used in one scope within the enclosing Named Actions Set
		 * or the variable reference at run time will be confused. Note each action step needs to check
		 * for duplicate OPS specifiers in this way.
		 */
		for (ConfigObject object = this; object!=null; object=object.getContainingObject()) {
			OutputScope os;
			if (object instanceof IterationActionType) {
				IterationActionType iA = (IterationActionType)object;
				os = iA.getScopeB();
			} else if (object instanceof NewOutputRepetition) {
				NewOutputRepetition nor = (NewOutputRepetition)object;
				os = nor.getOutputScope();
			} else {
				os = null;
			}
			if (os != null) {
				if (os.getOutputPosnSpecifier() != null) {
					if ((os.dgetDisplayPath() != null) && (scope.equals(os.dgetDisplayPath().toString()))) {
						return true;
					}
				}
			}
		}
		return false;
	}

	/*
	 * Variables may not have the same name within their scope
	 * Variable declarations are always within Named Actions  Sets
	 * For an ActionStep, we need to ensure variable names are unique by looking backwards until we
	 * reach the enclosing Named Actions  Set
	 */

	public static boolean isRepeatCounterInScope(ConfigObject co, String varName) {
		// The walk starts at co's container, so co's own repeat counter is never tested, and a
		// null co gives false. Each enclosing iteration's counter is compared with Name.strequals.
		if (co != null) {
			for (ConfigObject object = co.getContainingObject(); object!=null; object=object.getContainingObject()) {
				if (object instanceof IterationActionType) {
					IterationActionType iA = (IterationActionType)object;
					Name rc = iA.getRepeatCounter();
					if (rc != null) {
						if (rc.strequals(varName)) {
							return true;
						}
					}
				}
			}
		}
		return false;
	}

	public static boolean isOutputPosnSpecifierInScope(ConfigObject co, String varName) {
		if (co != null) {
			// Same upward walk as isRepeatCounterInScope, but it compares each enclosing scope's
			// output position specifier name instead of a repeat counter.
			for (ConfigObject object = co.getContainingObject(); object!=null; object=object.getContainingObject()) {
				OutputScope os = null;
				if (object instanceof IterationActionType) {
					os = ((IterationActionType)object).getScopeB();
				} else if (object instanceof NewOutputRepetition) {
					os = ((NewOutputRepetition)object).getOutputScope();
				}
				if (os != null) {
					Name ops = os.getOutputPosnSpecifier();
					if (ops != null) {
						if (ops.strequals(varName)) {
							return true;
						}
					}
				}
			}
		}
		return false;
	}

	/**
	 * Marks spec unusable when its text matches a temporary variable of the root NamedActionSet,
	 * or a repeat counter or output position specifier above the nearest step; otherwise it is
	 * marked usable. The temporary-variable test comes first, so its message wins when both clash.
	 * Example: counter "i" in a step enclosed by a repeat counting with "i" gets the
	 * enclosing-action message.
	 */
	public static void dedupeSpecifier(Name spec, String nameText, ConfigObject owner) {
		NamedActionSet nas = ((NamedActionSet)owner.getRootObject());
		ActionStep aStep = getActionStep(owner);
		String sp = spec.toString();
		if (nas.getTempVariable(sp) != null) {
			spec.setUnusable(nameText + " cannot have the same name as a Temporary Variable");
		} else if ((isRepeatCounterInScope(aStep, sp)) || (isOutputPosnSpecifierInScope(aStep, sp))) {
			spec.setUnusable(nameText + " for a nested action cannot have the same name as a Repeat Counter or Output Position Specifier used by an enclosing action");
		} else {
			spec.setUsable();
		}
	}
	public static DadNode getBoundVarsDadNode(ConfigObject co){
		// A null co gives null. Otherwise the first enclosing iteration or new output repetition
		// supplies its bound-variables node, or the shared stub is returned if a NamedActionSet is
		// reached first. A chain with none of these throws IllegalStateException.
		if (co == null) {
			return null;
		}
		for (ConfigObject object = co.getContainingObject(); object!=null; object=object.getContainingObject()) {
			if (object instanceof IterationActionType) {
				return ((IterationActionType)object).getBoundVarsDadNode();
			} else if (object instanceof NewOutputRepetition) {
				return ((NewOutputRepetition)object).getBoundVarsDadNode();
			}else if (object instanceof NamedActionSet){
				return DadNodeStub.getInstance();
			}
		}
		throw new IllegalStateException("ConfigObject hierarchy does not contain a Repeat or a Named Action Set");
	}

	public static ActionStep getActionStep(ConfigObject co) {
		/*
		 * Walk up a configObject tree to find the enclosing ActionStep
		 */
		while ((co!=null) && (!(co instanceof ActionStep))) {
			co = co.getContainingObject();
		}
		return (ActionStep)co;
	}
	/*
	 * Returns the object referenced by this step, i.e. one that can be used elsewhere as a reference
	 */
	public ConfigObject getFindableObject() {
		// Follows only the active branch, in the order FunctionCall, ForEach, IfAction. A function
		// call with no reference set returns null instead of falling through to the other
		// branches, and every other choice yields null.
		FunctionCall fc = getFunctionCall();
		if (fc!=null) {
			if (fc.getMappingDefinitionInvocationReference()!=null) {
				return fc.getMappingDefinitionInvocationReference().getObject();
			} else if (fc.getEnrichmentInvocationReference()!=null) {
				return fc.getEnrichmentInvocationReference().getObject();
			} else if (fc.getMapperReference()!=null) {
				return fc.getMapperReference().getObject();
			} else if (fc.getSqlLookupReference()!=null) {
				return fc.getSqlLookupReference().getObject();
			}
		} else if (getForEach()!=null) {
			if (getForEach().getForEachFunctionCall().getSqlQueryReference()!= null) {
				return getForEach().getForEachFunctionCall().getSqlQueryReference().getObject();
			}
		} else if (this.getIfAction()!=null) {
			IfAction iffy = this.getIfAction();
			// Only a decider call is examined; its decider reference takes precedence over a
			// named-condition reference.
			if (iffy.getCondition().getDeciderCall()!=null) {
				DeciderCall dc = iffy.getCondition().getDeciderCall();
				if (dc.getDeciderReference()!=null) {
					return dc.getDeciderReference().getObject();
				} else  if (dc.getNamedConditionReference()!=null) {
					return dc.getNamedConditionReference().getObject();
				}
			}
		}
		return null;
	}
}
