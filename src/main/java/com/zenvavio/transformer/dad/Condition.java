/*
 * Models a configuration condition that holds one of nine alternative choices: fixed True or
 * False, a boolean data item, a compound condition, a negation, a comparison, a presence or
 * absence test, or a decider call. Each setter keeps one choice in place outside construction by
 * finishing and clearing the previous choice before storing the new one, then fires either a plain
 * change notification or a choice-replaced notification. A design-time build caches the chosen
 * object and marks choices that cannot work as unusable. A run-time build picks a
 * ConditionEvaluation strategy, which rEvaluate then calls, so buildRunTime must have run before
 * any evaluation. The class also supplies XML field descriptors, nested and simple child lists,
 * text and truncatable renderings, and searchable strings.
 */
package com.zenvavio.transformer.dad;

import com.zenvavio.interfaces.Finishable;
import com.zenvavio.transformer.configfiles.ConfigDecodable;
import com.zenvavio.transformer.configfiles.ConfigDecodableDecoder;
import com.zenvavio.transformer.configfiles.ConfigFileStructureException;
import com.zenvavio.transformer.configfiles.ConfigObject;
import com.zenvavio.transformer.configfiles.ConfigObjectRecursion;
import com.zenvavio.transformer.configfiles.ConfigUpdater;
import com.zenvavio.transformer.configfiles.DescriptorsContainer;
import com.zenvavio.transformer.configfiles.OrderedXMLFieldDescriptors;
import com.zenvavio.transformer.configfiles.XMLFieldDescriptor;
import com.zenvavio.transformer.dad.simpletypes.CompoundConditionOperator;
import com.zenvavio.transformer.dad.simpletypes.Empty;
import com.zenvavio.transformer.mom.ActionException;
import com.zenvavio.transformer.mom.SkipAction;
import com.zenvavio.transformer.tbeans.propertyeditors.ListPropertyValue;
import com.zenvavio.transformer.util.LazyList;
import com.zenvavio.truncation.NonTruncatableLiteralString;
import com.zenvavio.truncation.Truncatable;
import com.zenvavio.truncation.TruncatableCollection;
import com.zenvavio.validation.ValidatedValue;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Implements ICondition over itself, so negate and insertCompoundOperator can wrap a clone of this
 * condition and put the wrapper in its place.
 */
public class Condition extends ConfigObject implements ICondition<Condition>, SearchableStringProvider {

    /** field True OR ... */
    private Empty _true;
    /** field False OR ... */
    private Empty _false;
    /** field BooleanItem OR ... */
    private NodeSpec _booleanItem;
    /** field CompoundCondition OR ... */
    private CompoundCondition _compoundCondition;
    /** field NOT_Condition OR ... */
    private NOT_Condition _nOT_Condition;
    /** field Comparison OR ... */
    private Comparison _comparison;
    /** field IsPresent OR ... */
    private IsPresentOrAbsent _isPresent;
    /** field IsAbsent OR ... */
    private IsPresentOrAbsent _isAbsent;
    /** field DeciderCall OR ... */
    private DeciderCall _deciderCall;
    public static final int MAX_COND_STRING_LENGTH = 80;
    /** the selected choice, set while building design time */
    private Object d_conditionChoice;
    /** the evaluation strategy, set while building run time */
    private ConditionEvaluation r_evaluation;

    /** Get field value corresponding to field xml config name "True" */
    public Empty getTrue() {
        return _true;
    }

    /** Set field value corresponding to field xml config name "True" */
    public void setTrue(Empty aValue, ConfigUpdater originator) {
        // Empty values are handled as simple values (see getFieldValuesOfTypeSimple), so unlike
        // the nested-object setters this one makes no finished call and no containment link.
        Empty oldValue = getTrue();
        String oldField = "True";
        Object  d_oldChoice  =  null;
        // Swapping out another choice happens only when a non-null value fills an empty slot
        // outside construction; clearing with null, replacing this same slot, or decoding leaves
        // the other fields untouched.
        if (  (  aValue  !=  null  )  &&  (  oldValue  ==  null  )  &&  !  isUnderConstruction  (  )  )  {
            d_oldChoice  =  getCurrentChoice  (  );
            if  (  d_oldChoice  !=  null  )  {
                oldField  =  getXmlConfigNameOfCurrentChoice  (  );
                // The displaced choice is finished before all fields are cleared, because after
                // clearAllChoices nothing refers to it any more.
                if  (  d_oldChoice  instanceof  Finishable  )  {
                    (  (  Finishable  )  d_oldChoice  )  .  finished  (  );
                }
                clearAllChoices  (  );
            }
        }
        _true = aValue;
        // oldField still reads "True" unless another choice was replaced. Example: with a
        // Comparison c set, setTrue(e) finishes c, clears it and fires a choice-replaced
        // notification from "Comparison" to "True" carrying c and e.
        if (oldField.equals  (  "True"  )  )  {
        fireChangedNotification("True", -1,
            oldValue, aValue, originator);
        }
        else {
            fireChoiceReplacedNotification(  oldField, "True", d_oldChoice, aValue, originator  );
        }
    }

    /** Get field value corresponding to field xml config name "False" */
    public Empty getFalse() {
        return _false;
    }

