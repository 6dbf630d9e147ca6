/*
 * Models one XML-described component: its description, type and format specifications, default
 * value, schema equivalent, name and XML naming attributes, read and written through the
 * descriptor list below. Each setter records the old value and fires a change notification, and
 * the three nested children are also linked back to this object. The design-time build resolves
 * the component's type in one of three ways: an inline type definition, a named type reference
 * (which may be deferred and finished later through waiter callbacks), or a substitution group.
 * bdt1PostBuildType then derives the business object type, emptiability and variant base, and
 * applies the chameleon-namespace derivation rules. The run-time build caches the defining group,
 * and the DOM child structures are built lazily on first use.
 */
package com.zenvavio.transformer.dad;

import com.zenvavio.transformer.configfiles.ConfigDecodable;
import com.zenvavio.transformer.configfiles.ConfigDecodableDecoder;
import com.zenvavio.transformer.configfiles.ConfigFileContentException;
import com.zenvavio.transformer.configfiles.ConfigFileStructureException;
import com.zenvavio.transformer.configfiles.ConfigObject;
import com.zenvavio.transformer.configfiles.ConfigUpdater;
import com.zenvavio.transformer.configfiles.DescriptorsContainer;
import com.zenvavio.transformer.configfiles.OrderedXMLFieldDescriptors;
import com.zenvavio.transformer.configfiles.SmartReference;
import com.zenvavio.transformer.configfiles.XMLFieldDescriptor;
import com.zenvavio.transformer.configfiles.configfilegroups.BusinessObjectTypes;
import com.zenvavio.transformer.dad.simpletypes.Description;
import com.zenvavio.transformer.dad.simpletypes.Literal;
import com.zenvavio.transformer.dad.simpletypes.Name;
import com.zenvavio.transformer.dad.simpletypes.SchemaEquivalent;
import com.zenvavio.transformer.dad.simpletypes.XmlBlock;
import com.zenvavio.transformer.dad.simpletypes.XmlNameForm;
import com.zenvavio.transformer.dad.smartreferences.NamedComponentTypeReference;
import com.zenvavio.transformer.tbeans.Converter;
import com.zenvavio.transformer.tbeans.Parser;
import com.zenvavio.transformer.util.LazyList;
import com.zenvavio.validation.ValidatedValue;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/**
 * Each setter takes the ConfigUpdater that caused the change and passes it to the notification.
 * The property strings in those notifications are the same names used in the descriptor list.
 */
