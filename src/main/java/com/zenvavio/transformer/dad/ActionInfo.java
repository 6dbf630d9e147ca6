/*
 * Holds the editable properties of an action definition (a list of action exception rules, a
 * category, a Java class type, an input/output conjunction string and two flags about a specific
 * exception rule set). Each setter and list mutator fires a change notification that carries the
 * property name and the originator. init must run first, because it creates the rule list that the
 * list methods and getFieldValuesOfTypeNested dereference. Descriptors are built once in a holder
 * class and map each property to an XML element or attribute for endConstructionImpl. During the
 * design-time build, buildDesignTime1PreChildren derives d_aerSet and d_aerInconsistency from the
 * flags and the rule count, reportNonPrimitiveProblems reports that inconsistency, and
 * unbuildDesignTime clears both.
 */
package com.zenvavio.transformer.dad;

import com.zenvavio.transformer.configfiles.ConfigDecodable;
import com.zenvavio.transformer.configfiles.ConfigDecodableDecoder;
import com.zenvavio.transformer.configfiles.ConfigFileNamerUtils;
import com.zenvavio.transformer.configfiles.ConfigFileStructureException;
import com.zenvavio.transformer.configfiles.ConfigObject;
import com.zenvavio.transformer.configfiles.ConfigUpdater;
import com.zenvavio.transformer.configfiles.DescriptorsContainer;
import com.zenvavio.transformer.configfiles.ErrorReportRecursion;
import com.zenvavio.transformer.configfiles.GroupName;
import com.zenvavio.transformer.configfiles.OrderedXMLFieldDescriptors;
import com.zenvavio.transformer.configfiles.XMLFieldDescriptor;
import com.zenvavio.transformer.dad.simpletypes.ActionFunctionJavaClassType;
import com.zenvavio.transformer.dad.simpletypes.Literal;
import com.zenvavio.transformer.tbeans.ActionFunction;
import com.zenvavio.transformer.tbeans.Converter;
import com.zenvavio.transformer.tbeans.ValueGenerator;
import com.zenvavio.transformer.util.LazyList;
import com.zenvavio.validation.ValidatedValue;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/*
 * An ActionInfo holds metadata about an action
 * (an ActionFunction, ValueGenerator or Converter)
 */