    /** Set field value corresponding to field xml config name "False" */
    public void setFalse(Empty aValue, ConfigUpdater originator) {
        // Same replacement protocol as setTrue, applied to the False slot.
        Empty oldValue = getFalse();
        String oldField = "False";
        Object  d_oldChoice  =  null;
        if (  (  aValue  !=  null  )  &&  (  oldValue  ==  null  )  &&  !  isUnderConstruction  (  )  )  {
            d_oldChoice  =  getCurrentChoice  (  );
            if  (  d_oldChoice  !=  null  )  {
                oldField  =  getXmlConfigNameOfCurrentChoice  (  );
                if  (  d_oldChoice  instanceof  Finishable  )  {
                    (  (  Finishable  )  d_oldChoice  )  .  finished  (  );
                }
                clearAllChoices  (  );
            }
        }
        _false = aValue;
        if (oldField.equals  (  "False"  )  )  {
        fireChangedNotification("False", -1,
            oldValue, aValue, originator);
        }
        else {
            fireChoiceReplacedNotification(  oldField, "False", d_oldChoice, aValue, originator  );
        }
    }

    /** Get field value corresponding to field xml config name "BooleanItem" */
    public NodeSpec getBooleanItem() {
        return _booleanItem;
    }

    /** Set field value corresponding to field xml config name "BooleanItem" */
    public void setBooleanItem(NodeSpec aValue, ConfigUpdater originator) {
        NodeSpec oldValue = getBooleanItem();
        String oldField = "BooleanItem";
        Object  d_oldChoice  =  null;
        if (  (  aValue  !=  null  )  &&  (  oldValue  ==  null  )  &&  !  isUnderConstruction  (  )  )  {
            d_oldChoice  =  getCurrentChoice  (  );
            if  (  d_oldChoice  !=  null  )  {
                oldField  =  getXmlConfigNameOfCurrentChoice  (  );
                if  (  d_oldChoice  instanceof  Finishable  )  {
                    (  (  Finishable  )  d_oldChoice  )  .  finished  (  );
                }
                clearAllChoices  (  );
            }
        }
        // Only the previous value of this same slot is finished here; when another choice was
        // swapped out, oldValue is null because the swap branch requires an empty slot.
        if  (  oldValue  !=  null  )  {
            oldValue  .  finished  (  );
        }
        _booleanItem = aValue;
        // The new child is linked to this object under its field name and given child state before
        // the notification goes out, so listeners see it fully attached.
        if  (  aValue  !=  null  )  {
            aValue.  setContainingObject  (  this, "BooleanItem"  );
            setChildState(aValue);
        }
        if (oldField.equals  (  "BooleanItem"  )  )  {
        fireChangedNotification("BooleanItem", -1,
            oldValue, aValue, originator);
        }
        else {
            fireChoiceReplacedNotification(  oldField, "BooleanItem", d_oldChoice, aValue, originator  );
        }
    }

    /** Get field value corresponding to field xml config name "CompoundCondition" */
    public CompoundCondition getCompoundCondition() {
        return _compoundCondition;
    }

    /** Set field value corresponding to field xml config name "CompoundCondition" */
    public void setCompoundCondition(CompoundCondition aValue, ConfigUpdater originator) {
        // Same protocol as setBooleanItem: replace any other choice, finish the old value of this
        // slot, then attach the new child and notify.
        CompoundCondition oldValue = getCompoundCondition();
        String oldField = "CompoundCondition";
        Object  d_oldChoice  =  null;
        if (  (  aValue  !=  null  )  &&  (  oldValue  ==  null  )  &&  !  isUnderConstruction  (  )  )  {
            d_oldChoice  =  getCurrentChoice  (  );
            if  (  d_oldChoice  !=  null  )  {
                oldField  =  getXmlConfigNameOfCurrentChoice  (  );
                if  (  d_oldChoice  instanceof  Finishable  )  {
                    (  (  Finishable  )  d_oldChoice  )  .  finished  (  );
                }
                clearAllChoices  (  );
            }
        }
        if  (  oldValue  !=  null  )  {
            oldValue  .  finished  (  );
        }
        _compoundCondition = aValue;
        if  (  aValue  !=  null  )  {
            aValue.  setContainingObject  (  this, "CompoundCondition"  );
            setChildState(aValue);
        }
        if (oldField.equals  (  "CompoundCondition"  )  )  {
        fireChangedNotification("CompoundCondition", -1,
            oldValue, aValue, originator);
        }
        else {
            fireChoiceReplacedNotification(  oldField, "CompoundCondition", d_oldChoice, aValue, originator  );
        }
    }

    /** Get field value corresponding to field xml config name "NOT_Condition" */
    public NOT_Condition getNOT_Condition() {
        return _nOT_Condition;
    }

