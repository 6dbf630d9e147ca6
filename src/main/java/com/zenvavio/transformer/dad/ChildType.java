/*
 * Holds one child entry of a type definition or group, which names its content in exactly one of
 * three ways: a reference to a named component, a reference carrying a default value, or a locally
 * defined component, plus optional minOccurs and maxOccurs attributes. The three choice setters
 * keep at most one of these set, finishing the value they displace and firing either a changed or
 * a choice-replaced notification. Design-time build phase 1 resolves the active choice into
 * d_name, d_namedComponent and d_componentDefinition and validates the occurrence range, and phase
 * 2 checks a local component against its parent. After that, most dget and Dom queries simply
 * delegate to d_componentDefinition, which falls back to a shared stub when the reference does not
 * resolve.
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
import com.zenvavio.transformer.dad.simpletypes.Name;
import com.zenvavio.transformer.dad.simpletypes.Occurrence;
import com.zenvavio.transformer.dad.smartreferences.NamedComponentReference;
import com.zenvavio.transformer.dad.stubs.ComponentDefinitionStub;
import com.zenvavio.transformer.tbeans.Converter;
import com.zenvavio.transformer.tbeans.Parser;
import com.zenvavio.transformer.util.LazyList;
import com.zenvavio.transformer.w3c.xmlschema.components.AttributeDeclarationCompImpl;
import com.zenvavio.transformer.w3c.xmlschema.components.AttributeUseCompImpl;
import com.zenvavio.transformer.w3c.xmlschema.components.ElementDeclarationCompImpl;
import com.zenvavio.transformer.w3c.xmlschema.components.SchemaComponentsDadNode;
import com.zenvavio.validation.ValidatedValue;
import com.zenvavio.w3c.xmlschema.AttributeDeclarationComponent;
import com.zenvavio.w3c.xmlschema.AttributeUseComponent;
import com.zenvavio.w3c.xmlschema.ElementDeclarationComponent;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Represents a child of a ComplexTypeDefinition or a componentDefinition that
 * occurs within a group.
 */