public class ActionInfo
        extends DGRelatedTBeanInfo
        implements HasCategory, HasActionExceptions {

    /* property private storage */

    private List<ActionExceptionRule>  _actionExceptionRule;
    /**
     * Only checked after the children are built, in buildDesignTime1PostChildren, and only added
     * to the simple values when non-null.
     */
    private Literal  _category;
    /**
     * Selects the base class in getSuperClass, so it must be set before that call or a
     * NullPointerException follows.
     */
    private ActionFunctionJavaClassType  _javaClassType;
    private String  _inputOutputConjunction;
    /**
     * When true, the design-time build fetches a specific ActionExceptionSet; when false, any
     * rules or a true immutability flag are recorded as an inconsistency.
     */
    private boolean  _hasSpecificAERSet;
    private boolean  _specificAERSetIsImmutable;

    /* public getter & setter methods for directly held properties */

    // property actionExceptionRule
    public ActionExceptionRule getActionExceptionRule(
            int index) {
        // Throws IndexOutOfBoundsException for an index outside 0..count-1; the add and set
        // methods reject null, so a returned rule is normally non-null.
        return _actionExceptionRule.get(index);
    }

    public int getActionExceptionRuleCount() {
        return _actionExceptionRule.size();
    }

    public int indexOfActionExceptionRule(
            ActionExceptionRule aValue) {
        return _actionExceptionRule.indexOf(aValue);
    }

    /**
     * Appends the rule; the inserted notification reports count-1 after the add, e.g. with 3 rules
     * already present the new one is announced at index 3.
     */
    public void addActionExceptionRule(
            ActionExceptionRule aValue,
            ConfigUpdater originator) {
        if (aValue == null) {
            throw new IllegalArgumentException("Cannot add a null value to a list");
        }
        _actionExceptionRule.add(aValue);
        // The rule is linked to this container and its child state set before listeners are told,
        // so a listener sees a fully attached child.
        aValue.setContainingObject(this, "ActionExceptionRule");
        this.setChildState(aValue);
        fireInsertedNotification("ActionExceptionRule", getActionExceptionRuleCount() - 1, aValue, originator);
    }

    /**
     * Inserts at index and shifts later rules up; an index beyond the size throws from add before
     * the rule is linked or any notification fires.
     */
    public void addActionExceptionRule(
            int index,
            ActionExceptionRule aValue,
            ConfigUpdater originator) {
        if (aValue == null) {
            throw new IllegalArgumentException("Cannot add a null value to a list");
        }
        _actionExceptionRule.add(index, aValue);
        aValue.setContainingObject(this, "ActionExceptionRule");
        this.setChildState(aValue);
        fireInsertedNotification("ActionExceptionRule", index, aValue, originator);
    }

    public void removeActionExceptionRule(
            int index,
            ConfigUpdater originator) {
        // An invalid index throws here, before anything is finished or removed.
        ActionExceptionRule existing = getActionExceptionRule(index);
        if (existing != null) {
            // The rule is finished before it leaves the list, and the deleted notification reports
            // the index it held.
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
        // indexOf matches by equals, so only the first equal rule is removed.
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
        // The old rule is finished before it is overwritten; the changed notification carries both
        // the old and the new rule at the same index.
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
        // Finds the first rule equal to oldValue and delegates, so the replacement goes through
        // the same finish, link and notify steps as setActionExceptionRule.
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
        // newIndex counts against the list after the removal, e.g. [A,B,C] with oldIndex 0 and
        // newIndex 2 gives [B,C] and then [B,C,A]; the same object is passed as both old and new
        // value.
        ActionExceptionRule oldValue = _actionExceptionRule.remove(oldIndex);
        _actionExceptionRule.add(newIndex, oldValue);
        fireResequencedNotification("ActionExceptionRule", oldIndex, oldValue, newIndex, oldValue, originator);
    }



    // property category
    public Literal getCategory() {
        return _category;
    }

    public void setCategory(
            Literal aValue,
            ConfigUpdater originator) {
        // Stores the value unchecked, null included; index -1 marks a single-valued property in
        // the notification.
        Literal existing = getCategory();
        _category = aValue;
        fireChangedNotification("category", -1, existing, aValue, originator);
    }



    // property javaClassType
    public ActionFunctionJavaClassType getJavaClassType() {
        return _javaClassType;
    }

    public void setJavaClassType(
            ActionFunctionJavaClassType aValue,
            ConfigUpdater originator) {
        ActionFunctionJavaClassType existing = getJavaClassType();
        _javaClassType = aValue;
        fireChangedNotification("javaClassType", -1, existing, aValue, originator);
    }



    // property inputOutputConjunction
    public String getInputOutputConjunction() {
        return _inputOutputConjunction;
    }

    public void setInputOutputConjunction(
            String aValue,
            ConfigUpdater originator) {
        String existing = getInputOutputConjunction();
        _inputOutputConjunction = aValue;
        fireChangedNotification("inputOutputConjunction", -1, existing, aValue, originator);
    }



    // property hasSpecificAERSet
    public boolean getHasSpecificAERSet() {
        return _hasSpecificAERSet;
    }

    public void setHasSpecificAERSet(
            boolean aValue,
            ConfigUpdater originator) {
        boolean existing = getHasSpecificAERSet();
        _hasSpecificAERSet = aValue;
        // The primitives are boxed because the notification takes object values.
        fireChangedNotification("hasSpecificAERSet", -1, Boolean.valueOf(existing), Boolean.valueOf(aValue), originator);
    }



    // property specificAERSetIsImmutable
    public boolean getSpecificAERSetIsImmutable() {
        return _specificAERSetIsImmutable;
    }

    public void setSpecificAERSetIsImmutable(
            boolean aValue,
            ConfigUpdater originator) {
        boolean existing = getSpecificAERSetIsImmutable();
        _specificAERSetIsImmutable = aValue;
        fireChangedNotification("specificAERSetIsImmutable", -1, Boolean.valueOf(existing), Boolean.valueOf(aValue), originator);
    }



    /* life cycle methods */

    public void init() {
        // Parent state is initialised first; the rule list is then replaced with a new empty list
        // and every other property reset to null or false.
        super.init();
        _actionExceptionRule = new ArrayList<ActionExceptionRule>();
        _category = null;
        _javaClassType = null;
        _inputOutputConjunction = null;
        _hasSpecificAERSet = false;
        _specificAERSetIsImmutable = false;
    }

    protected void endConstructionImpl(
            ConfigDecodableDecoder decoder,
            ConfigDecodable parent)
            throws ConfigFileStructureException {
        // Inherited fields are completed first, then this class's local descriptors, starting at
        // its offset, complete its own fields.
        super.endConstructionImpl(decoder, parent);
        ConfigObject.endConstruction(ActionInfoDescriptorsHolder.DESCRIPTORS_CONTAINER.getLocalDescriptors(), ActionInfoDescriptorsHolder.DESCRIPTORS_CONTAINER.getLocalDescriptorsOffset(), false, this);
    }

    /* persistence related methods */

    // holds the descriptors shared by all instances, created on first use
    private static class ActionInfoDescriptorsHolder {
        /**
         * The JVM initialises this nested class on first access, so the combined descriptors
         * (parent's plus this class's) are built once, lazily, under class-initialisation locking.
         */
        private static final DescriptorsContainer DESCRIPTORS_CONTAINER = new DescriptorsContainer(ActionInfo.class, getDGRelatedTBeanInfoDescriptors(), makeActionInfoDescriptors(), null);
    }

    private static Collection<XMLFieldDescriptor> makeActionInfoDescriptors() {
        List<XMLFieldDescriptor> l = new ArrayList<XMLFieldDescriptor>();
        // The order of this list is the order of this class's local descriptors; the rule list is
        // written as elements and every other property as attributes.
        l.add(new XMLFieldDescriptor("ActionExceptionRule", "tmd:ActionExceptionRule", XMLFieldDescriptor.ELEMENT_REP, 0, -1));
        l.add(new XMLFieldDescriptor("category", "tmd:Literal", XMLFieldDescriptor.ATTRIBUTE_REP, 1, 1));
        l.add(new XMLFieldDescriptor("javaClassType", "tmd:ActionFunctionJavaClassType", XMLFieldDescriptor.ATTRIBUTE_REP, 1, 1));
        l.add(new XMLFieldDescriptor("inputOutputConjunction", "xs:string", XMLFieldDescriptor.ATTRIBUTE_REP, 0, 1));
        l.add(new XMLFieldDescriptor("hasSpecificAERSet", "xs:boolean", XMLFieldDescriptor.ATTRIBUTE_REP, 0, 1));
        l.add(new XMLFieldDescriptor("specificAERSetIsImmutable", "xs:boolean", XMLFieldDescriptor.ATTRIBUTE_REP, 0, 1));
        return l;
    }

    protected static OrderedXMLFieldDescriptors getActionInfoDescriptors() {
        return ActionInfoDescriptorsHolder.DESCRIPTORS_CONTAINER.getDescriptors();
    }

    protected OrderedXMLFieldDescriptors getDescriptors() {
        return getActionInfoDescriptors();
    }

    /**
     * Collects nested objects: the parent's first, then the rules only when the list is non-empty.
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
        // An empty result reuses the shared empty array; an accumulator that is already a
        // ConfigObject[] is returned as is, otherwise its items are copied into a new array.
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
        // Only the category and the Java class type are added here, each only when non-null, after
        // the parent's simple values.
        if (_category != null) {
            list = LazyList.add(list, _category);
        }
        if (_javaClassType != null) {
            list = LazyList.add(list, _javaClassType);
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

    /* special guarded behaviour methods */

    private ActionExceptionSet d_aerSet;

    private String d_aerInconsistency;

    /**
     * Runs before the children are built: it clears the last message, then either fetches the
     * specific set or checks the flags.
     */
    protected void buildDesignTime1PreChildren() {
        super.buildDesignTime1PreChildren();
        d_aerInconsistency = null;
        if (_hasSpecificAERSet) {
            d_aerSet = ActionExceptionSet.getActionExceptionSet(this);
        } else {
            d_aerSet = null;
            // Only one message is kept: with hasSpecificAERSet false, a true immutability flag
            // wins over rules being present; with the flag false and 2 rules, the second message
            // is set.
            if (_specificAERSetIsImmutable) {
                d_aerInconsistency = "specificAERSetIsImmutable cannot be true unless hasSpecificAERSet is true";
            } else if (getActionExceptionRuleCount() > 0) {
                d_aerInconsistency = "ActionExceptionRule cannot be specified unless hasSpecificAERSet is true";
            }
        }
        // The error flag follows the message, so it is cleared again when a later build finds no
        // inconsistency.
        setHasNonPrimitiveContentError(d_aerInconsistency != null);
    }

    protected void buildDesignTime1PostChildren() {
        super.buildDesignTime1PostChildren();
        // Runs after the children are built.
        CategoryUtils.validateText(_category);
    }

    protected void unbuildDesignTime() {
        super.unbuildDesignTime();
        // Clears the derived state so that getActionExceptionSet returns null once the design-time
        // build is undone.
        d_aerSet = null;
        d_aerInconsistency = null;
    }

    public void reportNonPrimitiveProblems(ErrorReportRecursion recursion) {
        // The message, if any, is appended after the parent's problems.
        super.reportNonPrimitiveProblems(recursion);
        if (d_aerInconsistency != null) {
            recursion.appendErrorMessage(d_aerInconsistency);
        }
    }

    public Class getSuperClass() {
        // Throws NullPointerException if the Java class type is unset; any value without a case
        // throws IllegalStateException.
        switch (_javaClassType.asInt()) {
            case ActionFunctionJavaClassType.MAPPERFUNCTION: {
                return ActionFunction.class;
            }
            case ActionFunctionJavaClassType.VALUEGENERATOR: {
                return ValueGenerator.class;
            }
            // Both converter directions share Converter as their base class.
            case ActionFunctionJavaClassType.CONVERTERTOTEXT:
            case ActionFunctionJavaClassType.CONVERTERFROMTEXT: {
                return Converter.class;
            }
            default: {
                throw new IllegalStateException("Unsupported java class type - " + _javaClassType);
            }
        }
    }

    public int[] getApplicableAERScenarios() {
        // Returns the same scenario array that FunctionCall holds.
        return FunctionCall.APPLICABLE_AER_SCENARIOS;
    }

    public ActionExceptionSet getActionExceptionSet() {
        // Non-null only between a pre-children build with hasSpecificAERSet true and the next
        // unbuild.
        return d_aerSet;
    }

    protected PropertyDefinition[] getAdditionalMetaPropertyDefinitions() {
        // A new array holding the single rendering definition is built on each call.
        return new PropertyDefinition[]{
                RENDERING_METAPROPERTY_DEFINITION,
        };
    }

    /**
     * Obtained from FunctionCall when this class is initialised.
     */
    public static final PropertyDefinition RENDERING_METAPROPERTY_DEFINITION = FunctionCall.getRenderingMetapropertyDefinition();

    public String getCanonicalConfigFileName() {
        // The file name is derived from this object together with the FUNCTIONS and ACTIONS group
        // names.
        return ConfigFileNamerUtils.getConfigFileNameForGroupRelated(this, GroupName.FUNCTIONS, GroupName.ACTIONS);
    }

}