    /** Set field value corresponding to field xml config name "NOT_Condition" */
    public void setNOT_Condition(NOT_Condition aValue, ConfigUpdater originator) {
        // Same protocol as setBooleanItem; negate and setNotCondition both end up here.
        NOT_Condition oldValue = getNOT_Condition();
        String oldField = "NOT_Condition";
        Object  d_oldChoice  =  null;
        if (  (  aValue  !=  null  )  &&  (  oldValue  ==  null  )  &&  !  isUnderConstruction  (  )  )  {
            d_oldChoice  =  getCurrentChoice  (  );
            if  (  d_oldChoice  !=  null  )  {
                oldField  =  getXmlConfigNameOfCurrentChoice  (  );
                if  (  d_oldChoice  instanceof  Finishable  )  {
                    (  (  Finishable  )  d_oldChoice  )  .  finished  (  );
                }
                clearAllChoices  (  );
            }
        }
        if  (  oldValue  !=  null  )  {
            oldValue  .  finished  (  );
        }
        _nOT_Condition = aValue;
        if  (  aValue  !=  null  )  {
            aValue.  setContainingObject  (  this, "NOT_Condition"  );
            setChildState(aValue);
        }
        if (oldField.equals  (  "NOT_Condition"  )  )  {
        fireChangedNotification("NOT_Condition", -1,
            oldValue, aValue, originator);
        }
        else {
            fireChoiceReplacedNotification(  oldField, "NOT_Condition", d_oldChoice, aValue, originator  );
        }
    }

    /** Get field value corresponding to field xml config name "Comparison" */
    public Comparison getComparison() {
        return _comparison;
    }

    /** Set field value corresponding to field xml config name "Comparison" */
    public void setComparison(Comparison aValue, ConfigUpdater originator) {
        // Same protocol as setBooleanItem, for the Comparison slot.
        Comparison oldValue = getComparison();
        String oldField = "Comparison";
        Object  d_oldChoice  =  null;
        if (  (  aValue  !=  null  )  &&  (  oldValue  ==  null  )  &&  !  isUnderConstruction  (  )  )  {
            d_oldChoice  =  getCurrentChoice  (  );
            if  (  d_oldChoice  !=  null  )  {
                oldField  =  getXmlConfigNameOfCurrentChoice  (  );
                if  (  d_oldChoice  instanceof  Finishable  )  {
                    (  (  Finishable  )  d_oldChoice  )  .  finished  (  );
                }
                clearAllChoices  (  );
            }
        }
        if  (  oldValue  !=  null  )  {
            oldValue  .  finished  (  );
        }
        _comparison = aValue;
        if  (  aValue  !=  null  )  {
            aValue.  setContainingObject  (  this, "Comparison"  );
            setChildState(aValue);
        }
        if (oldField.equals  (  "Comparison"  )  )  {
        fireChangedNotification("Comparison", -1,
            oldValue, aValue, originator);
        }
        else {
            fireChoiceReplacedNotification(  oldField, "Comparison", d_oldChoice, aValue, originator  );
        }
    }

    /** Get field value corresponding to field xml config name "IsPresent" */
    public IsPresentOrAbsent getIsPresent() {
        return _isPresent;
    }

    /** Set field value corresponding to field xml config name "IsPresent" */
    public void setIsPresent(IsPresentOrAbsent aValue, ConfigUpdater originator) {
        // Same protocol as setBooleanItem; IsPresent and IsAbsent share the IsPresentOrAbsent
        // type, so the field name is what tells them apart.
        IsPresentOrAbsent oldValue = getIsPresent();
        String oldField = "IsPresent";
        Object  d_oldChoice  =  null;
        if (  (  aValue  !=  null  )  &&  (  oldValue  ==  null  )  &&  !  isUnderConstruction  (  )  )  {
            d_oldChoice  =  getCurrentChoice  (  );
            if  (  d_oldChoice  !=  null  )  {
                oldField  =  getXmlConfigNameOfCurrentChoice  (  );
                if  (  d_oldChoice  instanceof  Finishable  )  {
                    (  (  Finishable  )  d_oldChoice  )  .  finished  (  );
                }
                clearAllChoices  (  );
            }
        }
        if  (  oldValue  !=  null  )  {
            oldValue  .  finished  (  );
        }
        _isPresent = aValue;
        if  (  aValue  !=  null  )  {
            aValue.  setContainingObject  (  this, "IsPresent"  );
            setChildState(aValue);
        }
        if (oldField.equals  (  "IsPresent"  )  )  {
        fireChangedNotification("IsPresent", -1,
            oldValue, aValue, originator);
        }
        else {
            fireChoiceReplacedNotification(  oldField, "IsPresent", d_oldChoice, aValue, originator  );
        }
    }

    /** Get field value corresponding to field xml config name "IsAbsent" */
    public IsPresentOrAbsent getIsAbsent() {
        return _isAbsent;
    }

    /** Set field value corresponding to field xml config name "IsAbsent" */
    public void setIsAbsent(IsPresentOrAbsent aValue, ConfigUpdater originator) {
        // Same protocol as setBooleanItem, for the IsAbsent slot.
        IsPresentOrAbsent oldValue = getIsAbsent();
        String oldField = "IsAbsent";
        Object  d_oldChoice  =  null;
        if (  (  aValue  !=  null  )  &&  (  oldValue  ==  null  )  &&  !  isUnderConstruction  (  )  )  {
            d_oldChoice  =  getCurrentChoice  (  );
            if  (  d_oldChoice  !=  null  )  {
                oldField  =  getXmlConfigNameOfCurrentChoice  (  );
                if  (  d_oldChoice  instanceof  Finishable  )  {
                    (  (  Finishable  )  d_oldChoice  )  .  finished  (  );
                }
                clearAllChoices  (  );
            }
        }
        if  (  oldValue  !=  null  )  {
            oldValue  .  finished  (  );
        }
        _isAbsent = aValue;
        if  (  aValue  !=  null  )  {
            aValue.  setContainingObject  (  this, "IsAbsent"  );
            setChildState(aValue);
        }
        if (oldField.equals  (  "IsAbsent"  )  )  {
        fireChangedNotification("IsAbsent", -1,
            oldValue, aValue, originator);
        }
        else {
            fireChoiceReplacedNotification(  oldField, "IsAbsent", d_oldChoice, aValue, originator  );
        }
    }