public class ChildType extends ConfigObject implements SchemaComponentsDadNode, HasDefaultValue, HasExampleData,
        UserSelectableConfigObject {

    /**
     * First of the three mutually exclusive choice fields; getCurrentChoice checks them in
     * declaration order, so if more than one were ever set, this one would win.
     */
    private NamedComponentReference _namedComponentReference;
    private NamedChildWithDefaultValue _namedChildWithDefaultValue;
    private ComponentDefinition _localComponent;
    /**
     * Both occurrences stay null until set or until applyDefaults fills them with the shared
     * OCCURS_ONCE instance, and build phase 1 needs them non-null.
     */
    private Occurrence _minOccurs;
    private Occurrence _maxOccurs;

    // ********************************************************
    // *** Project code for XML attributes and elements *******
    // ********************************************************

    /** XML field "NamedComponent" */
    public NamedComponentReference getNamedComponentReference() {
        return _namedComponentReference;
    }

    /** XML field "NamedComponent" */
    public void setNamedComponentReference(NamedComponentReference aValue, ConfigUpdater originator) {
        // The reference must already be bound to this ChildType; the String overload below
        // guarantees that by constructing it with this.
        assert (aValue == null || aValue.getContainingObject() == this);
        final NamedComponentReference existing = getNamedComponentReference();
        String oldFieldName = "NamedComponent";
        Object existingChoice = null;
        // Only when switching from nothing in this field to a value, outside decoding, is another
        // active choice displaced; replacing one reference with another, or clearing this field,
        // leaves the other choices untouched.
        if (aValue != null && existing == null && !isUnderConstruction()) {
            existingChoice = this.getCurrentChoice();
            if (existingChoice != null) {
                oldFieldName = this.getXmlConfigNameOfCurrentChoice();
                // Finishing the displaced value before clearAllChoices stops it from reacting to
                // the switch and calling back into this object.
                if (existingChoice instanceof Finishable) {
                    ((Finishable) existingChoice).finished(); // Avoid recusrive changes by finishing anything else
                }
                // Clears the fields directly rather than through the setters, so no extra
                // notification fires for the fields being dropped.
                this.clearAllChoices();
            }
        }
        // We must always finish an existing value because it can't be shared /
        // isn't in the document tree
        if (existing != null) {
            existing.finished();
        }
        _namedComponentReference = aValue;
        // A reference is registered through setReferenceState rather than setContainingObject and
        // setChildState, unlike the two nested-object choices.
        this.setReferenceState(aValue);
        // oldFieldName stays "NamedComponent" unless another choice was displaced; for example,
        // replacing a LocalComponent yields a choice-replaced notification from "LocalComponent"
        // to "NamedComponent" that carries the old component.
        if ("NamedComponent".equals(oldFieldName)) {
            fireChangedNotification("NamedComponent", -1/* not indexed */, existing, aValue, originator);
        } else {
            this.fireChoiceReplacedNotification(oldFieldName, "NamedComponent", existingChoice, aValue, originator);
        }
    }

    /** XML field "NamedComponent" */
    public void setNamedComponentReference(String aName, ConfigUpdater originator) {
        // A null name clears the field, because the reference then passes to the object setter as
        // null.
        NamedComponentReference ref = null;
        if (aName != null) {
            ref = new NamedComponentReference(this, aName);
        }
        this.setNamedComponentReference(ref, originator);
    }

    /** XML field "NamedChildWithDefaultValue" */
    public NamedChildWithDefaultValue getNamedChildWithDefaultValue() {
        return _namedChildWithDefaultValue;
    }

    /** XML field "NamedChildWithDefaultValue" */
    public void setNamedChildWithDefaultValue(NamedChildWithDefaultValue aValue, ConfigUpdater originator) {
        final NamedChildWithDefaultValue existing = getNamedChildWithDefaultValue();
        String oldFieldName = "NamedChildWithDefaultValue";
        Object existingChoice = null;
        // Same displacement rule as setNamedComponentReference: only a null-to-value change
        // outside decoding clears the other choices and fires a choice-replaced notification.
        if (aValue != null && existing == null && !isUnderConstruction()) {
            existingChoice = this.getCurrentChoice();
            if (existingChoice != null) {
                oldFieldName = this.getXmlConfigNameOfCurrentChoice();
                if (existingChoice instanceof Finishable) {
                    ((Finishable) existingChoice).finished(); // Avoid recusrive changes by finishing anything else
                }
                this.clearAllChoices();
            }
        }
        // We must always finish an existing value because it can't be shared /
        // isn't in the document tree
        if (existing != null) {
            existing.finished();
        }
        _namedChildWithDefaultValue = aValue;
        if (aValue != null) {
            // Unlike a reference, this nested object is parented to this ChildType under its XML
            // field name and registered as a child.
            aValue.setContainingObject(this, "NamedChildWithDefaultValue");
            this.setChildState(aValue);
        }
        if ("NamedChildWithDefaultValue".equals(oldFieldName)) {
            fireChangedNotification("NamedChildWithDefaultValue", -1/* not indexed */, existing, aValue, originator);
        } else {
            this.fireChoiceReplacedNotification(oldFieldName, "NamedChildWithDefaultValue", existingChoice, aValue,
                    originator);
        }
    }

    /** XML field "LocalComponent" */
    public ComponentDefinition getLocalComponent() {
        return _localComponent;
    }

    /** XML field "LocalComponent" */
    public void setLocalComponent(ComponentDefinition aValue, ConfigUpdater originator) {
        final ComponentDefinition existing = getLocalComponent();
        String oldFieldName = "LocalComponent";
        Object existingChoice = null;
        // Same displacement rule as the other two choice setters; passing null just finishes and
        // drops the current local component.
        if (aValue != null && existing == null && !isUnderConstruction()) {
            existingChoice = this.getCurrentChoice();
            if (existingChoice != null) {
                oldFieldName = this.getXmlConfigNameOfCurrentChoice();
                if (existingChoice instanceof Finishable) {
                    ((Finishable) existingChoice).finished(); // Avoid recusrive changes by finishing anything else
                }
                this.clearAllChoices();
            }
        }
        // We must always finish an existing value because it can't be shared /
        // isn't in the document tree
        if (existing != null) {
            existing.finished();
        }
        _localComponent = aValue;
        if (aValue != null) {
            // The local component becomes a nested child under the field name "LocalComponent",
            // which getFieldValuesOfTypeNested later reports.
            aValue.setContainingObject(this, "LocalComponent");
            this.setChildState(aValue);
        }
        if ("LocalComponent".equals(oldFieldName)) {
            fireChangedNotification("LocalComponent", -1/* not indexed */, existing, aValue, originator);
        } else {
            this.fireChoiceReplacedNotification(oldFieldName, "LocalComponent", existingChoice, aValue, originator);
        }
    }

    /** XML field "minOccurs" */
    @Override
    public Occurrence getMinOccurs() {
        return _minOccurs;
    }

    /** XML field "minOccurs" */
    public void setMinOccurs(Occurrence aValue, ConfigUpdater originator) {
        final Occurrence existing = getMinOccurs();
        // Occurrence setters do not touch the choice fields; range checking happens only in build
        // phase 1.
        _minOccurs = aValue;
        fireChangedNotification("minOccurs", -1/* not indexed */, existing, aValue, originator);
    }

    /** XML field "maxOccurs" */
    @Override
    public Occurrence getMaxOccurs() {
        return _maxOccurs;
    }

    /** XML field "maxOccurs" */
    public void setMaxOccurs(Occurrence aValue, ConfigUpdater originator) {
        final Occurrence existing = getMaxOccurs();
        _maxOccurs = aValue;
        fireChangedNotification("maxOccurs", -1/* not indexed */, existing, aValue, originator);
    }

    /**
     * Returns the non-null value from the choice FieldDescriptors, or null if
     * none are non-null.
     */
    public Object getCurrentChoice() {
        // The order of checks matches getXmlConfigNameOfCurrentChoice, so the object and field
        // name returned always describe the same choice.
        if (this.getNamedComponentReference() != null) {
            return this.getNamedComponentReference();
        } else if (this.getNamedChildWithDefaultValue() != null) {
            return this.getNamedChildWithDefaultValue();
        } else if (this.getLocalComponent() != null) {
            return this.getLocalComponent();
        }
        return null;
    }

    /**
     * Returns the fieldName of the first choice / sequence FieldDescriptors
     * that is non-null, or null if none are non-null.
     */
    public String getXmlConfigNameOfCurrentChoice() {
        if (this.getNamedComponentReference() != null) {
            return "NamedComponent";
        } else if (this.getNamedChildWithDefaultValue() != null) {
            return "NamedChildWithDefaultValue";
        } else if (this.getLocalComponent() != null) {
            return "LocalComponent";
        }
        return null;
    }

    /**
     * Only used after the displaced choice has been finished; it deliberately leaves minOccurs and
     * maxOccurs alone.
     */
    private void clearAllChoices() {
        _namedComponentReference = null;
        _namedChildWithDefaultValue = null;
        _localComponent = null;
    }

    @Override
    public void init() {
        // Resets every XML field, including both occurrences, so applyDefaults must run again
        // before build phase 1 compares them.
        _namedComponentReference = null;
        _namedChildWithDefaultValue = null;
        _localComponent = null;
        _minOccurs = null;
        _maxOccurs = null;
    }

    @Override
    protected void endConstructionImpl(ConfigDecodableDecoder decoder, ConfigDecodable parent)
            throws ConfigFileStructureException {
        super.endConstructionImpl(decoder, parent);
        // After the superclass work, runs the shared construction step over this class's own
        // descriptor slice, located by the container's local offset.
        ConfigObject.endConstruction(
                ChildTypeDescriptorsHolder.DESCRIPTORS_CONTAINER.getLocalDescriptors(),
                ChildTypeDescriptorsHolder.DESCRIPTORS_CONTAINER.getLocalDescriptorsOffset(),
                true, this);
    }

    /**
     * The container is created on first use of this holder class, since Java initialises a nested
     * class only when one of its static members is first accessed.
     */
    private static class ChildTypeDescriptorsHolder {
        private static final DescriptorsContainer DESCRIPTORS_CONTAINER =
                new DescriptorsContainer(
                        ChildType.class,
                        null,
                        makeChildTypeDescriptors(),
                        null);
    }

    private static Collection<XMLFieldDescriptor> makeChildTypeDescriptors() {
        final List<XMLFieldDescriptor> l = new ArrayList<>();
        // The three element descriptors are each declared 1..1 and form the choice; the two
        // attribute descriptors below are optional 0..1.
        l.add(new XMLFieldDescriptor("NamedComponent", "tmd:NamedComponentReference", XMLFieldDescriptor.ELEMENT_REP, 1, 1));
        l.add(new XMLFieldDescriptor("NamedChildWithDefaultValue", "tmd:NamedChildWithDefaultValue", XMLFieldDescriptor.ELEMENT_REP, 1, 1));
        l.add(new XMLFieldDescriptor("LocalComponent", "tmd:ComponentDefinition", XMLFieldDescriptor.ELEMENT_REP, 1, 1));
        l.add(new XMLFieldDescriptor("minOccurs", "tmd:Occurrence", XMLFieldDescriptor.ATTRIBUTE_REP, 0, 1));
        l.add(new XMLFieldDescriptor("maxOccurs", "tmd:Occurrence", XMLFieldDescriptor.ATTRIBUTE_REP, 0, 1));
        return l;
    }

    protected static OrderedXMLFieldDescriptors getChildTypeDescriptors() {
        return ChildTypeDescriptorsHolder.DESCRIPTORS_CONTAINER.getDescriptors();
    }

    // *** End of project code

    @Override
    protected OrderedXMLFieldDescriptors getDescriptors() {
        return getChildTypeDescriptors();
    }

    @Override
    protected ConfigObject[] getFieldValuesOfTypeNested() {
        // LazyList.add may return either a single element or a list-like value, so the result is
        // normalised into a ConfigObject array below.
        Object list = super.getFieldValuesOfTypeNested();
        // The named reference is left out here because it is a smart reference and is reported by
        // getFieldValuesOfTypeSmartReference instead.
        if (_namedChildWithDefaultValue != null) {
            list = LazyList.add(list, _namedChildWithDefaultValue);
        }
        if (_localComponent != null) {
            list = LazyList.add(list, _localComponent);
        }
        final int size = LazyList.size(list);
        if (size == 0) {
            return EMPTY_NESTEDOBJ_ARRAY;
        } else if (list instanceof ConfigObject[]) {
            return (ConfigObject[]) list;
        }

        // Otherwise the elements are copied one by one; for example, with only a local component
        // set, the size is 1 and a one-element array is built.
        final ConfigObject[] a = new ConfigObject[size];
        for (int i = 0; i < size; i++) {
            a[i] = (ConfigObject) LazyList.get(list, i);
        }
        return a;
    }

    @Override
    protected SmartReference[] getFieldValuesOfTypeSmartReference() {
        Object list = super.getFieldValuesOfTypeSmartReference();
        // Only the direct reference counts here; a reference held inside a
        // NamedChildWithDefaultValue belongs to that nested object.
        if (_namedComponentReference != null) {
            list = LazyList.add(list, _namedComponentReference);
        }
        final int size = LazyList.size(list);
        if (size == 0) {
            return EMPTY_SMARTREF_ARRAY;
        } else if (list instanceof SmartReference[]) {
            return (SmartReference[]) list;
        }

        final SmartReference[] a = new SmartReference[size];
        for (int i = 0; i < size; i++) {
            a[i] = (SmartReference) LazyList.get(list, i);
        }
        return a;
    }

    @Override
    protected ValidatedValue[] getFieldValuesOfTypeSimple() {
        Object list = super.getFieldValuesOfTypeSimple();
        // Null occurrences are skipped, so before applyDefaults this contributes nothing beyond
        // what the superclass returns.
        if (_minOccurs != null) {
            list = LazyList.add(list, _minOccurs);
        }
        if (_maxOccurs != null) {
            list = LazyList.add(list, _maxOccurs);
        }
        final int size = LazyList.size(list);
        if (size == 0) {
            return EMPTY_SIMPLE_ARRAY;
        } else if (list instanceof ValidatedValue[]) {
            return (ValidatedValue[]) list;
        }

        final ValidatedValue[] a = new ValidatedValue[size];
        for (int i = 0; i < size; i++) {
            a[i] = (ValidatedValue) LazyList.get(list, i);
        }
        return a;
    }

    //
    // Set default values
    //
    @Override
    public void applyDefaults() {
        // Both defaults are the shared OCCURS_ONCE instance, which is why markOccurrence never
        // changes its usability.
        if (_minOccurs == null) {
            _minOccurs = Occurrence.OCCURS_ONCE;
        }
        if (_maxOccurs == null) {
            _maxOccurs = Occurrence.OCCURS_ONCE;
        }
    }

    //
    // String methods
    //
    @Override
    public String toString() {
        // Debugging toString
        StringBuilder sb = new StringBuilder();
        sb.append(this.getClass().getSimpleName());
        sb.append("[");
        // getName works even before the design-time build, because it falls back to the choice
        // fields when d_name is null.
        sb.append(this.getName());
        sb.append("]@");
        sb.append(Integer.toHexString(this.hashCode()));
        return sb.toString();
    }

    /**
     * Returns true when this object is in error, when a local component reports its own or its
     * specific children's errors, or when the default-value reference is itself in error; errors
     * elsewhere below this object do not count.
     */
    @Override
    public boolean isThisOrSpecificChildInError() {
        // This method prevents any ComplexTypeDefinition being marked in error
        // when one of its children is in error.
        if (this.isInError()) {
            return true;
        }
        // But we do need to check some of the grandchildren
        if (this.getLocalComponent() != null) {
            // The local component is asked recursively, but the NamedChildWithDefaultValue is only
            // checked for its own error flag.
            if (this.getLocalComponent().isThisOrSpecificChildInError()) {
                return true;
            }
        }
        if (this.getNamedChildWithDefaultValue() != null) {
            if (this.getNamedChildWithDefaultValue().isInError()) {
                return true;
            }
        }
        return false;
    }

    // ------------------------------------------------------------

    // Installed during buildDesignTime()
    private ComponentDefinition d_componentDefinition;
    /**
     * d_name and d_namedComponent are derived from the active choice in build phase 1 and nulled
     * by unbuildDesignTime; d_namedComponent stays null for a local component.
     */
    private Name d_name;
    private NamedComponent d_namedComponent;

    // Unbuild design time
    @Override
    protected void unbuildDesignTime() {
        // After this, the null-guarded dget methods return their null or default answers, while
        // the Dom and attribute delegates need a fresh build first.
        d_name = null;
        d_namedComponent = null;
        d_componentDefinition = null;
    }

    // Build phase 1
    @Override
    protected void buildDesignTime1PostChildren() {
        // Precedence is local component, then direct reference, then the reference inside
        // NamedChildWithDefaultValue; the last branch assumes that choice is set, so one of the
        // three must be present.
        d_name = null;

        if (_localComponent != null) {
            d_name = _localComponent.getName();
            d_namedComponent = null;
        } else {
            if (_namedComponentReference != null) {
                d_name = _namedComponentReference;
                // The resolved target is cast to NamedComponent and may be null when the reference
                // does not resolve.
                d_namedComponent = (NamedComponent) _namedComponentReference.getObject();
            } else {
                d_name = _namedChildWithDefaultValue.getNamedComponentReference();
                d_namedComponent =
                        (NamedComponent) _namedChildWithDefaultValue.getNamedComponentReference().getObject();
            }
        }
        // Starts from the shared stub so that later delegation still has a target when a reference
        // is unresolved.
        d_componentDefinition = ComponentDefinitionStub.getInstance();
        if (_localComponent != null) {
            d_componentDefinition = _localComponent;
        } else if (d_namedComponent != null) {
            // A resolved named component instantiates its own references before it becomes the
            // delegate for this child's queries.
            d_namedComponent.instantiateAllReferences();
            d_componentDefinition = d_namedComponent;
        }

        // Both occurrences must be non-null here, as applyDefaults ensures. For minOccurs 3 and
        // maxOccurs 2, compareTo is negative, so both values are marked unusable with messages
        // naming each other.
        if (_maxOccurs.compareTo(_minOccurs) < 0) {
            markOccurrence(_maxOccurs, "Maximum cannot be less than minimum");
            markOccurrence(_minOccurs, "Minimum cannot be more than maximum");
        } else if (_minOccurs.getValue() < 0) {
            // Minimum cannot be negative at the moment, i.e. minOccurs cannot be "unbounded"
            markOccurrence(_minOccurs, "Minimum cannot be unbounded");
        } else {
            // A valid range clears any earlier problem on both values, since markings persist
            // between builds.
            markOccurrence(_minOccurs, null);
            markOccurrence(_maxOccurs, null);
        }

        checkPrimitiveProblems();
    }

    /**
     * Marks the occurrence usable when problem is null, else unusable. The shared default
     * instance is left untouched, since other children use it too.
     */
    private static void markOccurrence(Occurrence occurrence, String problem) {
        // Identity comparison: only the shared default instance is skipped, while an equal value
        // parsed from the document is still marked.
        if (occurrence == Occurrence.OCCURS_ONCE) {
            return;
        }
        if (problem == null) {
            occurrence.setUsable();
        } else {
            occurrence.setUnusable(problem);
        }
    }

    // Build phase 2
    @Override
    protected void buildDesignTime2PostChildren() {
        // Only local components get this compatibility check; referenced components are left as
        // they are.
        if (_localComponent != null) {
            // I.e. locally-defined components have to be checked for
            // compatibility with the parent & type.
            if (SchemaEquivalentDependencies.hasValidSchemaEquivalent(this)) {
                // The schema-equivalent verdict is recomputed on every build, so an earlier
                // problem is cleared once the component becomes compatible.
                _localComponent.getSchemaEquivalent().setUsable();
            } else {
                _localComponent.getSchemaEquivalent().setUnusable("Incompatible with parent and/or type");
            }
            _localComponent.checkPrimitiveProblems();
            // Resets the error flags after the checks, so the new usability and primitive results
            // take effect on this object.
            this.resetChildErrorFlags();
        }
    }

    protected void setNameIsDuplicate(boolean isDuplicate) {
        // d_name is null before build phase 1 and after unbuild, so duplicate marking is silently
        // skipped then.
        if (d_name == null) {
            return; // Protection against things going wrong
        }
        if (isDuplicate) {
            // It is not valid for a local component definition
            // to have the same name as another component definition
            // or local component definition in the same group
            // (or for two references to have the same target
            // because they must have different occurrances in this
            // case)
            d_name.setUnusable("Duplicate name");
        } else {
            d_name.setUsable();
        }

        // Checking for Primitive problems
        if (_localComponent != null) {
            // Primitive checks run on the object that owns the name, or on this object when the
            // choice is a plain reference.
            _localComponent.checkPrimitiveProblems();
        } else if (_namedChildWithDefaultValue != null) {
            _namedChildWithDefaultValue.checkPrimitiveProblems();
        } else {
            this.checkPrimitiveProblems();
        }
    }

    public NamedComponent dgetNamedComponent() {
        return d_namedComponent;
    }

    /**
     * @return the Name (i.e. Name or XPath expression or number) of the thing
     *         this ChildType refers to.
     */
    @Override
    public final Name getName() {
        // Before the build, this derives the same name as phase 1 does, using the same precedence,
        // without caching it.
        if (d_name == null) {
            if (_localComponent != null) {
                return _localComponent.getName();
            } else {
                // See if it's a ref to a named comp
                if (_namedComponentReference != null) {
                    return _namedComponentReference;
                } else {
                    return _namedChildWithDefaultValue.getNamedComponentReference();
                }
            }
        }
        return d_name;
    }

    public NamedComponentReference getEffectiveNamedComponentReference() {
        // Returns null for a local component, and prefers the reference wrapped in
        // NamedChildWithDefaultValue over a direct one.
        if (_namedChildWithDefaultValue != null) {
            return _namedChildWithDefaultValue.getNamedComponentReference();
        } else {
            return _namedComponentReference;
        }
    }

    @Override
    public final ComponentDefinition dgetComponentDefinition() {
        return d_componentDefinition;
    }

    @Override
    public String dgetDescriptionString() {
        ComponentDefinition cd = this.dgetComponentDefinition();
        // Null when there is no delegate or it has no description; otherwise the description's
        // value.
        return (cd != null && cd.getDescription() != null) ? cd.getDescription().getValue() : null;
    }

    @Override
    public TypeSpecification getEffectiveTypeSpecification() {
        return d_componentDefinition == null ? null : d_componentDefinition.getEffectiveTypeSpecification();
    }

    @Override
    public TypeSpecification getDefinedTypeSpecification() {
        return d_componentDefinition == null ? null : d_componentDefinition.getDefinedTypeSpecification();
    }

    @Override
    public final BusinessObjectType dgetBOT() {
        return d_componentDefinition == null ? null : d_componentDefinition.dgetBOT();
    }

    @Override
    public String dgetDefinedBOTName() {
        return d_componentDefinition == null ? null : d_componentDefinition.dgetDefinedBOTName();
    }

    @Override
    public String dgetEffectiveBOTName() {
        return d_componentDefinition == null ? null : d_componentDefinition.dgetEffectiveBOTName();
    }

    @Override
    public NamedComponent dgetDefiningNamedComponent() {
        return d_namedComponent == null ? null : d_namedComponent;
    }

    @Override
    public NamedComponentType dgetDefiningNamedComponentType() {
        return (d_componentDefinition == null ? null
                : d_componentDefinition.dgetDefiningNamedComponentType());
    }

    @Override
    public boolean isNillable() {
        // Before the build this reports nillable as true rather than false.
        return d_componentDefinition == null ? true : d_componentDefinition.isNillable();
    }

    @Override
    public final ComplexContentInterface dgetComplexContent(short usage) {
        // A resolved named component supplies its content model directly, ahead of the general
        // delegate path.
        if (d_namedComponent != null) {
            return d_namedComponent.dgetContentModel(usage);
        } else if (d_componentDefinition == null) {
            return null;
        } else {
            return (d_componentDefinition.dgetComplexContent(usage));
        }
    }

    @Override
    public final boolean isEmptiable() {
        // False both before the build and when the delegate is not emptiable.
        return (d_componentDefinition != null && d_componentDefinition.dgetEmptiable());
    }

    @Override
    public final FormatSpecifications dgetFormatSpecifications() {
        return d_componentDefinition == null ? null : d_componentDefinition.dgetFormatSpecifications();
    }

    @Override
    public NamedComponentType isVariantOf() {
        if (d_componentDefinition == null) {
            return null;
        } else {
            return d_componentDefinition.isVariantOf();
        }
    }

    // ----------------------------------------------------------

    @Override
    public final Converter dgetConverter() {
        return d_componentDefinition == null ? null : d_componentDefinition.dgetConverter();
    }

    @Override
    public Parser dgetParser() {
        return d_componentDefinition == null ? null : d_componentDefinition.dgetParser();
    }

    // ----------------------------------------------------------

    @Override
    public final DefaultValue getDefaultValue() {
        // A default carried by the NamedChildWithDefaultValue overrides any default defined on the
        // referenced component.
        if (_namedChildWithDefaultValue != null) {
            // It's actually a reference to a NamedChildWithDefaultValue
            return _namedChildWithDefaultValue.getDefaultValue();
        } else {
            return d_componentDefinition == null ? null : d_componentDefinition.getDefaultValue();
        }
    }

    @Override
    public int getSchemaEquivalentAsInt() {
        // -1 signals that the design-time build has not provided a delegate yet.
        return d_componentDefinition == null ? -1 : d_componentDefinition.getSchemaEquivalentAsInt();
    }

    @Override
    public DadNode getParentDadNode() {
        // The parent DAD node is derived from the containing object, not from any design-time
        // field.
        return ComponentDefinition.getDadNode(this.getContainingObject());
    }

    @Override
    public Object getDomChildren(String transformerName) {
        // Delegates to the DAD node (possibly a stub) that this ChildType refers to
        return d_componentDefinition.getDomChildren(transformerName);
    }

    @Override
    public Object getDomChildren(String namespaceURI, String localName, String parentsNamespaceURI) {
        // Delegates to the DAD node (possibly a stub) that this ChildType refers to
        return d_componentDefinition.getDomChildren(namespaceURI, localName, parentsNamespaceURI);
    }

    @Override
    public Object getDomAttribute(String transformerName) {
        // Unlike the dget methods, this delegate is not null-guarded, so it needs build phase 1 to
        // have run.
        return d_componentDefinition.getDomAttribute(transformerName);
    }

    @Override
    public Object getDomAttribute(String namespaceURI, String localName, String parentsNamespaceURI) {
        return d_componentDefinition.getDomAttribute(namespaceURI, localName, parentsNamespaceURI);
    }

    @Override
    public Object getDomInvisible(String transformerName) {
        // Same precondition: d_componentDefinition must have been installed by build phase 1.
        return d_componentDefinition.getDomInvisible(transformerName);
    }

    @Override
    public String getXMLName() {
        if (_localComponent != null) {
            // Local components answer for themselves; references answer through the resolved named
            // component, and an unresolved reference gives null.
            return _localComponent.getXMLName();
        } else if (d_namedComponent != null) {
            return d_namedComponent.getXMLName();
        } else {
            return null;
        }
    }

    @Override
    public boolean useQualifiedXMLName() {
        if (_localComponent != null) {
            // An unresolved reference is treated as unqualified.
            return _localComponent.useQualifiedXMLName();
        } else if (d_namedComponent != null) {
            return d_namedComponent.useQualifiedXMLName();
        } else {
            return false;
        }
    }

    @Override
    public String getNameAndTag() {
        if (_localComponent != null) {
            // Same precedence as getXMLName: local component first, then the resolved named
            // component, else null.
            return _localComponent.getNameAndTag();
        } else if (d_namedComponent != null) {
            return d_namedComponent.getNameAndTag();
        } else {
            return null;
        }
    }

    @Override
    public MessageDefinitionGroup getDefiningGroup() {
        // A local component belongs to the group of the root object, unless this ChildType is
        // itself the root.
        if (_localComponent != null && this.getRootObject() != this) {
            return ((DadNode) this.getRootObject()).getDefiningGroup();
        } else if (d_namedComponent != null) {
            return d_namedComponent.getDefiningGroup();
        } else {
            return null;
        }
    }

    @Override
    public String getNamespaceURI() {
        // An unqualified name always gets the empty namespace; null can appear only after the
        // qualified branch finds no namespace and the root is not a DadNode.
        String namespace = "";
        if (this.useQualifiedXMLName()) {
            if (_localComponent != null) {
                namespace = _localComponent.getDefiningGroup().getTargetNamespace();
            } else if (d_namedComponent != null) {
                namespace = d_namedComponent.getNamespaceURI();
            }

            // Fallback to the root object's namespaceURI if we have nothing else to go on
            if (namespace == null) {
                // The fallback runs only when the qualified branch produced null, for example a
                // named component whose namespace URI is null.
                ConfigObject root = this.getRootObject();
                if (root instanceof DadNode) {
                    namespace = ((DadNode) root).getNamespaceURI();
                }
            }
        }
        return namespace;
    }

    @Override
    public ConfigObject getDefiningConfigObject() {
        // This ChildType, not the referenced component, is the config object that defines this
        // node.
        return this;
    }

    @Override
    public void setDefaultValue(DefaultValue defaultValue, ConfigUpdater originator) {
        // With a plain reference, a non-null default converts the choice: a new
        // NamedChildWithDefaultValue wraps the same reference name, and
        // setNamedChildWithDefaultValue displaces the reference with a choice-replaced
        // notification from "NamedComponent". A null default does nothing.
        if (_namedComponentReference != null) {
            // We have to create a NamedChildWithDefaultValue
            if (defaultValue != null) {
                final NamedChildWithDefaultValue ncwdv = new NamedChildWithDefaultValue();
                // The inner setters get a null originator, so only the outer choice replacement
                // carries the caller's originator.
                ncwdv.setNamedComponentReference(_namedComponentReference.toString(), null);
                ncwdv.setDefaultValue(defaultValue, null);
                setNamedChildWithDefaultValue(ncwdv, originator);
            }
        } else if (_namedChildWithDefaultValue != null) {
            if (defaultValue != null) {
                // A changed default updates the existing wrapper in place, without changing which
                // choice is active.
                _namedChildWithDefaultValue.setDefaultValue(defaultValue, originator);
            } else {
                // Revert to the NamedComponent case
                final String ncref = _namedChildWithDefaultValue.getNamedComponentReference().toString();
                // Clearing the default rebuilds a plain reference from the wrapped name's string
                // form, so the choice switches back and fires a choice-replaced notification from
                // "NamedChildWithDefaultValue".
                setNamedComponentReference(ncref, originator);
            }
        } else if (_localComponent != null) {
            // Local components hold their own default, and null is passed straight through to
            // them.
            _localComponent.setDefaultValue(defaultValue, originator);
        } else {
            // Reached only when none of the three choices is set.
            throw new IllegalStateException("setDefaultValue called when no valid choice");
        }
    }

    @Override
    public String getExampleData() {
        // Null before the build; otherwise the delegate's example data, which may come from the
        // stub when a reference is unresolved.
        return this.dgetComponentDefinition() == null
                ? null
                : this.dgetComponentDefinition().getExampleData();
    }

    // ---------------------------------------------------------------------
    // Methods to create stub AttributeDeclarationComponents for this ChildType
    // ---------------------------------------------------------------------
    @Override
    public AttributeDeclarationComponent getAttributeDeclarationComponent() {
        // See javadoc for AttributeDeclarationCompImpl.getComponentForChild()
        return AttributeDeclarationCompImpl.getComponentForChild(this);
    }

    // ---------------------------------------------------------------------
    // Methods to create stub ElementDeclarationComponents for this ChildType
    // ---------------------------------------------------------------------
    @Override
    public ElementDeclarationComponent getElementDeclarationComponent() {
        // See javadoc for ElementDeclarationCompImpl.getComponentForChild()
        return ElementDeclarationCompImpl.getComponentForChild(this);
    }

    // ---------------------------------------------------------------------
    // Methods to create stub AttributeUseComponents for this ChildType
    // ---------------------------------------------------------------------
    @Override
    public AttributeUseComponent getAttributeUseComponent(boolean returnIfProhibited) {
        // See javadoc for AttributeUseCompImpl.getComponentForChild()
        return AttributeUseCompImpl.getComponentForChild(this, returnIfProhibited);
    }

    // ---------------------------------------------------------------------
    // Delegate methods for AttributeDeclarationComponents
    // ---------------------------------------------------------------------
    @Override
    public Object getAttributeNodes() {
        // The attribute-related delegates below all need d_componentDefinition to be set by build
        // phase 1.
        return d_componentDefinition.getDomStructures().getAttributeNodes();
    }

    @Override
    public Object getDefaultableDomAttributes() {
        return d_componentDefinition.getDefaultableDomAttributes();
    }

    @Override
    public boolean hasAttributeWildcard() {
        // Answered from the delegate's DOM structures, like the hasText and hasChildElements
        // checks that follow.
        return d_componentDefinition.getDomStructures().hasAttributeWildcard();
    }

    @Override
    public boolean hasText() {
        return d_componentDefinition.getDomStructures().hasText();
    }

    @Override
    public boolean hasChildElements() {
        // True only if the delegate's DOM structures report child elements.
        return d_componentDefinition.getDomStructures().hasChildElements();
    }
}
// End of class ChildType
