/*
 * Defines a test definition that holds an ordered list of references to validation rule sets. The
 * list is edited only through list-style accessors. Each edit fires an insert, delete, change or
 * resequence notification that carries the affected index. Newly added or set references are
 * registered through setReferenceState, and replaced or removed references get finished() first. A
 * lazily built descriptor holder adds the reference element to the inherited descriptors, and
 * getFieldValuesOfTypeSmartReference merges these references with the inherited ones.
 */
package com.zenvavio.transformer.dad;

import com.zenvavio.transformer.configfiles.ConfigDecodable;
import com.zenvavio.transformer.configfiles.ConfigDecodableDecoder;
import com.zenvavio.transformer.configfiles.ConfigFileStructureException;
import com.zenvavio.transformer.configfiles.ConfigObject;
import com.zenvavio.transformer.configfiles.ConfigUpdater;
import com.zenvavio.transformer.configfiles.DescriptorsContainer;
import com.zenvavio.transformer.configfiles.GroupName;
import com.zenvavio.transformer.configfiles.OrderedXMLFieldDescriptors;
import com.zenvavio.transformer.configfiles.SmartReference;
import com.zenvavio.transformer.configfiles.XMLFieldDescriptor;
import com.zenvavio.transformer.dad.smartreferences.ValidationRuleSetReference;
import com.zenvavio.transformer.util.LazyList;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class ValidationRuleSetTestDefinition
        extends MDGRelatedTestDefinition {
    /**
     * Created in init, so every accessor needs init to have run first; the add and set methods
     * reject null entries.
     */
    private List<ValidationRuleSetReference> _ruleSetReference;

    public ValidationRuleSetReference getRuleSetReference(int index) {
        return (_ruleSetReference.get(index));
    }

    public int getRuleSetReferenceCount() {
        return (_ruleSetReference.size());
    }

    public int indexOfRuleSetReference(ValidationRuleSetReference aValue) {
        return (_ruleSetReference.indexOf(aValue));
    }

    /**
     * The notification index is the new last position; for example, appending to a list of two
     * gives count 3 and index 2.
     */
    public void addRuleSetReference(ValidationRuleSetReference aValue, ConfigUpdater originator) {
        if (aValue == null)
            throw new IllegalArgumentException("Cannot add a null value to a list");
        _ruleSetReference.add(aValue);
        setReferenceState(aValue);
        fireInsertedNotification("RuleSetReference", getRuleSetReferenceCount() - 1, aValue, originator);
    }

    /**
     * ArrayList.add throws IndexOutOfBoundsException for an index above the size, before any state
     * change or notification.
     */
    public void addRuleSetReference(int index, ValidationRuleSetReference aValue, ConfigUpdater originator) {
        if (aValue == null)
            throw new IllegalArgumentException("Cannot add a null value to a list");
        _ruleSetReference.add(index, aValue);
        setReferenceState(aValue);
        fireInsertedNotification("RuleSetReference", index, aValue, originator);
    }

    /**
     * getRuleSetReference throws on a bad index before anything changes; the old reference is
     * finished before it leaves the list.
     */
    public void removeRuleSetReference(int index, ConfigUpdater originator) {
        ValidationRuleSetReference existing = getRuleSetReference(index);
        if (existing != null) {
            existing.finished();
        }
        _ruleSetReference.remove(index);
        if (existing != null) {
            fireDeletedNotification("RuleSetReference", index, existing, originator);
        }
    }

    /**
     * indexOf compares with equals, so only the first equal entry is removed.
     */
    public void removeRuleSetReference(ValidationRuleSetReference target, ConfigUpdater originator) {
        int index = _ruleSetReference.indexOf(target);
        if (index == -1) {
            throw new IllegalArgumentException("target object not present");
        }
        removeRuleSetReference(index, originator);
    }

    /**
     * The old reference is finished and the new one registered, and the change notification
     * carries both of them at the same index.
     */
    public void setRuleSetReference(int index, ValidationRuleSetReference aValue, ConfigUpdater originator) {
        if (aValue == null)
            throw new IllegalArgumentException("Cannot set a null value in a list");
        ValidationRuleSetReference existing = getRuleSetReference(index);
        if (existing != null) {
            existing.finished();
        }
        _ruleSetReference.set(index, aValue);
        setReferenceState(aValue);
        fireChangedNotification("RuleSetReference", index, existing, aValue, originator);
    }

    public void replaceRuleSetReference(ValidationRuleSetReference oldValue, ValidationRuleSetReference newValue, ConfigUpdater originator) {
        if (newValue == null)
            throw new IllegalArgumentException("Cannot replace a value in a list with null");
        int index = _ruleSetReference.indexOf(oldValue);
        if (index == -1) {
            throw new IllegalArgumentException("target object not present");
        }
        setRuleSetReference(index, newValue, originator);
    }

    /**
     * newIndex applies to the list after removal; for example, [A, B, C] with oldIndex 0 and
     * newIndex 2 becomes [B, C] and then [B, C, A], and the notification passes A as both the old
     * and the new value.
     */
    public void resequenceRuleSetReference(int oldIndex, int newIndex, ConfigUpdater originator) {
        ValidationRuleSetReference oldValue = _ruleSetReference.remove(oldIndex);
        _ruleSetReference.add(newIndex, oldValue);
        fireResequencedNotification("RuleSetReference", oldIndex, oldValue, newIndex, oldValue, originator);
    }

    public void init() {
        super.init();
        _ruleSetReference = new ArrayList<ValidationRuleSetReference>();
    }

    protected void endConstructionImpl(ConfigDecodableDecoder decoder, ConfigDecodable parent)
            throws ConfigFileStructureException {
        super.endConstructionImpl(decoder, parent);
        ConfigObject.endConstruction(ValidationRuleSetTestDefinitionDescriptorsHolder.DESCRIPTORS_CONTAINER.getLocalDescriptors(),
                ValidationRuleSetTestDefinitionDescriptorsHolder.DESCRIPTORS_CONTAINER.getLocalDescriptorsOffset(),
                false,
                this);
    }

    /**
     * Built on first access of DESCRIPTORS_CONTAINER, which chains the MDGRelatedTestDefinition
     * descriptors before this class's single local field.
     */
    private static class ValidationRuleSetTestDefinitionDescriptorsHolder {
        private static final DescriptorsContainer DESCRIPTORS_CONTAINER =
                new DescriptorsContainer(ValidationRuleSetTestDefinition.class,
                        MDGRelatedTestDefinition.getMDGRelatedTestDefinitionDescriptors(),
                        makeValidationRuleSetTestDefinitionDescriptors(),
                        null);
    }

    private static Collection<XMLFieldDescriptor> makeValidationRuleSetTestDefinitionDescriptors() {
        List<XMLFieldDescriptor> l = new ArrayList<XMLFieldDescriptor>();
        // The references are written as repeated child elements typed as
        // tmd:ValidationRuleSetReference, under the same name used in the list notifications.
        l.add(new XMLFieldDescriptor("RuleSetReference", "tmd:ValidationRuleSetReference", XMLFieldDescriptor.ELEMENT_REP, 1, -1));
        return l;
    }

    protected static OrderedXMLFieldDescriptors getValidationRuleSetTestDefinitionDescriptors() {
        return ValidationRuleSetTestDefinitionDescriptorsHolder.DESCRIPTORS_CONTAINER.getDescriptors();
    }

    protected OrderedXMLFieldDescriptors getDescriptors() {
        return getValidationRuleSetTestDefinitionDescriptors();
    }

    /**
     * Starts from the inherited references and passes this list to LazyList.add only when it is
     * non-empty; an empty result returns the shared EMPTY_SMARTREF_ARRAY, an existing
     * SmartReference[] is returned as is, and otherwise each element is copied into a new array.
     */
    protected SmartReference[] getFieldValuesOfTypeSmartReference() {
        Object list = super.getFieldValuesOfTypeSmartReference();
        if (_ruleSetReference.size() > 0) {
            list = LazyList.add(list, _ruleSetReference);
        }
        int size = LazyList.size(list);
        if (size == 0)
            return (EMPTY_SMARTREF_ARRAY);
        if (list instanceof SmartReference[])
            return ((SmartReference[]) list);
        SmartReference[] a = new SmartReference[size];
        for (int i = 0; i < size; ++i) {
            a[i] = (SmartReference) LazyList.get(list, i);
        }
        return a;
    }

    /**
     * String.replaceFirst treats the message-definition-groups name as a regular expression and
     * swaps its first match for the validation-rule-sets name, so this test's folder follows the
     * validation group; a null folder name is returned unchanged.
     */
    public String getFolderName(boolean forTestData) {
        String rtn = super.getFolderName(forTestData);
        if (rtn != null) {
            rtn = rtn.replaceFirst(GroupName.MESSAGE_DEFINITION_GROUPS.toString(), GroupName.VALIDATION_RULE_SETS.toString());
        }
        return rtn;
    }
}