    /** Get field value corresponding to field xml config name "DeciderCall" */
    public DeciderCall getDeciderCall() {
        return _deciderCall;
    }

    /** Set field value corresponding to field xml config name "DeciderCall" */
    public void setDeciderCall(DeciderCall aValue, ConfigUpdater originator) {
        // Same protocol as setBooleanItem, for the DeciderCall slot.
        DeciderCall oldValue = getDeciderCall();
        String oldField = "DeciderCall";
        Object  d_oldChoice  =  null;
        if (  (  aValue  !=  null  )  &&  (  oldValue  ==  null  )  &&  !  isUnderConstruction  (  )  )  {
            d_oldChoice  =  getCurrentChoice  (  );
            if  (  d_oldChoice  !=  null  )  {
                oldField  =  getXmlConfigNameOfCurrentChoice  (  );
                if  (  d_oldChoice  instanceof  Finishable  )  {
                    (  (  Finishable  )  d_oldChoice  )  .  finished  (  );
                }
                clearAllChoices  (  );
            }
        }
        if  (  oldValue  !=  null  )  {
            oldValue  .  finished  (  );
        }
        _deciderCall = aValue;
        if  (  aValue  !=  null  )  {
            aValue.  setContainingObject  (  this, "DeciderCall"  );
            setChildState(aValue);
        }
        if (oldField.equals  (  "DeciderCall"  )  )  {
        fireChangedNotification("DeciderCall", -1,
            oldValue, aValue, originator);
        }
        else {
            fireChoiceReplacedNotification(  oldField, "DeciderCall", d_oldChoice, aValue, originator  );
        }
    }



    /**
     * Checks the slots in declaration order and returns the first non-null one, or null when no
     * choice is set. This order differs from getConditionChoice, so if several slots were filled
     * during construction the two methods can return different objects.
     */
    public Object getCurrentChoice() {
        if  (  getTrue()  !=  null  )  { 
            return getTrue();
        }
        if  (  getFalse()  !=  null  )  { 
            return getFalse();
        }
        if  (  getBooleanItem()  !=  null  )  { 
            return getBooleanItem();
        }
        if  (  getCompoundCondition()  !=  null  )  { 
            return getCompoundCondition();
        }
        if  (  getNOT_Condition()  !=  null  )  { 
            return getNOT_Condition();
        }
        if  (  getComparison()  !=  null  )  { 
            return getComparison();
        }
        if  (  getIsPresent()  !=  null  )  { 
            return getIsPresent();
        }
        if  (  getIsAbsent()  !=  null  )  { 
            return getIsAbsent();
        }
        if  (  getDeciderCall()  !=  null  )  { 
            return getDeciderCall();
        }
        return null;
    }

    /**
     * Uses the same order as getCurrentChoice, so the name it returns always matches the object
     * that method returns; the setters use it to label the replaced choice.
     */
    public String getXmlConfigNameOfCurrentChoice() {
        if  (  getTrue()  !=  null  )  { 
            return "True";
        }
        if  (  getFalse()  !=  null  )  { 
            return "False";
        }
        if  (  getBooleanItem()  !=  null  )  { 
            return "BooleanItem";
        }
        if  (  getCompoundCondition()  !=  null  )  { 
            return "CompoundCondition";
        }
        if  (  getNOT_Condition()  !=  null  )  { 
            return "NOT_Condition";
        }
        if  (  getComparison()  !=  null  )  { 
            return "Comparison";
        }
        if  (  getIsPresent()  !=  null  )  { 
            return "IsPresent";
        }
        if  (  getIsAbsent()  !=  null  )  { 
            return "IsAbsent";
        }
        if  (  getDeciderCall()  !=  null  )  { 
            return "DeciderCall";
        }
        return null;
    }

    /**
     * Nulls the fields directly, with no notifications and no finished calls; the setters finish
     * the one current choice before calling this.
     */
    private void clearAllChoices() {
        _true = null;
        _false = null;
        _booleanItem = null;
        _compoundCondition = null;
        _nOT_Condition = null;
        _comparison = null;
        _isPresent = null;
        _isAbsent = null;
        _deciderCall = null;
    }

    /**
     * Resets every choice field the same way as clearAllChoices, without notifying listeners or
     * finishing the objects being dropped.
     */
    public void init() {
        _true = null;
        _false = null;
        _booleanItem = null;
        _compoundCondition = null;
        _nOT_Condition = null;
        _comparison = null;
        _isPresent = null;
        _isAbsent = null;
        _deciderCall = null;
    }

    /**
     * The superclass step runs first, then construction is completed against this class's local
     * descriptors and offset taken from the shared container.
     */
    protected void endConstructionImpl(ConfigDecodableDecoder decoder, ConfigDecodable parent) throws ConfigFileStructureException {
        super.endConstructionImpl(decoder, parent);
        endConstruction(ConditionDescriptorsHolder.DESCRIPTORS_CONTAINER.getLocalDescriptors(), ConditionDescriptorsHolder.DESCRIPTORS_CONTAINER.getLocalDescriptorsOffset(), true, this);
    }
    