public class ComponentDefinition extends ConfigObject
        implements HasDescriptionWithBusinessName, HasDefaultValue, HasExampleData {
    private Description _description;
    private TypeSpecification _typeSpecification;
    private FormatSpecifications _formatSpecifications;
    private DefaultValue _defaultValue;
    private SchemaEquivalent _schemaEquivalent;
    private String _exampleData;
    private Name _name;
    private Literal _businessName;
    private XmlNameForm _xmlNameForm;
    private boolean _nillable;
    private XmlBlock _explicitXmlBlock;
    private String _id;
    /**
     * Design-time results written by bdt1PostBuildType. unbuildDesignTime clears only d_bot; the
     * effective business object type name and the emptiable flag stay until the next build
     * overwrites them.
     */
    private BusinessObjectType d_bot;
    private String d_effectiveBotName;
    private boolean d_emptiable;

    @Override
    public Description getDescription() {
        return _description;
    }

    @Override
    public void setDescription(Description aValue, ConfigUpdater originator) {
        // The old value is read before assignment so listeners receive both old and new values;
        // every setter in this class passes -1 as the index argument.
        Description existing = getDescription();
        _description = aValue;
        fireChangedNotification("Description", -1, existing, aValue, originator);
    }

    public TypeSpecification getTypeSpecification() {
        return _typeSpecification;
    }

    /**
     * The outgoing child is told finished() before it is replaced. A non-null new child is linked
     * back to this object under the descriptor name and given child state. The notification comes
     * last, so listeners see the new child already wired in. Passing null clears the field without
     * linking anything.
     */
    public void setTypeSpecification(TypeSpecification aValue, ConfigUpdater originator) {
        TypeSpecification existing = getTypeSpecification();
        if (existing != null) {
            existing.finished();
        }
        _typeSpecification = aValue;
        if (aValue != null) {
            aValue.setContainingObject(this, "TypeSpecification");
            setChildState(aValue);
        }
        fireChangedNotification("TypeSpecification", -1, existing, aValue, originator);
    }

    public FormatSpecifications getFormatSpecifications() {
        return _formatSpecifications;
    }

    /**
     * Follows the same replace, link and notify sequence as setTypeSpecification, under the
     * descriptor name "FormatSpecifications".
     */
    public void setFormatSpecifications(FormatSpecifications aValue, ConfigUpdater originator) {
        FormatSpecifications existing = getFormatSpecifications();
        if (existing != null) {
            existing.finished();
        }
        _formatSpecifications = aValue;
        if (aValue != null) {
            aValue.setContainingObject(this, "FormatSpecifications");
            setChildState(aValue);
        }
        fireChangedNotification("FormatSpecifications", -1, existing, aValue, originator);
    }

    @Override
    public DefaultValue getDefaultValue() {
        return _defaultValue;
    }

    @Override
    public void setDefaultValue(DefaultValue aValue, ConfigUpdater originator) {
        DefaultValue existing = getDefaultValue();
        if (existing != null) {
            existing.finished();
        }
        _defaultValue = aValue;
        if (aValue != null) {
            aValue.setContainingObject(this, "DefaultValue");
            setChildState(aValue);
        }
        fireChangedNotification("DefaultValue", -1, existing, aValue, originator);
    }

    public SchemaEquivalent getSchemaEquivalent() {
        return _schemaEquivalent;
    }

    /**
     * This only stores the value; unlike applyDefaults and the design-time build, it does not push
     * the schema equivalent into the current Name.
     */
    public void setSchemaEquivalent(SchemaEquivalent aValue, ConfigUpdater originator) {
        SchemaEquivalent existing = getSchemaEquivalent();
        _schemaEquivalent = aValue;
        fireChangedNotification("SchemaEquivalent", -1, existing, aValue, originator);
    }

    @Override
    public String getExampleData() {
        return _exampleData;
    }

    public void setExampleData(String aValue, ConfigUpdater originator) {
        String existing = getExampleData();
        _exampleData = aValue;
        fireChangedNotification("ExampleData", -1, existing, aValue, originator);
    }

    @Override
    public Name getName() {
        return _name;
    }

    public void setName(Name aValue, ConfigUpdater originator) {
        Name existing = getName();
        _name = aValue;
        // The notification uses the lowercase attribute name "name", matching its descriptor,
        // while element-backed properties use capitalised names.
        fireChangedNotification("name", -1, existing, aValue, originator);
    }

    public Literal getBusinessName() {
        return _businessName;
    }

    @Override
    public void setBusinessName(Literal aValue, ConfigUpdater originator) {
        Literal existing = getBusinessName();
        _businessName = aValue;
        fireChangedNotification("businessName", -1, existing, aValue, originator);
    }

    public XmlNameForm getXmlNameForm() {
        return _xmlNameForm;
    }

    public void setXmlNameForm(XmlNameForm aValue, ConfigUpdater originator) {
        XmlNameForm existing = getXmlNameForm();
        _xmlNameForm = aValue;
        fireChangedNotification("xmlNameForm", -1, existing, aValue, originator);
    }

    public boolean getNillable() {
        return _nillable;
    }

    public void setNillable(boolean aValue, ConfigUpdater originator) {
        boolean existing = getNillable();
        _nillable = aValue;
        // The primitive flag is boxed because the notification carries old and new values as
        // objects.
        fireChangedNotification("nillable", -1, Boolean.valueOf(existing), Boolean.valueOf(aValue), originator);
    }

    public XmlBlock getExplicitXmlBlock() {
        return _explicitXmlBlock;
    }

    public void setExplicitXmlBlock(XmlBlock aValue, ConfigUpdater originator) {
        XmlBlock existing = getExplicitXmlBlock();
        _explicitXmlBlock = aValue;
        fireChangedNotification("explicitXmlBlock", -1, existing, aValue, originator);
    }

    public String getId() {
        return _id;
    }

    public void setId(String aValue, ConfigUpdater originator) {
        String existing = getId();
        _id = aValue;
        fireChangedNotification("id", -1, existing, aValue, originator);
    }

    /**
     * Resets the twelve XML-backed fields to their unset state without firing notifications; the
     * derived d_ and r_ fields are left untouched.
     */
    @Override
    public void init() {
        this._description = null;
        this._typeSpecification = null;
        this._formatSpecifications = null;
        this._defaultValue = null;
        this._schemaEquivalent = null;
        this._exampleData = null;
        this._name = null;
        this._businessName = null;
        this._xmlNameForm = null;
        this._nillable = false;
        this._explicitXmlBlock = null;
        this._id = null;
    }

    @Override
    protected void endConstructionImpl(ConfigDecodableDecoder decoder, ConfigDecodable parent)
            throws ConfigFileStructureException {
        // The superclass finishes its own descriptors first; then this class's local descriptors
        // are finished, starting at their offset in the combined ordering.
        super.endConstructionImpl(decoder, parent);
        ConfigObject.endConstruction(ComponentDefinitionDescriptorsHolder.DESCRIPTORS_CONTAINER.getLocalDescriptors(), ComponentDefinitionDescriptorsHolder.DESCRIPTORS_CONTAINER.getLocalDescriptorsOffset(), false, this);
    }

    /**
     * The descriptor container sits in a nested holder class so that the JVM builds it only when
     * the holder is first touched, which is thread-safe class initialisation.
     */
    private static class ComponentDefinitionDescriptorsHolder {
        private static final DescriptorsContainer DESCRIPTORS_CONTAINER = new DescriptorsContainer(ComponentDefinition.class, null, makeComponentDefinitionDescriptors(), null);
    }

    /**
     * Element-represented fields come first and attribute-represented fields follow. The first
     * argument of each entry is the property name that setters use in their change notifications.
     */
    private static Collection<XMLFieldDescriptor> makeComponentDefinitionDescriptors() {
        List<XMLFieldDescriptor> l = new ArrayList<XMLFieldDescriptor>();
        l.add(new XMLFieldDescriptor("Description", "tmd:Description", XMLFieldDescriptor.ELEMENT_REP, 0, 1));
        l.add(new XMLFieldDescriptor("TypeSpecification", "tmd:TypeSpecification", XMLFieldDescriptor.ELEMENT_REP, 1, 1));
        l.add(new XMLFieldDescriptor("FormatSpecifications", "tmd:FormatSpecifications", XMLFieldDescriptor.ELEMENT_REP, 1, 1));
        l.add(new XMLFieldDescriptor("DefaultValue", "tmd:DefaultValue", XMLFieldDescriptor.ELEMENT_REP, 0, 1));
        l.add(new XMLFieldDescriptor("SchemaEquivalent", "tmd:SchemaEquivalent", XMLFieldDescriptor.ELEMENT_REP, 0, 1));
        l.add(new XMLFieldDescriptor("ExampleData", "xs:string", XMLFieldDescriptor.ELEMENT_REP, 0, 1));
        l.add(new XMLFieldDescriptor("name", "tmd:Name", XMLFieldDescriptor.ATTRIBUTE_REP, 1, 1));
        l.add(new XMLFieldDescriptor("businessName", "tmd:Literal", XMLFieldDescriptor.ATTRIBUTE_REP, 0, 1));
        l.add(new XMLFieldDescriptor("xmlNameForm", "tmd:XmlNameForm", XMLFieldDescriptor.ATTRIBUTE_REP, 0, 1));
        l.add(new XMLFieldDescriptor("nillable", "xs:boolean", XMLFieldDescriptor.ATTRIBUTE_REP, 0, 1));
        l.add(new XMLFieldDescriptor("explicitXmlBlock", "tmd:XmlBlock", XMLFieldDescriptor.ATTRIBUTE_REP, 0, 1));
        l.add(new XMLFieldDescriptor("id", "xs:NCName", XMLFieldDescriptor.ATTRIBUTE_REP, 0, 1));
        return l;
    }

    protected static OrderedXMLFieldDescriptors getComponentDefinitionDescriptors() {
        return ComponentDefinitionDescriptorsHolder.DESCRIPTORS_CONTAINER.getDescriptors();
    }

    @Override
    protected OrderedXMLFieldDescriptors getDescriptors() {
        return getComponentDefinitionDescriptors();
    }

    /**
     * Appends the three ConfigObject children (type specification, format specifications and
     * default value) after whatever the superclass reports. With none present it returns the
     * shared empty array. For example, if only the two specifications are set and the superclass
     * adds nothing, the size is 2 and a new two-element array is filled from the lazy list.
     */
    @Override
    protected ConfigObject[] getFieldValuesOfTypeNested() {
        Object list = super.getFieldValuesOfTypeNested();
        if (this._typeSpecification != null) {
            list = LazyList.add(list, this._typeSpecification);
        }
        if (this._formatSpecifications != null) {
            list = LazyList.add(list, this._formatSpecifications);
        }
        if (this._defaultValue != null) {
            list = LazyList.add(list, this._defaultValue);
        }
        int size = LazyList.size(list);
        if (size == 0) {
            return EMPTY_NESTEDOBJ_ARRAY;
        }
        // LazyList may already hold a ConfigObject array, which is returned directly; otherwise
        // the elements are copied one by one.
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
        // Collects the non-null ValidatedValue fields after the superclass's. Example data, id and
        // the nillable flag are plain Java values, so they are never part of this array.
        Object list = super.getFieldValuesOfTypeSimple();
        if (this._description != null) {
            list = LazyList.add(list, this._description);
        }
        if (this._schemaEquivalent != null) {
            list = LazyList.add(list, this._schemaEquivalent);
        }
        if (this._name != null) {
            list = LazyList.add(list, this._name);
        }
        if (this._businessName != null) {
            list = LazyList.add(list, this._businessName);
        }
        if (this._xmlNameForm != null) {
            list = LazyList.add(list, this._xmlNameForm);
        }
        if (this._explicitXmlBlock != null) {
            list = LazyList.add(list, this._explicitXmlBlock);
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
     * A single shared parser whose reference is set once, in the static block, to the label "-
     * NONE -" with a null target.
     */
    private static final DefaultParser NULL_PARSER;

    static {
        NULL_PARSER = new DefaultParser();
        NULL_PARSER.setParserReference("- NONE -", null);
    }

    // one of the TYPE_INSTANTIATION_* states
    short d_typeIsInstantiated = TYPE_INSTANTIATION_TODO;
    /**
     * Set by bdt1PostBuildType when the effective named type's complex restriction is marked as a
     * variant. If the base type is itself a variant, its own base is used instead, so chains
     * collapse. For example, if C is a variant of B and B is a variant of A, both B and C record
     * A.
     */
    private NamedComponentType d_isVariantOf = null;

    /**
     * Reason tags passed with setUsable and setUnusable on type references; this class only uses
     * DERIVED.
     */
    static enum UnusableReason {
        OVERRIDDEN, DERIVED
    }

    @Override
    public void applyDefaults() {
        if (this._schemaEquivalent == null) {
            if (this instanceof NamedComponentType) {
                this._schemaEquivalent = new SchemaEquivalent(SchemaEquivalent.TYPE);
            } else {
                this._schemaEquivalent = new SchemaEquivalent(SchemaEquivalent.ELEMENT);
            }
        }
        if (this._name != null) {
            this._name.setSchemaEquivalent(this._schemaEquivalent);
        }
        return;
    }

    @Override
    protected void buildDesignTime1PostChildren() {
        this.d_domChildren = null;
        this.d_typeIsInstantiated = TYPE_INSTANTIATION_IN_PROGRESS;
        if (this._name == null) {
            this._name = new Name("- Please Specify -");
        }
        if (this._schemaEquivalent != null) {
            this._name.setSchemaEquivalent(this._schemaEquivalent);
        }
        NamedComponentTypeReference nctRef = this._typeSpecification.getNamedTypeReference();
        TypeDefinition td = this._typeSpecification.getTypeDefinition();
        if (td != null) {
            DadNodeUtils.makePropertySet(this._formatSpecifications, this._typeSpecification);
            this.d_typeIsInstantiated = TYPE_INSTANTIATION_DONE;
            bdt1PostBuildType();
        } else if (nctRef != null) {
            // Dependents gathered before this build are handed over and then dropped, so each
            // collected list is used once; the returned status is kept in _typeDependentsStatus.
            this._typeDependentsStatus = instantiateReferredToType(this._typeDependents);
            this._typeDependents = null;
        } else if (this._typeSpecification.getSubstitutionGroup() != null) {
            bdt1PostBuildType();
        }
        checkPrimitiveProblems();
    }

    protected void bdt1PostBuildType() {
        // The business object type name from the format specifications takes precedence; the type
        // specification's defined name is the fallback. The name is then looked up in the
        // project's business object type registry.
        this.d_effectiveBotName = DadNodeUtils.getEffectiveBOTNameForSpec(this._formatSpecifications);
        if (this.d_effectiveBotName == null) {
            this.d_effectiveBotName = this._typeSpecification.dgetDefinedBOTName();
        }
        BusinessObjectTypes types = BusinessObjectTypes.getBusinessObjectTypes(getProject());
        this.d_bot = types.getBOTForName(this.d_effectiveBotName);
        ComplexContentInterface cci = dgetComplexContent(DadNode.RUNTIME_TREE);
        this.d_emptiable = DadNodeUtils.isEmptiable(getSchemaEquivalentAsInt(), cci);
        TypeSpecification ts = getEffectiveTypeSpecification();
        NamedType namedType = ts == null ? null : ts.getNamedType();
        NamedComponentType nct = ts == null ? null : ts.dgetBaseNamedComponentType();
        ComplexTypeRestriction ctr = namedType == null ? null : namedType.getComplexTypeRestriction();
        // Variant detection has to run before the willExportInline call below, because that method
        // reads d_isVariantOf.
        if (ctr != null && ctr.getVariant() && nct != null) {
            NamedComponentType nct2 = nct.isVariantOf();
            this.d_isVariantOf = (nct2 == null) ? nct : nct2;
        }
        // Components that registered through addWaiter while this type was unresolved are called
        // back once with this object. The list is then dropped, so a later rebuild does not call
        // them again.
        if (this.d_waitingComponents != null) {
            for (NamedType.DeferredResolutionCallback waiter : this.d_waitingComponents) {
                waiter.callback(this);
            }
            this.d_waitingComponents = null;
        }
        // Applies only to groups with a chameleon namespace. The reference is first marked usable
        // for DERIVED, which clears any earlier DERIVED mark, and is then re-checked. The checks
        // run only when the reference is valid, the component is a named type or its named type
        // has a current choice, the type is not exported inline, and the base type's group is not
        // the schema-for-schemas group.
        if (getDefiningGroup().dHasChameleonNamespace()) {
            NamedComponentTypeReference ntr = this._typeSpecification.getNamedTypeReference();
            if (ntr != null) {
                ntr.setUsable(UnusableReason.DERIVED);
                if (ntr.isValid() && (this instanceof NamedComponentType || this._typeSpecification.getNamedType().getCurrentChoice() != null) && !willExportInline()) {
                    NamedComponentType baseType = (NamedComponentType) ntr.getObject();
                    if (!baseType.getDefiningGroup().isSchemaForSchemas()) {
                        // Example: this group inherits its namespace, the base group does not, and
                        // this component has complex content, so the reference becomes unusable.
                        // Without complex content the derivation is allowed.
                        if (getDefiningGroup().dHasInheritedNamespace()) {
                            if (!baseType.getDefiningGroup().dHasInheritedNamespace() && cci != null) {
                                ntr.setUnusable("A Namespace Inherited group can only derive from other Namespace Inherited groups", UnusableReason.DERIVED);
                            }
                        } else if (getDefiningGroup().dHasNamespaceDefinedByMessage()) {
                            // Within the same message-defined group, the base must not carry its
                            // own namespace. Across groups, a base with complex content must come
                            // from an inherited-namespace group.
                            if (getDefiningGroup().equals(baseType.getDefiningGroup())) {
                                if (baseType.getNamespace() != null) {
                                    ntr.setUnusable("A type within a Namespace Defined by Message group can only have a single overridden Namespace", UnusableReason.DERIVED);
                                }
                            } else if (cci != null && !baseType.getDefiningGroup().dHasInheritedNamespace()) {
                                ntr.setUnusable("A Namespace Defined by Message group can only derive from Namespace Inherited groups", UnusableReason.DERIVED);
                            }
                        }
                    }
                }
                // After the usability marks change, primitive problems are checked again and the
                // child error flags are reset, so the displayed errors reflect the new marks.
                this._typeSpecification.getNamedType().checkPrimitiveProblems();
                this._typeSpecification.resetChildErrorFlags();
            }
        }
    }

    /**
     * Inline export applies to variants and to named types that carry a complex or simple type
     * restriction.
     */
    private boolean willExportInline() {
        if (this.d_isVariantOf != null) {
            return true;
        }
        NamedType nt = this._typeSpecification.getNamedType();
        return (nt != null &&
                (nt.getComplexTypeRestriction() != null || nt.getSimpleTypeRestriction() != null));
    }

    @Override
    protected void unbuildDesignTime() {
        this.d_bot = null;
        this.d_domChildren = null;
        this.d_typeIsInstantiated = TYPE_INSTANTIATION_TODO;
        this.d_waitingComponents = null;
        this.d_isVariantOf = null;
    }

    @Override
    protected void buildRunTime()
            throws ConfigFileStructureException, ConfigFileContentException {
        super.buildRunTime();
        this.r_group = doGetDefiningGroup();
        if (this.d_domChildren == null) {
            buildDomChildren();
        }
    }

    @Override
    protected void unbuildRunTime() {
        this.r_group = null;
        super.unbuildRunTime();
    }

    /**
     * dependents acts as a stack of components currently resolving their types. This object is
     * pushed before delegating to the type specification and must still be on top when popped.
     * With no named reference, RESOLVED is returned and the state is left alone.
     */
    short instantiateReferredToType(List<ConfigObject> dependents) {
        short retVal = NamedType.REFERENCE_RESOLVED;
        NamedComponentTypeReference nctRef = this._typeSpecification.getNamedTypeReference();
        if (nctRef == null) {
            return retVal;
        }
        if (dependents == null) {
            dependents = new ArrayList<ConfigObject>();
        }
        dependents.add(this);
        retVal = this._typeSpecification.instantiateReferredToType(dependents);
        assert dependents.get(dependents.size() - 1) == this;
        dependents.remove(this);
        if (retVal == NamedType.REFERENCE_DEFERRED) {
            if (dependents.isEmpty()) {
                this.d_typeIsInstantiated = TYPE_INSTANTIATION_WAITING_CALLBACK;
            } else {
                this.d_typeIsInstantiated = TYPE_INSTANTIATION_TODO;
            }
            return retVal;
        }
        // The DONE check makes the property set and post-build step run at most once per build,
        // even if resolution is reached again through a callback.
        if (this.d_typeIsInstantiated == TYPE_INSTANTIATION_DONE) {
            return retVal;
        }
        this.d_typeIsInstantiated = TYPE_INSTANTIATION_DONE;
        DadNodeUtils.makePropertySet(this._formatSpecifications, this._typeSpecification);
        bdt1PostBuildType();
        return retVal;
    }

    /**
     * Resolution order: the explicit attribute, then the block default of the defining group of
     * the nearest DadNode, then NONE.
     */
    public XmlBlock getEffectiveXmlBlock() {
        XmlBlock xmlBlock = getExplicitXmlBlock();
        if (xmlBlock != null) {
            return xmlBlock;
        }
        DadNode dn = getDadNode(this);
        MessageDefinitionGroup mdg = dn == null ? null : dn.getDefiningGroup();
        if (mdg != null) {
            return mdg.getBlockDefault();
        }
        return XmlBlock.NONE;
    }

    public BusinessObjectType dgetBOT() {
        return this.d_bot;
    }

    public String dgetDefinedBOTName() {
        return this._typeSpecification.dgetDefinedBOTName();
    }

    public String dgetEffectiveBOTName() {
        return this.d_effectiveBotName;
    }

    public NamedComponent dgetDefiningNamedComponent() {
        return null;
    }

    /**
     * Returns the referenced type only for a named type that is not a specialization; otherwise
     * null.
     */
    public NamedComponentType dgetDefiningNamedComponentType() {
        TypeSpecification definedTypeSpecification = this._typeSpecification;
        NamedType nt = definedTypeSpecification.getNamedType();
        return (nt != null && !nt.isSpecialization()) ? (NamedComponentType) nt.getTypeReference().getObject() : null;
    }

    /**
     * Unlike dgetParser, this does not guard against missing format specifications.
     */
    public Converter dgetConverter() {
        return this._formatSpecifications.dgetConverter();
    }

    public Parser dgetParser() {
        return (this._formatSpecifications == null) ? null : this._formatSpecifications.dgetParser();
    }

    public ComplexContentInterface dgetComplexContent(short usage) {
        return this._typeSpecification.dgetComplexContent(usage);
    }

    public boolean dgetEmptiable() {
        return this.d_emptiable;
    }

    /**
     * Returns -1 while no schema equivalent is set, for example before applyDefaults has run.
     */
    public final int getSchemaEquivalentAsInt() {
        return (this._schemaEquivalent == null) ? -1 : this._schemaEquivalent.asInt();
    }

    public FormatSpecifications dgetFormatSpecifications() {
        return this._formatSpecifications;
    }

    public boolean isNillable() {
        return this._nillable;
    }

    public NamedComponentType isVariantOf() {
        return this.d_isVariantOf;
    }

    @Override
    public ComponentDefinition dgetComponentDefinition() {
        return this;
    }

    public TypeSpecification getEffectiveTypeSpecification() {
        return DadNodeUtils.getEffectiveTypeSpecification(this._typeSpecification);
    }

    public TypeSpecification getDefinedTypeSpecification() {
        return this._typeSpecification;
    }

    public String dgetDescriptionString() {
        return (this._description == null) ? null : this._description.getValue();
    }

    @Override
    public boolean isThisOrSpecificChildInError() {
        if (isInError()) {
            return true;
        }
        return (this._formatSpecifications.isInError() || this._formatSpecifications.isChildInError() || this._typeSpecification
                .isThisOrSpecificChildInError() || (this._defaultValue != null && (this._defaultValue
                .isInError() || this._defaultValue.isChildInError())));
    }

    /**
     * A lazily built cache. It is cleared at the start of the design-time build and in
     * unbuildDesignTime, so each getter below rebuilds it on demand after either of those.
     */
    private DomChildren d_domChildren;

    public Object getDomChildren(String transformerName) {
        if (this.d_domChildren == null) {
            buildDomChildren();
        }
        return this.d_domChildren.getDomChildren(transformerName);
    }

    public Object getDomChildren(String namespaceURI, String localName, String parentsNamespaceURI) {
        if (this.d_domChildren == null) {
            buildDomChildren();
        }
        return this.d_domChildren.getDomChildren(namespaceURI, localName, parentsNamespaceURI);
    }

    public Object getDomAttribute(String transformerName) {
        if (this.d_domChildren == null) {
            buildDomChildren();
        }
        return this.d_domChildren.getDomAttribute(transformerName);
    }

    public Object getDomAttribute(String namespaceURI, String localName, String parentsNamespaceURI) {
        if (this.d_domChildren == null) {
            buildDomChildren();
        }
        return this.d_domChildren.getDomAttribute(namespaceURI, localName, parentsNamespaceURI);
    }

    public Object getDomInvisible(String transformerName) {
        if (this.d_domChildren == null) {
            buildDomChildren();
        }
        return this.d_domChildren.getDomInvisible(transformerName);
    }

    public Object getDefaultableDomAttributes() {
        return getDomStructures().getDefaultableAttributes();
    }

    DomChildren getDomStructures() {
        if (this.d_domChildren == null) {
            buildDomChildren();
        }
        return this.d_domChildren;
    }

    public Collection getAllDomChildren() {
        DomChildren dc = getDomStructures();
        HashMap<String, Object> domChildMap = dc._domChildMap;
        // A null child map yields an empty list; otherwise the map's live values view is returned,
        // not a copy.
        return domChildMap == null ? Collections.emptyList() : domChildMap.values();
    }

    public Object getDomChild(String name) {
        DomChildren dc = getDomStructures();
        HashMap<String, Object> domChildMap = dc._domChildMap;
        return domChildMap == null ? null : domChildMap.get(name);
    }

    /**
     * With no run-time complex content, the shared DomChildren.EMPTY instance is used; otherwise a
     * new instance is built from the complex content with a null first argument.
     */
    private void buildDomChildren() {
        ComplexContentInterface cci = dgetComplexContent(DadNode.RUNTIME_TREE);
        if (cci == null) {
            this.d_domChildren = DomChildren.EMPTY;
        } else {
            this.d_domChildren = new DomChildren();
            this.d_domChildren.build(null, cci);
        }
    }

    /**
     * Walks up the containing objects and stops at the first object of any of five kinds,
     * returning the node that object maps to. If that mapping returns null, the walk still stops
     * and null is returned rather than continuing upward. Reaching the top without a match also
     * gives null.
     */
    public static DadNode getDadNode(ConfigObject co) {
        DadNode node = null;
        while (co != null) {
            if (co instanceof DadNode) {
                node = (DadNode) co;
                break;
            }
            if (co instanceof ChildRestriction) {
                node = ((ChildRestriction) co).getShadow();
                break;
            }
            if (co instanceof InputOutputDefinition) {
                node = ((InputOutputDefinition) co).getDadNode();
                break;
            }
            if (co instanceof SqlQueryDefinition) {
                node = ((SqlQueryDefinition) co).dgetResultSetRowDadNode();
                break;
            }
            if (co instanceof SqlAutoResultColumn) {
                node = ((SqlAutoResultColumn) co).getColumnSpec();
                break;
            }
            co = co.getContainingObject();
        }
        return node;
    }

    /**
     * The root itself yields "<ALL>". Otherwise the walk goes upward, prepending each DadNode name
     * and skipping other levels. Example with position specifiers: Price, inside Item (a ChildType
     * with maxOccurs 5), inside Order (maxOccurs 1), gives "Price", then "Item[1]/Price", then
     * "Order/Item[1]/Price".
     */
    public static String makeDadPathString(ConfigObject co, boolean includePositionSpecifiers) {
        ConfigObject root = co.getRootObject();
        if (co == root) {
            return "<ALL>";
        }
        String positionSpecifier = null;
        StringBuilder sb = new StringBuilder();
        while (co != root) {
            if (co instanceof DadNode) {
                DadNode node = (DadNode) co;
                if (sb.length() > 0) {
                    sb.insert(0, '/');
                }
                if (includePositionSpecifiers && node instanceof ChildType) {
                    // The specifier is always "[1]", and it is added only for ChildType nodes
                    // whose maximum occurrence differs from 1.
                    if (positionSpecifier == null) {
                        positionSpecifier = "[1]";
                    }
                    int max = node.getMaxOccurs().getValue();
                    if (max != 1) {
                        sb.insert(0, positionSpecifier);
                    }
                }
                sb.insert(0, node.getName());
            }
            co = co.getContainingObject();
        }
        return sb.toString();
    }

    public boolean useQualifiedXMLName() {
        // An explicit name form wins. Otherwise elements and attributes follow the group's element
        // or attribute form default, and any other schema equivalent, or a missing group, gives
        // false. The schema equivalent must be set before the group is consulted.
        if (this._xmlNameForm != null) {
            return this._xmlNameForm.equals(XmlNameForm.QUALIFIED);
        }
        int tse = getSchemaEquivalent().asInt();
        MessageDefinitionGroup mdg = getDefiningGroup();
        if (mdg == null) {
            return false;
        }
        if (tse == SchemaEquivalent.ELEMENT) {
            return mdg.getElementFormDefault().equals(XmlNameForm.QUALIFIED);
        }
        if (tse == SchemaEquivalent.ATTRIBUTE) {
            return mdg.getAttributeFormDefault().equals(XmlNameForm.QUALIFIED);
        }
        return false;
    }

    /**
     * When the group displays descriptions as tags, the description is cut at the first newline
     * and then at the first dot. For example, "Amount" with "Total value. Includes tax" becomes
     * "Amount (Total value)", and a description starting with a dot adds nothing. Otherwise the
     * parser's display tag is appended with no space, as in "Amount(tag)".
     */
    public String getNameAndTag() {
        String rtn = getName().toString();
        MessageDefinitionGroup mdg = getDefiningGroup();
        if (mdg != null && mdg.displayDescriptionAsTag()) {
            String description = dgetDescriptionString();
            if (description != null && description.length() > 0) {
                int lineIndex = description.indexOf('\n');
                if (lineIndex != -1) {
                    description = description.substring(0, lineIndex);
                }
                int dotIndex = description.indexOf('.');
                if (dotIndex != -1) {
                    description = description.substring(0, dotIndex);
                }
                if (description.length() > 0) {
                    rtn = rtn + " (" + description + ')';
                }
            }
        } else if (this._formatSpecifications != null) {
            Parser p = this._formatSpecifications.dgetParser();
            if (p != null) {
                String tag = p.getTagForDisplay(this._formatSpecifications);
                if (tag != null) {
                    rtn = rtn + '(' + tag + ')';
                }
            }
        }
        return rtn;
    }

    public String getXMLName() {
        return getName().getXMLLocalName();
    }

    public boolean omitFromPath() {
        // Anything other than an attribute or an element, such as a TYPE equivalent, is left out
        // of paths.
        int se = getSchemaEquivalentAsInt();
        return (se != SchemaEquivalent.ATTRIBUTE && se != SchemaEquivalent.ELEMENT);
    }

    private MessageDefinitionGroup r_group;

    /**
     * Uses the run-time cache when present. Once loaded for run time without a cache, it returns
     * null instead of walking. Otherwise it resolves the root's group reference on every call.
     */
    public MessageDefinitionGroup getDefiningGroup() {
        if (this.r_group != null) {
            return this.r_group;
        }
        if (isRuntimeLoaded()) {
            return null;
        }
        return doGetDefiningGroup();
    }

    /**
     * Only a root implementing MDGRelated can supply a group; any other root gives null.
     */
    private MessageDefinitionGroup doGetDefiningGroup() {
        ConfigObject root = getRootObject();
        if (root instanceof MDGRelated) {
            SmartReference groupRef = ((MDGRelated) root).getGroupReference();
            return (MessageDefinitionGroup) groupRef.getObject();
        }
        return null;
    }

    List<NamedType.DeferredResolutionCallback> d_waitingComponents = null;

    /**
     * Waiters accumulate until bdt1PostBuildType calls each of them once and drops the list.
     */
    void addWaiter(NamedType.DeferredResolutionCallback waiter) {
        if (this.d_waitingComponents == null) {
            this.d_waitingComponents = new ArrayList<NamedType.DeferredResolutionCallback>();
        }
        this.d_waitingComponents.add(waiter);
    }

    NamedType.DeferredResolutionCallback getDeferredResolutionCallback() {
        return new MyDeferredResolutionCallback();
    }

    class MyDeferredResolutionCallback implements NamedType.DeferredResolutionCallback {
        /**
         * When a deferred type finishes, instantiation is retried with a fresh dependents list. If
         * the component that resolved is not this object's root, the root then re-checks its
         * problems.
         */
        @Override
        public void callback(ComponentDefinition cd) {
            instantiateReferredToType(null);
            if (getRootObject() != cd) {
                getRootObject().checkProblems();
            }
        }
    }

    /**
     * Dependents collected before the design-time build, consumed and cleared there; the status
     * holds the result of that instantiation.
     */
    List _typeDependents = null;
    short _typeDependentsStatus = NamedType.REFERENCE_RESOLVED;
    static final short TYPE_INSTANTIATION_TODO = 0;
    static final short TYPE_INSTANTIATION_IN_PROGRESS = 1;
    static final short TYPE_INSTANTIATION_WAITING_CALLBACK = 2;
    static final short TYPE_INSTANTIATION_DONE = 3;

}
