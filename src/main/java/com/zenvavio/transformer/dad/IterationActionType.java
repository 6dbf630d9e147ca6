/*
 * Abstract base for iteration actions built on ActionSteps, holding a list of ActionExceptionRule
 * children, an optional body OutputScope, an optional tag Literal and a required repeat-counter
 * Name. Each mutator updates the field, attaches nested objects to this parent with
 * setContainingObject and setChildState, and fires a notification. The design-time build runs in
 * phases: phase one prepares a RepeatCounterDadNode from the stdlib Integer type, phase two clears
 * bound variables, builds the body scope, then dedupes the counter name; unbuildDesignTime drops
 * that state so the next build recreates it. init must run before the list accessors, since it
 * creates the rule list.
 */
package com.zenvavio.transformer.dad;

import com.zenvavio.transformer.configfiles.ConfigDecodable;
import com.zenvavio.transformer.configfiles.ConfigDecodableDecoder;
import com.zenvavio.transformer.configfiles.ConfigFileStructureException;
import com.zenvavio.transformer.configfiles.ConfigObject;
import com.zenvavio.transformer.configfiles.ConfigUpdater;
import com.zenvavio.transformer.configfiles.DescriptorsContainer;
import com.zenvavio.transformer.configfiles.ErrorReportRecursion;
import com.zenvavio.transformer.configfiles.OrderedXMLFieldDescriptors;
import com.zenvavio.transformer.configfiles.SmartReference;
import com.zenvavio.transformer.configfiles.XMLFieldDescriptor;
import com.zenvavio.transformer.configfiles.configfilegroups.BusinessObjectTypes;
import com.zenvavio.transformer.dad.simpletypes.Literal;
import com.zenvavio.transformer.dad.simpletypes.Name;
import com.zenvavio.transformer.util.LazyList;
import com.zenvavio.validation.ValidatedValue;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public abstract class IterationActionType extends ActionSteps implements Interuptable {

    /**
     * The list of ActionExceptionRule objects contained in this object
     */
    private List<ActionExceptionRule> _actionExceptionRule;

    /**
     * Scope for the Body
     */
    private OutputScope _scopeB;

    /**
     * Literal to show on the action
     */
    private Literal _tag;

    /**
     * The Name (without node type) of the counter
     */
    private Name _repeatCounter;

    public ActionExceptionRule getActionExceptionRule(int index) {
        return _actionExceptionRule.get(index);
    }

    public int getActionExceptionRuleCount() {
        return _actionExceptionRule.size();
    }

    public int indexOfActionExceptionRule(ActionExceptionRule aValue) {
        return _actionExceptionRule.indexOf(aValue);
    }

    /**
     * The rule is appended, adopted by this object, and reported at its new last position, which
     * is the count minus one after the add.
     */
    public void addActionExceptionRule(ActionExceptionRule aValue, ConfigUpdater originator) {
        if (aValue == null) {
            throw new IllegalArgumentException("Cannot add a null value to a list");
        }
        _actionExceptionRule.add(aValue);
        aValue.setContainingObject(this, "ActionExceptionRule");
        setChildState(aValue);
        fireInsertedNotification("ActionExceptionRule", getActionExceptionRuleCount() - 1, aValue, originator);
    }

    public void addActionExceptionRule(int index, ActionExceptionRule aValue, ConfigUpdater originator) {
        if (aValue == null) {
            throw new IllegalArgumentException("Cannot add a null value to a list");
        }
        _actionExceptionRule.add(index, aValue);
        aValue.setContainingObject(this, "ActionExceptionRule");
        setChildState(aValue);
        fireInsertedNotification("ActionExceptionRule", index, aValue, originator);
    }

    /**
     * The old rule is finished before it leaves the list; an index out of range fails in the
     * list's get before anything changes.
     */
    public void removeActionExceptionRule(int index, ConfigUpdater originator) {
        ActionExceptionRule existing = getActionExceptionRule(index);
        if (existing != null) {
            existing.finished();
        }
        _actionExceptionRule.remove(index);
        if (existing != null) {
            fireDeletedNotification("ActionExceptionRule", index, existing, originator);
        }
    }

    /**
     * The rule is located with indexOf, so an element equal to the target is removed even if it is
     * not the same instance.
     */
    public void removeActionExceptionRule(ActionExceptionRule target, ConfigUpdater originator) {
        int index = _actionExceptionRule.indexOf(target);
        if (index == -1) {
            throw new IllegalArgumentException("target object not present");
        }
        removeActionExceptionRule(index, originator);
    }

    /**
     * The displaced rule is finished, the new one is adopted in its place, and the notification
     * carries both at the same index.
     */
    public void setActionExceptionRule(int index, ActionExceptionRule aValue, ConfigUpdater originator) {
        if (aValue == null) {
            throw new IllegalArgumentException("Cannot set a null value in a list");
        }
        ActionExceptionRule existing = getActionExceptionRule(index);
        if (existing != null) {
            existing.finished();
        }
        _actionExceptionRule.set(index, aValue);
        aValue.setContainingObject(this, "ActionExceptionRule");
        setChildState(aValue);
        fireChangedNotification("ActionExceptionRule", index, existing, aValue, originator);
    }

    public void replaceActionExceptionRule(ActionExceptionRule oldValue, ActionExceptionRule newValue, ConfigUpdater originator) {
        if (newValue == null) {
            throw new IllegalArgumentException("Cannot replace a value in a list with null");
        }
        int index = _actionExceptionRule.indexOf(oldValue);
        if (index == -1) {
            throw new IllegalArgumentException("target object not present");
        }
        setActionExceptionRule(index, newValue, originator);
    }

    /**
     * newIndex counts positions after the removal: for [A,B,C], moving 0 to 2 removes A to give
     * [B,C], then inserts at 2 to give [B,C,A]. The same object is reported as both old and new
     * value.
     */
    public void resequenceActionExceptionRule(int oldIndex, int newIndex, ConfigUpdater originator) {
        ActionExceptionRule oldValue = _actionExceptionRule.remove(oldIndex);
        _actionExceptionRule.add(newIndex, oldValue);
        fireResequencedNotification("ActionExceptionRule", oldIndex, oldValue, newIndex, oldValue, originator);
    }

    public OutputScope getScopeB() {
        return _scopeB;
    }

    /**
     * Null is allowed and clears the body scope; any previous scope is finished before it is
     * replaced, and only a non-null scope is adopted.
     */
    public void setScopeB(OutputScope aValue, ConfigUpdater originator) {
        OutputScope existing = getScopeB();
        if (existing != null) {
            existing.finished();
        }
        _scopeB = aValue;
        if (aValue != null) {
            aValue.setContainingObject(this, "ScopeB");
            setChildState(aValue);
        }
        fireChangedNotification("ScopeB", -1, existing, aValue, originator);
    }

    public Literal getTag() {
        return _tag;
    }

    /**
     * The tag and counter are simple values, so unlike the rules and scope they are not adopted or
     * finished.
     */
    public void setTag(Literal aValue, ConfigUpdater originator) {
        Literal existing = getTag();
        _tag = aValue;
        fireChangedNotification("tag", -1, existing, aValue, originator);
    }

    public Name getRepeatCounter() {
        return _repeatCounter;
    }

    public void setRepeatCounter(Name aValue, ConfigUpdater originator) {
        Name existing = getRepeatCounter();
        _repeatCounter = aValue;
        fireChangedNotification("repeatCounter", -1, existing, aValue, originator);
    }

    @Override
    public void init() {
        super.init();
        // The rule list is created here, so its accessors depend on init having run first.
        _actionExceptionRule = new ArrayList<>();
        _scopeB = null;
        _tag = null;
        _repeatCounter = null;
    }

    @Override
    protected void endConstructionImpl(ConfigDecodableDecoder decoder, ConfigDecodable parent) throws ConfigFileStructureException {
        super.endConstructionImpl(decoder, parent);
        ConfigObject.endConstruction(IterationActionTypeDescriptorsHolder.DESCRIPTORS_CONTAINER.getLocalDescriptors(), IterationActionTypeDescriptorsHolder.DESCRIPTORS_CONTAINER.getLocalDescriptorsOffset(), false, this);
    }

    private static class IterationActionTypeDescriptorsHolder {

        private static final DescriptorsContainer DESCRIPTORS_CONTAINER;

        static {
            // The container layers this class's four fields after the ActionSteps descriptors.
            DESCRIPTORS_CONTAINER = new DescriptorsContainer(IterationActionType.class, ActionSteps.getActionStepsDescriptors(), makeIterationActionTypeDescriptors(), null);
        }
    }

    private static Collection<XMLFieldDescriptor> makeIterationActionTypeDescriptors() {
        List<XMLFieldDescriptor> l = new ArrayList<>();
        // The only descriptor with upper bound -1, matching the list field; ScopeB is a single
        // optional element.
        l.add(new XMLFieldDescriptor("ActionExceptionRule", "tmd:ActionExceptionRule", XMLFieldDescriptor.ELEMENT_REP, 0, -1));
        l.add(new XMLFieldDescriptor("ScopeB", "tmd:OutputScope", XMLFieldDescriptor.ELEMENT_REP, 0, 1));
        l.add(new XMLFieldDescriptor("tag", "tmd:Literal", XMLFieldDescriptor.ATTRIBUTE_REP, 0, 1));
        // Lower bound 1 makes repeatCounter the one required attribute of this class.
        l.add(new XMLFieldDescriptor("repeatCounter", "tmd:Name", XMLFieldDescriptor.ATTRIBUTE_REP, 1, 1));
        return l;
    }

    protected static OrderedXMLFieldDescriptors getIterationActionTypeDescriptors() {
        return IterationActionTypeDescriptorsHolder.DESCRIPTORS_CONTAINER.getDescriptors();
    }

    protected OrderedXMLFieldDescriptors getDescriptors() {
        return getIterationActionTypeDescriptors();
    }

    @Override
    protected ConfigObject[] getFieldValuesOfTypeNested() {
        // Starts from the superclass's nested values and adds the rules only when the list is
        // non-empty and the scope only when set. An empty result returns the shared empty array; a
        // result already held as a ConfigObject array is returned as is, otherwise it is copied
        // element by element.
        Object list = super.getFieldValuesOfTypeNested();
        if (_actionExceptionRule.size() > 0) {
            list = LazyList.add(list, _actionExceptionRule);
        }
        if (_scopeB != null) {
            list = LazyList.add(list, _scopeB);
        }
        int size = LazyList.size(list);
        if (size == 0) {
            return EMPTY_NESTEDOBJ_ARRAY;
        }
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
    protected ValidatedValue[] getFieldValuesOfTypeSimple() {
        // Same scheme as the nested values, for the two simple attributes, adding each only when
        // non-null.
        Object list = super.getFieldValuesOfTypeSimple();
        if (_tag != null) {
            list = LazyList.add(list, _tag);
        }
        if (_repeatCounter != null) {
            list = LazyList.add(list, _repeatCounter);
        }
        int size = LazyList.size(list);
        if (size == 0) {
            return EMPTY_SIMPLE_ARRAY;
        }
        if (list instanceof ValidatedValue[]) {
            return (ValidatedValue[]) list;
        }
        ValidatedValue[] a = new ValidatedValue[size];
        for (int i = 0; i < size; i++) {
            a[i] = (ValidatedValue) LazyList.get(list, i);
        }
        return a;
    }

    /**
     * Created with the object itself, so it always exists; design-time phases only clear and
     * refill its variables.
     */
    BoundVariablesDadNode d_boundVarsDadNode = new BoundVariablesDadNode(this);

    /**
     * Null until phase one of the design-time build, and reset to null by unbuildDesignTime.
     */
    RepeatCounterDadNode d_repeatCounterDadNode;
    /* ****** Design Time ****** */

    /**
     * Clean out all the design time references
     */
    @Override
    protected void unbuildDesignTime() {
        super.unbuildDesignTime();
        // Dropping the counter node makes the next phase-one build create a fresh one.
        d_boundVarsDadNode.clearVarsInScope();
        d_repeatCounterDadNode = null;
    }

    /**
     * First phase of design time build for children, before building this node
     */
    protected void buildDesignTime1PreChildren() {
        // The stdlib Integer type must exist, or the build stops with IllegalStateException. An
        // existing counter node is kept and just renamed only when it still delegates to Integer's
        // simple node; otherwise a new one is made, which is always the case after
        // unbuildDesignTime.
        BusinessObjectTypes types = BusinessObjectTypes.getBusinessObjectTypes(getProject());
        BusinessObjectType bot = types.getBOTForName("Integer");
        if (bot == null) {
            throw new IllegalStateException("Stdlib not available");
        }
        DadNode botDadNode = bot.getSimpleDadNode();
        if (d_repeatCounterDadNode != null //
                && botDadNode.equals(d_repeatCounterDadNode.getDelegate())) {
            d_repeatCounterDadNode.setName(_repeatCounter);
        } else {
            d_repeatCounterDadNode = new RepeatCounterDadNode(getProject(), _repeatCounter);
        }
    }

    /**
     * First phase of design time build for children, after building this node
     */
    protected void buildDesignTime1PostChildren() {
        // Runs after the superclass and children so the body scope is marked as a scope path once
        // they are built.
        super.buildDesignTime1PostChildren();
        if (_scopeB != null) {
            _scopeB.d_isScopePath = true;
        }
    }

    /**
     * Second phase of design time build for children, before building this node
     */
    protected void buildDesignTime2PreChildren() {
        // Bound variables are cleared on every phase-two pass; the body scope is built only when
        // the root is a NamedActionSet and a scope exists, using the ActionStep that holds this
        // action.
        d_boundVarsDadNode.clearVarsInScope();
        if (getRootObject() instanceof NamedActionSet && _scopeB != null) {
            NamedActionSet nas = (NamedActionSet) getRootObject();
            ActionStep aStep = ActionStep.getActionStep(this);
            _scopeB.buildDesignTime(nas, aStep);
        }
    }

    /**
     * Second phase of design time build for children, after building this node
     */
    protected void buildDesignTime2PostChildren() {
        // The counter name is checked for clashes under the label "Repeat Counter" before
        // primitive problems are checked.
        ActionStep.dedupeSpecifier(_repeatCounter, "Repeat Counter", this);
        checkPrimitiveProblems();
    }

    public void reportNonPrimitiveProblems(ErrorReportRecursion recursion) {
        // An error is added only when the reference state is TICKETY_BOO yet no counter node was
        // built.
        if (this.getReferenceState() == SmartReference.TICKETY_BOO
                && d_repeatCounterDadNode == null) {
            recursion.appendErrorMessage("Integer BOT not available - check stdlib");
        }
    }

    /**
     * If the parent does not end with Return, or the thing contains any
     * breaks/continues, return false
     */
    public boolean endsWithReturn() {
        // Any break or continue in the body means control can leave without reaching the final
        // Return, so this gives false.
        return super.endsWithReturn() && //
                !containsBreakOrContinue();
    }

    /**
     * Checks each direct step for a break or continue, then recurses into a nested RepeatAction or
     * ForEach; for example, a step whose ForEach body holds a continue makes this true.
     */
    public boolean containsBreakOrContinue() {
        for (int i = 0; i < getActionStepCount(); i++) {
            ActionStep as = getActionStep(i);
            if (as.getBreak() != null //
                    || as.getContinue() != null) {
                return true;
            }
            RepeatAction ra = as.getRepeatAction();
            if (ra != null && ra.containsBreakOrContinue()) {
                return true;
            }
            ForEach fe = as.getForEach();
            if (fe != null && fe.containsBreakOrContinue()) {
                return true;
            }
        }
        return false;
    }

    public DadNode getRepeatCounterDadNode() {
        return d_repeatCounterDadNode;
    }

    public DadNode getOutputPosnSpecifierDadNode() {
        // Null when there is no body scope.
        return _scopeB == null ? null : _scopeB.getOutputPosnSpecifierDadNode();
    }

    DadNode getBoundVarsDadNode() {
        return d_boundVarsDadNode;
    }

    /**
     * Adds nothing at this level; subclasses can override it.
     */
    protected void addBoundVariableDadNodes(List<DadNode> list) {
    }

}