    /**
     * Holder class: the JVM initialises DESCRIPTORS_CONTAINER on first use of the holder, so
     * makeConditionDescriptors runs once, on the first descriptor access.
     */
    private static class ConditionDescriptorsHolder {
	    private static final DescriptorsContainer DESCRIPTORS_CONTAINER = new DescriptorsContainer(
	        Condition.class, null, makeConditionDescriptors(), null);
    }

    /**
     * Run-time strategy chosen by buildRunTime; implementations may raise ActionException,
     * SkipAction or BreakpointBreak, and rEvaluate lets them propagate.
     */
    interface ConditionEvaluation {
        public boolean evaluate(ActionRuntime runtime) throws ActionException, SkipAction, ActionRuntime.BreakpointBreak;
    }

    /**
     * Lists the nine choices as XML elements in setter order. True and False share the tmd:Empty
     * type and IsPresent and IsAbsent share tmd:IsPresentOrAbsent, so the element name alone
     * decides which field is filled.
     */
    private static Collection<XMLFieldDescriptor> makeConditionDescriptors() {
        List<XMLFieldDescriptor> l = new ArrayList<XMLFieldDescriptor>();
        l.add(new XMLFieldDescriptor("True", "tmd:Empty", XMLFieldDescriptor.ELEMENT_REP, 1, 1));
        l.add(new XMLFieldDescriptor("False", "tmd:Empty", XMLFieldDescriptor.ELEMENT_REP, 1, 1));
        l.add(new XMLFieldDescriptor("BooleanItem", "tmd:NodeSpec", XMLFieldDescriptor.ELEMENT_REP, 1, 1));
        l.add(new XMLFieldDescriptor("CompoundCondition", "tmd:CompoundCondition", XMLFieldDescriptor.ELEMENT_REP, 1, 1));
        l.add(new XMLFieldDescriptor("NOT_Condition", "tmd:NOT_Condition", XMLFieldDescriptor.ELEMENT_REP, 1, 1));
        l.add(new XMLFieldDescriptor("Comparison", "tmd:Comparison", XMLFieldDescriptor.ELEMENT_REP, 1, 1));
        l.add(new XMLFieldDescriptor("IsPresent", "tmd:IsPresentOrAbsent", XMLFieldDescriptor.ELEMENT_REP, 1, 1));
        l.add(new XMLFieldDescriptor("IsAbsent", "tmd:IsPresentOrAbsent", XMLFieldDescriptor.ELEMENT_REP, 1, 1));
        l.add(new XMLFieldDescriptor("DeciderCall", "tmd:DeciderCall", XMLFieldDescriptor.ELEMENT_REP, 1, 1));
        return l;
    }

    /**
     * Full descriptor set from the shared container; getDescriptors returns the same object, so
     * each instance uses one static set.
     */
    protected static OrderedXMLFieldDescriptors getConditionDescriptors() {
       return ConditionDescriptorsHolder. DESCRIPTORS_CONTAINER.getDescriptors();
    }
    protected OrderedXMLFieldDescriptors getDescriptors() {
        return getConditionDescriptors();
    }

    /**
     * Starts from the superclass's lazy list and appends every non-null nested choice; True and
     * False are left out because they are reported as simple values. Example: with only a
     * Comparison set and nothing from the superclass, the size is 1 and the result is a
     * one-element array.
     */
    protected com.zenvavio.transformer.configfiles.ConfigObject[] getFieldValuesOfTypeNested() {
        Object list = super.getFieldValuesOfTypeNested();
        if (_booleanItem  !=  null)  {
            list = LazyList.add(list, _booleanItem);
        }
        if (_compoundCondition  !=  null)  {
            list = LazyList.add(list, _compoundCondition);
        }
        if (_nOT_Condition  !=  null)  {
            list = LazyList.add(list, _nOT_Condition);
        }
        if (_comparison  !=  null)  {
            list = LazyList.add(list, _comparison);
        }
        if (_isPresent  !=  null)  {
            list = LazyList.add(list, _isPresent);
        }
        if (_isAbsent  !=  null)  {
            list = LazyList.add(list, _isAbsent);
        }
        if (_deciderCall  !=  null)  {
            list = LazyList.add(list, _deciderCall);
        }
        final int size = LazyList.size(list);
        // An empty result returns the shared empty array instead of allocating a new one.
        if  (  size  ==  0  )  {
            return EMPTY_NESTEDOBJ_ARRAY;
        }
        // When the lazy list is already a ConfigObject array it is returned as is; otherwise its
        // entries are copied into a new array of exact size.
        if  (  list  instanceof  ConfigObject[]  )  {
            return (  ConfigObject  []  )  list;
        }
        ConfigObject[]  a = new ConfigObject[  size  ];
        for  (  int i = 0;i<  size;  i  ++  )  {
            a  [  i  ]  =  (  ConfigObject  )  LazyList.  get(  list,  i  );
        }
        return a;
    }

