/*
 * Base configuration object for action steps, holding an optional description, a list of action
 * exception rules and a disabled flag. Each setter and list mutator updates the field, then fires
 * a change notification that names the property and passes the originator. init creates the rule
 * list, which the list methods and getFieldValuesOfTypeNested need to be non-null. Lazily built
 * descriptors with no parent descriptors drive endConstructionImpl, and the two
 * getFieldValuesOfType methods report the nested rules and the description.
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
import com.zenvavio.transformer.dad.simpletypes.Description;
import com.zenvavio.transformer.util.LazyList;
import com.zenvavio.validation.ValidatedValue;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

// Base for action steps

public class ActionStepBase
        extends ConfigObject {

    /* property private storage */

    private Description  _description;
    /**
     * Created empty by init; add and set reject null, so rules are linked to this step as their
     * container.
     */
    private List<ActionExceptionRule>  _actionExceptionRule;
    /**
     * Reported as a boolean attribute and not included among the simple values.
     */
    private boolean  _disabled;

    /* public getter & setter methods for directly held properties */

    // property Description
    public Description getDescription() {
        return _description;
    }

    public void setDescription(
            Description aValue,
            ConfigUpdater originator) {
        Description existing = getDescription();
        _description = aValue;
        // Index -1 marks a single-valued property in the notification; null is accepted and clears
        // the description.
        fireChangedNotification("Description", -1, existing, aValue, originator);
    }

    // property actionExceptionRule
    public ActionExceptionRule getActionExceptionRule(
            int index) {
        // Throws IndexOutOfBoundsException when the index is outside 0..count-1.
        return _actionExceptionRule.get(index);
    }

    public int getActionExceptionRuleCount() {
        return _actionExceptionRule.size();
    }

    public int indexOfActionExceptionRule(
            ActionExceptionRule aValue) {
        return _actionExceptionRule.indexOf(aValue);
    }

    public void addActionExceptionRule(
            ActionExceptionRule aValue,
            ConfigUpdater originator) {
        if (aValue == null) {
            throw new IllegalArgumentException("Cannot add a null value to a list");
        }
        // Appends, then links the rule and sets its child state before notifying, at index
        // count-1, e.g. 0 rules before gives index 0.
        _actionExceptionRule.add(aValue);
        aValue.setContainingObject(this, "ActionExceptionRule");
        this.setChildState(aValue);
        fireInsertedNotification("ActionExceptionRule", getActionExceptionRuleCount() - 1, aValue, originator);
    }

    public void addActionExceptionRule(
            int index,
            ActionExceptionRule aValue,
            ConfigUpdater originator) {
        if (aValue == null) {
            throw new IllegalArgumentException("Cannot add a null value to a list");
        }
        // An index beyond the size throws here, so nothing is linked or notified.
        _actionExceptionRule.add(index, aValue);
        aValue.setContainingObject(this, "ActionExceptionRule");
        this.setChildState(aValue);
        fireInsertedNotification("ActionExceptionRule", index, aValue, originator);
    }

    public void removeActionExceptionRule(
            int index,
            ConfigUpdater originator) {
        // An invalid index throws before any rule is finished.
        ActionExceptionRule existing = getActionExceptionRule(index);
        if (existing != null) {
            // The rule is finished before removal, and the deleted notification reports its former
            // index.
            existing.finished();
        }
        _actionExceptionRule.remove(index);
        if (existing != null) {
            fireDeletedNotification("ActionExceptionRule", index, existing, originator);
        }
    }

    public void removeActionExceptionRule(
            ActionExceptionRule target,
            ConfigUpdater originator) {
        // Matches by equals and removes only the first equal rule.
        int index = _actionExceptionRule.indexOf(target);
        if (index == -1) {
            throw new IllegalArgumentException("target object not present");
        }
        removeActionExceptionRule(index, originator);
    }

    public void setActionExceptionRule(
            int index,
            ActionExceptionRule aValue,
            ConfigUpdater originator) {
        if (aValue == null) {
            throw new IllegalArgumentException("Cannot set a null value in a list");
        }
        // The displaced rule is finished before the new one takes its place; the notification
        // carries both.
        ActionExceptionRule existing = getActionExceptionRule(index);
        if (existing != null) {
            existing.finished();
        }
        _actionExceptionRule.set(index, aValue);
        aValue.setContainingObject(this, "ActionExceptionRule");
        this.setChildState(aValue);
        fireChangedNotification("ActionExceptionRule", index, existing, aValue, originator);
    }

    public void replaceActionExceptionRule(
            ActionExceptionRule oldValue,
            ActionExceptionRule newValue,
            ConfigUpdater originator) {
        if (newValue == null) {
            throw new IllegalArgumentException("Cannot replace a value in a list with null");
        }
        // Locates the first equal rule and delegates, so the same finish, link and notify steps
        // apply.
        int index = _actionExceptionRule.indexOf(oldValue);
        if (index == -1) {
            throw new IllegalArgumentException("target object not present");
        }
        setActionExceptionRule(index, newValue, originator);
    }

    public void resequenceActionExceptionRule(
            int oldIndex,
            int newIndex,
            ConfigUpdater originator) {
        // newIndex counts against the shortened list, e.g. [A,B,C] with oldIndex 2 and newIndex 0
        // gives [C,A,B].
        ActionExceptionRule oldValue = _actionExceptionRule.remove(oldIndex);
        _actionExceptionRule.add(newIndex, oldValue);
        fireResequencedNotification("ActionExceptionRule", oldIndex, oldValue, newIndex, oldValue, originator);
    }



    // property disabled
    public boolean getDisabled() {
        return _disabled;
    }

    public void setDisabled(
            boolean aValue,
            ConfigUpdater originator) {
        boolean existing = getDisabled();
        // The old and new values are boxed for the notification.
        _disabled = aValue;
        fireChangedNotification("disabled", -1, Boolean.valueOf(existing), Boolean.valueOf(aValue), originator);
    }



    /* life cycle methods */

    public void init() {
        // Resets every property and replaces the rule list with a new empty one.
        _description = null;
        _actionExceptionRule = new ArrayList<ActionExceptionRule>();
        _disabled = false;
    }

    protected void endConstructionImpl(
            ConfigDecodableDecoder decoder,
            ConfigDecodable parent)
            throws ConfigFileStructureException {
        // The parent completes its fields before this class's local descriptors, from their
        // offset, complete the step's own.
        super.endConstructionImpl(decoder, parent);
        ConfigObject.endConstruction(ActionStepBaseDescriptorsHolder.DESCRIPTORS_CONTAINER.getLocalDescriptors(), ActionStepBaseDescriptorsHolder.DESCRIPTORS_CONTAINER.getLocalDescriptorsOffset(), false, this);
    }

    /* persistence related methods */
    // holds the descriptors shared by all instances, created on first use
    private static class ActionStepBaseDescriptorsHolder {
        /**
         * Passes null as parent descriptors, so only this class's three descriptors are used; the
         * holder builds them once, on first access.
         */
        private static final DescriptorsContainer DESCRIPTORS_CONTAINER = new DescriptorsContainer(ActionStepBase.class, null, makeActionStepBaseDescriptors(), null);
    }

    private static Collection<XMLFieldDescriptor> makeActionStepBaseDescriptors() {
        List<XMLFieldDescriptor> l = new ArrayList<XMLFieldDescriptor>();
        // The order here fixes the descriptor order: the description and the rules as elements,
        // disabled as an attribute.
        l.add(new XMLFieldDescriptor("Description", "tmd:Description", XMLFieldDescriptor.ELEMENT_REP, 0, 1));
        l.add(new XMLFieldDescriptor("ActionExceptionRule", "tmd:ActionExceptionRule", XMLFieldDescriptor.ELEMENT_REP, 0, -1));
        l.add(new XMLFieldDescriptor("disabled", "xs:boolean", XMLFieldDescriptor.ATTRIBUTE_REP, 0, 1));
        return l;
    }

    protected static OrderedXMLFieldDescriptors getActionStepBaseDescriptors() {
        return ActionStepBaseDescriptorsHolder.DESCRIPTORS_CONTAINER.getDescriptors();
    }

    protected OrderedXMLFieldDescriptors getDescriptors() {
        return getActionStepBaseDescriptors();
    }

    /**
     * Adds the rules after the parent's nested objects only when there are any.
     */
    protected ConfigObject[] getFieldValuesOfTypeNested() {
        Object list;
        list = super.getFieldValuesOfTypeNested();
        // actionExceptionRule cannot be null
        if (_actionExceptionRule.size() > 0) {
            list = LazyList.add(list, _actionExceptionRule);
        }
        // end of actionExceptionRule
        int size = LazyList.size(list);
        // Returns the shared empty array, the accumulator itself if it is already a
        // ConfigObject[], or a copy of its items.
        if (size == 0) return EMPTY_NESTEDOBJ_ARRAY;
        if (list instanceof ConfigObject[]) return (ConfigObject[]) list;
        ConfigObject[] a = new ConfigObject[size];
        for (int i = 0; i < size; i++) {
            a[i] = (ConfigObject) LazyList.get(list, i);
        }
        return a;
    }

    protected ValidatedValue[] getFieldValuesOfTypeSimple() {
        Object list;
        list = super.getFieldValuesOfTypeSimple();
        // The description is the only simple value this class adds, and only when set.
        if (_description != null) {
            list = LazyList.add(list, _description);
        }
        int size = LazyList.size(list);
        if (size == 0) return EMPTY_SIMPLE_ARRAY;
        if (list instanceof ValidatedValue[]) return (ValidatedValue[]) list;
        ValidatedValue[] a = new ValidatedValue[size];
        for (int i = 0; i < size; i++) {
            a[i] = (ValidatedValue) LazyList.get(list, i);
        }
        return a;
    }

}