    /**
     * Mirrors getFieldValuesOfTypeNested for the simple True and False values, returning the
     * shared empty array when neither they nor the superclass supply anything.
     */
    protected ValidatedValue[] getFieldValuesOfTypeSimple() {
        Object list = super.getFieldValuesOfTypeSimple();
        if (_true  !=  null)  {
            list = LazyList.add(list, _true);
        }
        if (_false  !=  null)  {
            list = LazyList.add(list, _false);
        }
        final int size = LazyList.size(list);
        if  (  size  ==  0  )  {
            return EMPTY_SIMPLE_ARRAY;
        }
        if  (  list  instanceof  ValidatedValue[]  )  {
            return (  ValidatedValue  []  )  list;
        }
        ValidatedValue[]  a = new ValidatedValue[  size  ];
        for  (  int i = 0;i<  size;  i  ++  )  {
            a  [  i  ]  =  (  ValidatedValue  )  LazyList.  get(  list,  i  );
        }
        return a;
    }

    @Override
    public boolean isThisOrSpecificChildInError() {
        // The object's own error always counts. Child errors count only when the choice is neither
        // compound nor NOT. Example: an erroneous Comparison child gives true, while an error
        // inside a CompoundCondition child gives false unless this object is itself in error.
        if (isInError()) {
            return true;
        }
        if (_compoundCondition == null && _nOT_Condition == null) {
            return isChildInError();
        }
        return false;
    }

    @Override
    public void negate(ConfigUpdater updater) {
        // The clone is taken before setNOT_Condition runs, because that setter finishes and clears
        // the current choice. Example: a condition holding Comparison c ends up holding a
        // NOT_Condition whose inner condition is a clone that still holds a copy of c.
        NOT_Condition notC = new NOT_Condition();
        // Inner assembly passes a null originator, so only the final setNOT_Condition call is
        // attributed to the caller's updater.
        notC.setCondition(this.createClone(), null);
        notC.applyDefaults();
        setNOT_Condition(notC, updater);
    }

    @Override
    public void insertCompoundOperator(CompoundConditionOperator.Type operatorType, ConfigUpdater updater) {
        // Same wrapping as negate, but into a new compound condition whose only member is a clone
        // of this condition, under the given operator.
        CompoundCondition compound = new CompoundCondition();
        CompoundConditionOperator operator = new CompoundConditionOperator(operatorType);
        compound.setOperator(operator, null);
        compound.addCondition(this.createClone(), null);
        compound.applyDefaults();
        setCompoundCondition(compound, updater);
    }

    // =========================================
    // Method to provide ICondition implementation
    // =========================================

    public void setNotCondition(NOT_Condition conditionINotCondition, ConfigUpdater updater) {
        // ICondition naming bridge to setNOT_Condition; it follows the same replacement protocol.
        setNOT_Condition(conditionINotCondition, updater);
    }

    @Override
    public boolean isCompoundCondition() {
        return getCompoundCondition() != null;
    }

    @Override
    public boolean isNotCondition() {
        return getNOT_Condition() != null;
    }

    @Override
    public NOT_Condition getNotCondition() {
        return getNOT_Condition();
    }

    @Override
    public boolean isParentACompoundCondition() {
        // Checks against the ICompoundCondition interface, not a concrete class.
        ConfigObject parent = this.getContainingObject();
        return parent instanceof ICompoundCondition;
    }

    @Override
    public boolean isParentANotCondition() {
        ConfigObject parent = this.getContainingObject();
        return parent instanceof NOT_Condition;
    }

    @Override
    public CompoundCondition getParentCompoundCondition() {
        // Returns the containing object only when the parent test passes, otherwise null.
        if (isParentACompoundCondition()) {
            return (CompoundCondition)this.getContainingObject();
        }
        return null;
    }

    @Override
    public NOT_Condition getParentNotCondition() {
        // Same pattern as getParentCompoundCondition, for a NOT_Condition container.
        if (isParentANotCondition()) {
            return (NOT_Condition)this.getContainingObject();
        }
        return null;
    }

    @Override
    public Condition createClone() {
        // Casts the result of the generic cloneSelf; negate and insertCompoundOperator rely on it
        // to get a detached copy of this condition.
        return (Condition) this.cloneSelf();
    }
    
    /**
     * Cached by buildDesignTime2PostChildren; it is null before the design-time build and after
     * unbuildDesignTime.
     */
    public Object dgetConditionChoice() {
        return d_conditionChoice;
    }

    /**
     * Reads the cached design-time choice, so it returns null for a null condition or one not yet
     * built for design time.
     */
    public static String getTextRepresentation(Condition condition) {
        if (condition != null) {
            Object choice = condition.dgetConditionChoice();
            // When the parent is a CompoundCondition, its index for this condition is appended.
            // Example: if indexOfCondition returns 2, the text is "Comparison:2"; with any other
            // parent it is just "Comparison".
            if (choice instanceof Comparison) {
                StringBuilder sb = new StringBuilder("Comparison");
                ConfigObject parent = condition.getContainingObject();
                if (parent instanceof CompoundCondition) {
                    sb.append(":");
                    sb.append(((CompoundCondition)parent).indexOfCondition(condition));
                }
                return sb.toString();
            }
            else if (choice instanceof CompoundCondition) {
                return ((CompoundCondition)choice).getOperator().toString();
            }
            else if (choice instanceof IsPresentOrAbsent) {
                if (condition.getIsAbsent() != null) {
                    return "Is Absent";
                }
                else if (condition.getIsPresent() != null) {
                    return "Is Present";
                }
            }
            else if (choice instanceof NOT_Condition) {
                return "Not";
            }
            else if (choice instanceof DeciderCall) {
                DeciderCall dc = (DeciderCall)choice;
                return dc.toString();
            }
            else if (choice instanceof Empty) {
                if (condition.getTrue() != null) {
                    return "True";
                }
                else if (condition.getFalse() != null) {
                    return "False";
                }
                throw new IllegalStateException("Condition is not true of false");
            }
            else if (choice instanceof NodeSpec) {
                if (condition.getBooleanItem() == null) {
                    return "Is Present";
                }
                return ((NodeSpec)choice).getMinimalStringRepresentation();
            }
        }
        return null;
    }

    /* (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    public String toString() {
        // Wraps getTextRepresentation. Example: a built True condition prints "Condition[True]",
        // and before the design-time build the builder appends null, giving "Condition[null]".
        StringBuilder sb = new StringBuilder();
        sb.append("Condition[");
        sb.append(getTextRepresentation(this));
        sb.append("]");
        return sb.toString();
    }

    public Truncatable getTruncatable() {
        // Uses the live getConditionChoice rather than the design-time cache, so it works before
        // any build. True and False become fixed literals, and any other ConfigObject choice adds
        // its own truncatable.
        final List<Truncatable> al = new ArrayList<Truncatable>();
        Object c = this.getConditionChoice();
        if  (  this.getTrue()  !=  null  )  {
            al.add(new NonTruncatableLiteralString("True"));
        }
        else if  (  this.getFalse()  !=  null  )  {
            al.add(new NonTruncatableLiteralString("False"));
        }
        else if (c instanceof ConfigObject) {
            al.add(((ConfigObject)c).getTruncatable());
        }
        // The presence tests add a literal suffix after the choice's own text. Example: an
        // IsAbsent choice gives its truncatable followed by " IsAbsent".
        if (c == this.getIsPresent()) {
            al.add(new NonTruncatableLiteralString(" IsPresent"));
        }
        else if (c == this.getIsAbsent()) {
            al.add(new NonTruncatableLiteralString(" IsAbsent"));
        }
        return new TruncatableCollection(al.toArray(new Truncatable[al.size()]));
    }

    @Override
    protected void unbuildDesignTime() {
        // Drops the cached choice, so getTextRepresentation returns null until the next
        // design-time build.
        d_conditionChoice = null;
    }

    @Override
    protected void buildDesignTime2PostChildren() {
        // Caches the choice, then marks presence tests that have no path node spec, and boolean
        // items whose business class is not Boolean, as unusable. Child error flags are reset only
        // after those marks are placed.
        d_conditionChoice = getConditionChoice();
        if (_isPresent != null && _isPresent.getPathNodeSpec() == null) {
            _isPresent.setUnusable("IsPresent test can only be applied to data");
        }
        if (_isAbsent != null && _isAbsent.getPathNodeSpec() == null) {
            _isAbsent.setUnusable("IsAbsent test can only be applied to data");
        }
        if (_booleanItem != null && _booleanItem.dgetBusinessObjectClass() != Boolean.class) {
            _booleanItem.setUnusable("Boolean Data item must reference a Boolean");
        }
        resetChildErrorFlags();
    }

    @Override
    protected void unbuildRunTime() {
        r_evaluation = null;
    }

    @Override
    protected void buildRunTime() {
        // IsPresent, IsAbsent, True, False and BooleanItem get a strategy from this class. The
        // other four reuse the strategy object their nested choice returns rather than wrapping
        // it.
        if  (  _isPresent  !=  null  )  { 
            r_evaluation = new IsPresentEvaluation();
        }
        else if  (  _isAbsent  !=  null  )  { 
            r_evaluation = new IsAbsentEvaluation();
        }
        else if  (  _true  !=  null  )  { 
            r_evaluation = new TrueEvaluation();
        }
        else if  (  _false  !=  null  )  { 
            r_evaluation = new FalseEvaluation();
        }
        else if  (  _booleanItem  !=  null  )  { 
            r_evaluation = new BooleanEvaluation();
        }
        else if  (  _compoundCondition  !=  null  )  { 
            r_evaluation = _compoundCondition.getConditionEvaluation();
        }
        else if  (  _deciderCall  !=  null  )  { 
            r_evaluation = _deciderCall.getConditionEvaluation();
        }
        else if  (  _nOT_Condition  !=  null  )  { 
            r_evaluation = _nOT_Condition.getConditionEvaluation();
        }
        else if  (  _comparison  !=  null  )  { 
            r_evaluation = _comparison.getConditionEvaluation();
        }
    }

    /**
     * Walks up through the containers to the nearest HasActionExceptions, and throws
     * NullPointerException with a message when the chain ends without one. It then visits this
     * subtree and passes that exception set to every NodeSpec it meets.
     */
    void pushdownAER() {
        // first find parent recursively with AER
        ConfigObject parent = this.getContainingObject();
        while (parent != null) {
            if (parent instanceof HasActionExceptions) {
                break;
            }
            parent = parent.getContainingObject();
        }
        if (parent == null) {
            throw new NullPointerException("Parent configuration object cannot be null");
        }
        final ActionExceptionSet baseSet = ((HasActionExceptions)parent).getActionExceptionSet();
        ConfigObjectRecursion pushdownMER = new ConfigObjectRecursion() {

            @Override
            public boolean preCallback(ConfigObject origin, ConfigObject branch) {
                // preCallback returns true for every branch, NodeSpec or not.
                if (branch instanceof NodeSpec) {
                  NodeSpec spec = (NodeSpec) branch;
                  spec.rsetAER(baseSet, true);
                }
                return true;
            }           
        };
        pushdownMER.recurse(this);
    }

    /**
     * Priority here is Comparison, DeciderCall, IsPresent, IsAbsent, NOT, Compound, BooleanItem,
     * True, then False. The design-time cache and getTruncatable both use this order, not the one
     * in getCurrentChoice.
     */
    private Object getConditionChoice() {
        if (_comparison != null) {
            return _comparison;
        }
        if  (  _deciderCall  !=  null  )  { 
            return _deciderCall;
        }
        if  (  _isPresent  !=  null  )  { 
            return _isPresent;
        }
        if  (  _isAbsent  !=  null  )  { 
            return _isAbsent;
        }
        if (_nOT_Condition != null) {
            return _nOT_Condition;
        }
        else if  (  _compoundCondition  !=  null  )  { 
            return _compoundCondition;
        }
        else if  (  _booleanItem  !=  null  )  { 
            return _booleanItem;
        }
        else if  (  _true  !=  null  )  { 
            return _true;
        }
        else if  (  _false  !=  null  )  { 
            return _false;
        }
        return null;
    }

    /**
     * Returns the strategy set by buildRunTime; it is null before that build or after
     * unbuildRunTime, so callers must build first.
     */
    ConditionEvaluation getConditionEvaluation() {
        return r_evaluation;
    }    

    public List<SearchableString> getSearchableStrings() {
        // Adds to the default strings one extra entry for each Property in the subtree whose value
        // is a non-empty ListPropertyValue.
        final List<SearchableString> strings = SearchableStringProvider.DEFAULT.getSearchableStrings(this);
        ConfigObjectRecursion  nonDisplaySearchables=new ConfigObjectRecursion(  )  {
            public void postCallback(ConfigObject origin,ConfigObject branch)  {
                if  (  branch  instanceof  Property  )  {
                    Object  value=(  (  Property  )  branch  ).  getValue(  );
                    if  (  value  instanceof  ListPropertyValue  )  {
                        List<String> listSrings=(  (  ListPropertyValue  )  value   ).  getListOfStrings(  );
                        // Items are joined with a comma after each one and the last comma is then
                        // removed. Example: ["a","b"] becomes "a,b", tagged with the list value as
                        // context and the description "list".
                        if  (  listSrings  !=  null  &&  !  listSrings.  isEmpty(  )  )  {
                            StringBuilder sb=new StringBuilder(  );
                            for  (  String listItem:  listSrings)  {
                                sb.  append(  listItem  ).  append(  ","  );
                            }
                            //remove the extra comma
                            sb  .  replace(  sb  .  length(  )-1,
                                    sb  .  length(  ),
                                    ""  );
                            strings.  add(  new  SearchableString(  Condition  .  this,
                                    sb  .  toString(  )  ).  withContextObject(  value  )  .  withContextDescription(  "list"  )  );
                        }
                    }
                }
            }
        };
        nonDisplaySearchables.recurse(this);
        return strings;
    }

    boolean rEvaluate(ActionRuntime runtime) throws ActionException, SkipAction, ActionRuntime.BreakpointBreak {
        // Tracing brackets the call only when detailed trace is enabled. If the strategy throws,
        // the "evaluated" line is never written and the exception propagates.
        if (runtime.isDetailedTraceEnabled()) {
            runtime.trace("evaluating "+getReportingKey());
        }
        // Needs a strategy from buildRunTime; a condition with no choice set gets none there.
        boolean result = r_evaluation.evaluate(runtime);
        if (runtime.isDetailedTraceEnabled()) {
            runtime.trace("evaluated "+getReportingKey()+" as "+(result?"TRUE":"FALSE"));
        }
        return result;
    }

    /**
     * Answers with the presence test of the IsPresent object.
     */
    private class IsPresentEvaluation implements ConditionEvaluation {
        public boolean evaluate(ActionRuntime runtime) throws ActionException, SkipAction {
            return _isPresent.evaluatePresent(runtime);
        }
    }

    private class IsAbsentEvaluation implements ConditionEvaluation {
        public boolean evaluate(ActionRuntime runtime) throws ActionException, SkipAction {
            // Uses the same presence test as IsPresentEvaluation and inverts its result.
            return (!_isAbsent.evaluatePresent(runtime));
        }
    }

    /**
     * Constant result; the runtime is not consulted.
     */
    private class TrueEvaluation implements ConditionEvaluation {
        public boolean evaluate(ActionRuntime runtime) throws ActionException, SkipAction {
            return true;
        }
    }

    private class FalseEvaluation implements ConditionEvaluation {
        public boolean evaluate(ActionRuntime runtime) throws ActionException, SkipAction {
            return false;
        }
    }

    private class BooleanEvaluation implements ConditionEvaluation {
        public boolean evaluate(ActionRuntime runtime) throws ActionException, SkipAction {
            // A null lookup result counts as false. The design-time build marks a BooleanItem
            // whose business class is not Boolean as unusable.
            Boolean b = (Boolean)runtime.getObjectFromNodeSpec(_booleanItem);
            return (b != null) && (b.booleanValue());
        }
    }
}
