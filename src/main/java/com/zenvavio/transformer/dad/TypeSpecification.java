/*
 * Represents a component's type as a choice of three mutually replacing values: an inline
 * TypeDefinition, a NamedType that derives from another named component type, or an Empty
 * substitution-group marker. Outside construction, each setter clears whichever choice was
 * current, finishes it and fires a change or choice-replaced notification. During the design-time
 * build, instantiateReferredToType resolves the named base and copies the base's ancestor arrays
 * into this object's arrays, sorted into categories by how the type derives from its base. The
 * query methods (isA, hasSameContentStructureAs, getCommonAncestor, isDerivedFrom, containsA,
 * containsAsXsd) compare these arrays by identity, and unbuildDesignTime resets them.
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
import com.zenvavio.transformer.configfiles.Project;
import com.zenvavio.transformer.configfiles.XMLFieldDescriptor;
import com.zenvavio.transformer.configfiles.configfilegroups.BusinessObjectTypes;
import com.zenvavio.transformer.dad.simpletypes.Compositor;
import com.zenvavio.transformer.dad.simpletypes.Empty;
import com.zenvavio.transformer.dad.smartreferences.BusinessObjectTypeReference;
import com.zenvavio.transformer.dad.smartreferences.NamedComponentReference;
import com.zenvavio.transformer.dad.smartreferences.NamedComponentTypeReference;
import com.zenvavio.transformer.mom.bots.BOTValueAdapter;
import com.zenvavio.transformer.util.LazyList;
import com.zenvavio.validation.ValidatedValue;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

/**
 * Object-valued choices are reported to the ConfigObject base through getFieldValuesOfTypeNested,
 * and the Empty choice through getFieldValuesOfTypeSimple; the field layout comes from
 * getDescriptors.
 */
public class TypeSpecification
    extends ConfigObject
{
    private TypeDefinition _typeDefinition;
    private NamedType _namedType;
    private Empty _substitutionGroup;
    /**
     * Full derivation chain, farthest ancestor first and direct base last; null until
     * instantiateReferredToType resolves a base, and again after unbuildDesignTime.
     */
    private TypeSpecification[] d_ancestors;
    /**
     * Ancestors whose content structure this type shares unchanged; built by
     * buildAncestorsSameStructure and searched by isA and hasSameContentStructureAs.
     */
    private TypeSpecification[] d_ancestorsWithSameContent;
    /**
     * Ancestors whose content this type includes as a subset, as when it extends them; searched by
     * containsA together with the same-content list.
     */
    private TypeSpecification[] d_ancestorsWithContentSubset;
    /**
     * Ancestors that this type includes through an xsd extension; searched by containsAsXsd.
     */
    private TypeSpecification[] d_ancestorsWithXsdSubset;
    /**
     * Ancestors that fall into none of the other categories, such as the base of an incompatible
     * xsd restriction.
     */
    private TypeSpecification[] d_otherAncestors;
    /**
     * Cleared together with the ancestor arrays by unbuildDesignTime.
     */
    private HashMap d_pathToXsdBase;

    public TypeDefinition getTypeDefinition()
    {
        return _typeDefinition;
    }

    /**
     * Example: with a NamedType current, setTypeDefinition(td) sets existingChoice to the
     * NamedType and oldFieldName to "NamedType", finishes the NamedType and clears all choices,
     * stores td, then fires a choice-replaced notification from "NamedType" to "TypeDefinition".
     */
    public void setTypeDefinition(TypeDefinition aValue,
                                  ConfigUpdater originator)
    {
        TypeDefinition existing = getTypeDefinition();
        String oldFieldName = "TypeDefinition";
        Object existingChoice = null;
        // A choice is replaced only when a non-null value fills an empty slot outside
        // construction; during decoding the fields are set directly, and replacing one
        // TypeDefinition with another skips this block.
        if (aValue != null && existing == null && !isUnderConstruction()) {
            existingChoice = getCurrentChoice();
            if (existingChoice != null) {
                oldFieldName = getXmlConfigNameOfCurrentChoice();
                if (existingChoice instanceof Finishable) {
                    ((Finishable) existingChoice).finished();
                }
                clearAllChoices();
            }
        }
        // The value being overwritten is finished before the field changes; when existing is
        // non-null the other choices were already empty, because the block above was skipped.
        if (existing != null) {
            existing.finished();
        }
        _typeDefinition = aValue;
        if (aValue != null) {
            // Registers this object as the parent under the field name and updates the child's
            // state, so the new child is attached to this specification.
            aValue.setContainingObject(this, "TypeDefinition");
            setChildState(aValue);
        }
        if ("TypeDefinition".equals(oldFieldName)) { // Cover all cases where the current
            // choice was previously null or
            // already TypeDefinition
            fireChangedNotification("TypeDefinition", -1,
                                    existing,
                                    aValue, originator);
        } else {
            fireChoiceReplacedNotification(oldFieldName, "TypeDefinition",
                                           existingChoice, aValue,
                                           originator);
        }
    }

    public NamedType getNamedType()
    {
        return _namedType;
    }

    /**
     * Same replacement logic as setTypeDefinition. A call with a NamedType already current
     * replaces the old one in place and fires a plain changed notification.
     */
    public void setNamedType(NamedType aValue,
                             ConfigUpdater originator)
    {
        NamedType existing = getNamedType();
        String oldFieldName = "NamedType";
        Object existingChoice = null;
        if (aValue != null && existing == null && !isUnderConstruction()) {
            existingChoice = getCurrentChoice();
            if (existingChoice != null) {
                oldFieldName = getXmlConfigNameOfCurrentChoice();
                if (existingChoice instanceof Finishable) {
                    ((Finishable) existingChoice).finished();
                }
                clearAllChoices();
            }
        }
        if (existing != null) {
            existing.finished();
        }
        _namedType = aValue;
        if (aValue != null) {
            aValue.setContainingObject(this, "NamedType");
            setChildState(aValue);
        }
        if ("NamedType".equals(oldFieldName)) { // Cover all cases where the current
            // choice was previously null or
            // already NamedType
            fireChangedNotification("NamedType", -1, existing,
                                    aValue, originator);
        } else {
            fireChoiceReplacedNotification(oldFieldName, "NamedType",
                                           existingChoice, aValue,
                                           originator);
        }
    }

    public Empty getSubstitutionGroup()
    {
        return _substitutionGroup;
    }

    /**
     * Unlike the other two setters, this one neither finishes the previous Empty nor sets a
     * containing object or child state on the new one, which is reported with the simple field
     * values rather than as a nested object.
     */
    public void setSubstitutionGroup(Empty aValue,
                                     ConfigUpdater originator)
    {
        Empty existing = getSubstitutionGroup();
        String oldFieldName = "SubstitutionGroup";
        Object existingChoice = null;
        if (aValue != null && existing == null && !isUnderConstruction()) {
            existingChoice = getCurrentChoice();
            if (existingChoice != null) {
                oldFieldName = getXmlConfigNameOfCurrentChoice();
                if (existingChoice instanceof Finishable) {
                    ((Finishable) existingChoice).finished();
                }
                clearAllChoices();
            }
        }
        _substitutionGroup = aValue;
        if ("SubstitutionGroup".equals(oldFieldName)) { // Cover all cases where the current
            // choice was previously null or
            // already SubstitutionGroup
            fireChangedNotification("SubstitutionGroup", -1,
                                    existing,
                                    aValue, originator);
        } else {
            fireChoiceReplacedNotification(oldFieldName, "SubstitutionGroup",
                                           existingChoice, aValue,
                                           originator);
        }
    }

    /**
     * Checks in a fixed priority order. If more than one field is set, as can happen during
     * construction because the setters skip clearing then, TypeDefinition wins over NamedType,
     * which wins over SubstitutionGroup.
     */
    public Object getCurrentChoice()
    {
        if (getTypeDefinition() != null) {
            return getTypeDefinition();
        }
        if (getNamedType() != null) {
            return getNamedType();
        }
        if (getSubstitutionGroup() != null) {
            return getSubstitutionGroup();
        }
        return null;
    }

    /**
     * Returns the field name that matches getCurrentChoice, using the same priority order; null
     * when no choice is set.
     */
    public String getXmlConfigNameOfCurrentChoice()
    {
        if (getTypeDefinition() != null) {
            return "TypeDefinition";
        }
        if (getNamedType() != null) {
            return "NamedType";
        }
        if (getSubstitutionGroup() != null) {
            return "SubstitutionGroup";
        }
        return null;
    }

    /**
     * Only nulls the fields; callers must finish the old choice first, as the setters do.
     */
    private void clearAllChoices()
    {
        _typeDefinition = null;
        _namedType = null;
        _substitutionGroup = null;
    }

    /**
     * Resets all three choices so that a fresh object starts with no current choice.
     */
    @Override
    public void init()
    {
        _typeDefinition = null;
        _namedType = null;
        _substitutionGroup = null;
    }

    @Override
    protected void endConstructionImpl(ConfigDecodableDecoder decoder,
                                       ConfigDecodable parent)
        throws ConfigFileStructureException
    {
        super.endConstructionImpl(decoder, parent);
        // Runs after the superclass step and applies this class's own descriptors, at their offset
        // in the combined descriptor list, to finish building this object.
        ConfigObject.endConstruction(TypeSpecificationDescriptorsHolder.
                DESCRIPTORS_CONTAINER.
                getLocalDescriptors(),
                TypeSpecificationDescriptorsHolder.
                DESCRIPTORS_CONTAINER.
                getLocalDescriptorsOffset(),
                true, this);
    }

    /**
     * The descriptors are built when this nested class is first used. The JVM initializes a nested
     * class on demand and only once, so the container is created on first access.
     */
    private static class TypeSpecificationDescriptorsHolder
    {
        private static final DescriptorsContainer DESCRIPTORS_CONTAINER
                = new DescriptorsContainer(TypeSpecification.class,
                                           null,
                                           makeTypeSpecificationDescriptors(),
                                           null);
    }

    /**
     * Lists the three choice fields in the order the descriptors define. The substitution group is
     * encoded as a tmd:Empty element, not under its own field name.
     */
    private static Collection<XMLFieldDescriptor> makeTypeSpecificationDescriptors()
    {
        List<XMLFieldDescriptor> descriptors
                = new ArrayList<XMLFieldDescriptor>();
        descriptors.add(new XMLFieldDescriptor("TypeDefinition",
                                               "tmd:TypeDefinition", XMLFieldDescriptor.ELEMENT_REP, 1, 1));
        descriptors.add(new XMLFieldDescriptor("NamedType",
                                               "tmd:NamedType", XMLFieldDescriptor.ELEMENT_REP, 1, 1));
        descriptors.add(new XMLFieldDescriptor("SubstitutionGroup",
                                               "tmd:Empty", XMLFieldDescriptor.ELEMENT_REP, 1, 1));
        return descriptors;
    }

    protected static OrderedXMLFieldDescriptors getTypeSpecificationDescriptors()
    {
        return TypeSpecificationDescriptorsHolder.DESCRIPTORS_CONTAINER.
                getDescriptors();
    }

    /**
     * Subclasses that override this supply their own field layout; here it returns the descriptors
     * shared by all instances of this class.
     */
    protected OrderedXMLFieldDescriptors getDescriptors()
    {
        return getTypeSpecificationDescriptors();
    }

    /**
     * Starts from the superclass's nested values and appends the inline definition and then the
     * named type. Example: with only _namedType set and no superclass values, size is 1 and a
     * one-element array holding the NamedType is returned; with nothing set, the shared empty
     * array is returned.
     */
    protected ConfigObject[] getFieldValuesOfTypeNested()
    {
        Object list = super.getFieldValuesOfTypeNested();
        if (_typeDefinition != null) {
            list = LazyList.add(list, _typeDefinition);
        }
        if (_namedType != null) {
            list = LazyList.add(list, _namedType);
        }
        int size = LazyList.size(list);
        if (size == 0) {
            return EMPTY_NESTEDOBJ_ARRAY;
        }
        // If the collected list is already a ConfigObject array it is returned as is; otherwise
        // its elements are copied into a new array of the right size.
        if (list instanceof ConfigObject[]) {
            return (ConfigObject[]) list;
        }
        ConfigObject[] nested = new ConfigObject[size];
        for (int i = 0; i < size; i++) {
            nested[i] = (ConfigObject) LazyList.get(list, i);
        }
        return nested;
    }

    /**
     * Same pattern as the nested case, but only the substitution-group marker is appended, as a
     * simple validated value.
     */
    protected ValidatedValue[] getFieldValuesOfTypeSimple()
    {
        Object list = super.getFieldValuesOfTypeSimple();
        if (_substitutionGroup != null) {
            list = LazyList.add(list, _substitutionGroup);
        }
        int size = LazyList.size(list);
        if (size == 0) {
            return EMPTY_SIMPLE_ARRAY;
        }
        if (list instanceof ValidatedValue[]) {
            return (ValidatedValue[]) list;
        }
        ValidatedValue[] simple = new ValidatedValue[size];
        for (int i = 0; i < size; i++) {
            simple[i] = (ValidatedValue) LazyList.get(list, i);
        }
        return simple;
    }

    /**
     * Returns null when the choice is not a NamedType, so callers need no separate check.
     */
    public NamedComponentTypeReference getNamedTypeReference()
    {
        if (_namedType == null) {
            return null;
        }
        return _namedType.getTypeReference();
    }

    /**
     * Clears the derived ancestor arrays first, so a rebuild never reuses stale ones. An inline
     * definition with no business object type reference must have complex content, otherwise an
     * IllegalStateException stops the build. A NamedType needs no check here; its ancestors come
     * from instantiateReferredToType.
     */
    protected void buildDesignTime1PostChildren()
    {
        unbuildDesignTime();

        if (_typeDefinition != null) {
            if (_typeDefinition.getBusinessObjectTypeReference() == null) {
                ComplexContentType complexContent
                        = _typeDefinition.getComplexContent();

                if (complexContent == null) {
                    throw new IllegalStateException("ComplexContent is null");
                }
            }
        } else if (_substitutionGroup != null) {
            validateSubstitutionGroup();
        }
    }

    /**
     * The marker becomes usable only when the owning node is a NamedComponent that has a
     * substitution group reference; in every other case it is marked unusable with a message
     * saying why. checkPrimitiveProblems runs in every case once a marker is present.
     */
    void validateSubstitutionGroup()
    {
        if (_substitutionGroup == null) {
            return;
        }
        DadNode dn = ComponentDefinition.getDadNode(this);
        if (!(dn instanceof NamedComponent)) {
            _substitutionGroup.setUnusable(
                    "Can only be used with a Named Component");
        } else {
            NamedComponentReference sgRef
                    = ((NamedComponent) dn).getSubstitutionGroupReference();
            if (sgRef != null) {
                _substitutionGroup.setUsable();
            } else {
                _substitutionGroup.setUnusable(
                        "Cannot use type of substitution group affiliation when no affiliation is specified");
            }
        }
        checkPrimitiveProblems();
    }

    /**
     * Resets all derived arrays to null, so the queries treat this object as having no ancestors
     * until the arrays are built again.
     */
    protected void unbuildDesignTime()
    {
        d_ancestors = null;
        d_ancestorsWithSameContent = null;
        d_ancestorsWithContentSubset = null;
        d_ancestorsWithXsdSubset = null;
        d_otherAncestors = null;
        d_pathToXsdBase = null;
    }

    /**
     * Returns REFERENCE_RESOLVED right away when there is no named type. Otherwise it returns
     * whatever the named type's resolution reports, and builds the ancestor arrays only when
     * resolution succeeded, a referee exists, the reference is not marked circular, and the
     * referee has a TypeSpecification.
     */
    short instantiateReferredToType(List<ConfigObject> dependents)
    {
        if (_namedType == null) {
            return NamedType.REFERENCE_RESOLVED;
        }
        short retVal = _namedType.instantiateReferredToType(dependents);
        NamedComponentType referee
                = (NamedComponentType) _namedType.getTypeReference().
                getObject();
        // The circular check stops a type from copying ancestors that lead back to itself.
        if (retVal == NamedType.REFERENCE_RESOLVED && referee != null
            && !_namedType.getTypeReference().isUnusable(NamedType.UnusableReason.CIRCULAR)) {
            TypeSpecification baseTS = referee.getTypeSpecification();
            if (baseTS != null) {
                // Ancestors are the base's ancestors followed by the base itself
                int aCount = baseTS.d_ancestors == null ? 0 : baseTS.d_ancestors.length;
                d_ancestors = new TypeSpecification[aCount + 1];
                if (aCount > 0) {
                    System.arraycopy(baseTS.d_ancestors, 0, d_ancestors, 0, aCount);
                }
                d_ancestors[aCount] = baseTS;

                // Picks the category rule from the kind of derivation. A structurally compatible
                // xsd restriction, like any other derivation, is handled as keeping the same
                // structure.
                if (_namedType.getComplexTypeExtension() != null) {
                    buildAncestorsExtension(baseTS);
                } else if (_namedType.getComplexTypeXsdExtension() != null) {
                    buildAncestorsXsdExtension(baseTS);
                } else if (_namedType.getComplexTypeXsdRestriction() != null
                           && !_namedType.getComplexTypeXsdRestriction().dIsStructurallyCompatible()) {
                    buildAncestorsIncompatibleXsdRestriction(baseTS);
                } else {
                    buildAncestorsSameStructure(baseTS);
                }
            }
        }
        return retVal;
    }

    /**
     * The base joins the same-content list, and the other three lists are copied unchanged; each
     * stays null if the base's list was null. Example: base same-content [A] and other [D] give
     * same-content [A, base] and other [D].
     */
    private void buildAncestorsSameStructure(TypeSpecification baseTS)
    {
        TypeSpecification[] baseAncestors
                = baseTS.dgetAncestorsWithSameContent();
        int count = baseAncestors == null ? 0 : baseAncestors.length;
        d_ancestorsWithSameContent = new TypeSpecification[count + 1];
        if (baseAncestors != null) {
            System.arraycopy(baseAncestors, 0, d_ancestorsWithSameContent, 0, count);
        }
        d_ancestorsWithSameContent[count] = baseTS;

        baseAncestors = baseTS.dgetAncestorsWithContentSubset();
        if (baseAncestors != null) {
            count = baseAncestors.length;
            d_ancestorsWithContentSubset = new TypeSpecification[count];
            System.arraycopy(baseAncestors, 0, d_ancestorsWithContentSubset, 0, count);
        }

        baseAncestors = baseTS.dgetAncestorsWithXsdSubset();
        if (baseAncestors != null) {
            count = baseAncestors.length;
            d_ancestorsWithXsdSubset = new TypeSpecification[count];
            System.arraycopy(baseAncestors, 0, d_ancestorsWithXsdSubset, 0, count);
        }

        baseAncestors = baseTS.dgetOtherAncestors();
        if (baseAncestors != null) {
            count = baseAncestors.length;
            d_otherAncestors = new TypeSpecification[count];
            System.arraycopy(baseAncestors, 0, d_otherAncestors, 0, count);
        }
    }

    /**
     * Example: base same-content [A], content-subset [B], xsd-subset [C], other [D] give
     * content-subset [A, B, base] and other [C, D]; the same-content and xsd-subset lists stay
     * null. The other list may be empty instead of null.
     */
    private void buildAncestorsExtension(TypeSpecification baseTS)
    {
        // As an extension, the base's same content and content subset ancestors (and the base itself)
        // become content subset ancestors; all others become other ancestors
        TypeSpecification[] baseAncestors1
                = baseTS.dgetAncestorsWithSameContent();
        TypeSpecification[] baseAncestors2
                = baseTS.dgetAncestorsWithContentSubset();
        TypeSpecification[] baseAncestors3
                = baseTS.dgetAncestorsWithXsdSubset();
        TypeSpecification[] baseAncestors4
                = baseTS.dgetOtherAncestors();
        int count1 = baseAncestors1 == null ? 0 : baseAncestors1.length;
        int count2 = baseAncestors2 == null ? 0 : baseAncestors2.length;
        int count3 = baseAncestors3 == null ? 0 : baseAncestors3.length;
        int count4 = baseAncestors4 == null ? 0 : baseAncestors4.length;
        d_ancestorsWithContentSubset = new TypeSpecification[count1 + count2 + 1];
        if (baseAncestors1 != null) {
            System.arraycopy(baseAncestors1, 0, d_ancestorsWithContentSubset, 0, count1);
        }
        if (baseAncestors2 != null) {
            System.arraycopy(baseAncestors2, 0, d_ancestorsWithContentSubset, count1, count2);
        }
        d_ancestorsWithContentSubset[count1 + count2] = baseTS;

        d_otherAncestors = new TypeSpecification[count3 + count4];
        if (baseAncestors3 != null) {
            System.arraycopy(baseAncestors3, 0, d_otherAncestors, 0, count3);
        }
        if (baseAncestors4 != null) {
            System.arraycopy(baseAncestors4, 0, d_otherAncestors, count3, count4);
        }
    }

    /**
     * Example: base same-content [A], content-subset [B], xsd-subset [C], other [D] give
     * xsd-subset [A, C, base] and other [B, D]; the same-content and content-subset lists stay
     * null.
     */
    private void buildAncestorsXsdExtension(TypeSpecification baseTS)
    {
        // As an xsd extension, the base's xsd subset and same content ancestors (and the base itself)
        // become xsd subset ancestors; all others become other ancestors
        TypeSpecification[] baseAncestors1
                = baseTS.dgetAncestorsWithSameContent();
        TypeSpecification[] baseAncestors2
                = baseTS.dgetAncestorsWithContentSubset();
        TypeSpecification[] baseAncestors3
                = baseTS.dgetAncestorsWithXsdSubset();
        TypeSpecification[] baseAncestors4
                = baseTS.dgetOtherAncestors();
        int count1 = baseAncestors1 == null ? 0 : baseAncestors1.length;
        int count2 = baseAncestors2 == null ? 0 : baseAncestors2.length;
        int count3 = baseAncestors3 == null ? 0 : baseAncestors3.length;
        int count4 = baseAncestors4 == null ? 0 : baseAncestors4.length;
        d_ancestorsWithXsdSubset = new TypeSpecification[count1 + count3 + 1];
        if (baseAncestors1 != null) {
            System.arraycopy(baseAncestors1, 0, d_ancestorsWithXsdSubset, 0, count1);
        }
        if (baseAncestors3 != null) {
            System.arraycopy(baseAncestors3, 0, d_ancestorsWithXsdSubset, count1, count3);
        }
        d_ancestorsWithXsdSubset[count1 + count3] = baseTS;

        d_otherAncestors = new TypeSpecification[count2 + count4];
        if (baseAncestors2 != null) {
            System.arraycopy(baseAncestors2, 0, d_otherAncestors, 0, count2);
        }
        if (baseAncestors4 != null) {
            System.arraycopy(baseAncestors4, 0, d_otherAncestors, count2, count4);
        }
    }

    /**
     * Example: base lists [A], [B], [C], [D] give other [A, B, C, D, base]. All other category
     * lists stay null, so containsA and containsAsXsd find no ancestors for this type.
     */
    private void buildAncestorsIncompatibleXsdRestriction(TypeSpecification baseTS)
    {
        // As an incompatible xsd restriction, all ancestors (and the base itself)
        // appear as d_otherAncestors
        TypeSpecification[] baseAncestors1
                = baseTS.dgetAncestorsWithSameContent();
        TypeSpecification[] baseAncestors2
                = baseTS.dgetAncestorsWithContentSubset();
        TypeSpecification[] baseAncestors3
                = baseTS.dgetAncestorsWithXsdSubset();
        TypeSpecification[] baseAncestors4
                = baseTS.dgetOtherAncestors();
        int count1 = baseAncestors1 == null ? 0 : baseAncestors1.length;
        int count2 = baseAncestors2 == null ? 0 : baseAncestors2.length;
        int count3 = baseAncestors3 == null ? 0 : baseAncestors3.length;
        int count4 = baseAncestors4 == null ? 0 : baseAncestors4.length;
        d_otherAncestors = new TypeSpecification[count1 + count2 + count3 + count4 + 1];
        if (baseAncestors1 != null) {
            System.arraycopy(baseAncestors1, 0, d_otherAncestors, 0, count1);
        }
        if (baseAncestors2 != null) {
            System.arraycopy(baseAncestors2, 0, d_otherAncestors, count1, count2);
        }
        if (baseAncestors3 != null) {
            System.arraycopy(baseAncestors3, 0, d_otherAncestors, count1 + count2, count3);
        }
        if (baseAncestors4 != null) {
            System.arraycopy(baseAncestors4, 0, d_otherAncestors, count1 + count2 + count3, count4);
        }
        d_otherAncestors[count1 + count2 + count3 + count4] = baseTS;

    }

    /**
     * Looks at this object first and then only at the current object-valued choice; a
     * substitution-group marker adds no child error check.
     */
    public boolean isThisOrSpecificChildInError()
    {
        if (isInError()) {
            return true;
        }
        if (_typeDefinition != null) {
            return _typeDefinition.isInError();
        }
        if (_namedType != null) {
            return _namedType.isInError();
        }
        return false;
    }

    /**
     * The name depends on the choice. An inline definition gives its business object type
     * reference as a string; a substitution group gives the effective name of the head component
     * it is affiliated with; a named type gives the referred type's effective name, except for an
     * xsd extension, which gives null.
     */
    public String dgetDefinedBOTName()
    {
        if (_typeDefinition != null) {
            BusinessObjectTypeReference botRef
                    = _typeDefinition.getBusinessObjectTypeReference();
            return botRef == null ? null : botRef.toString();
        }
        if (_substitutionGroup != null) {
            DadNode dn = ComponentDefinition.getDadNode(this);
            if (!(dn instanceof NamedComponent)) {
                return null;
            }
            NamedComponentReference sgRef
                    = ((NamedComponent) dn).getSubstitutionGroupReference();
            if (sgRef != null) {
                NamedComponent sgHead = (NamedComponent) sgRef.getObject();
                return sgHead == null ? null : sgHead.dgetEffectiveBOTName();
            }
            return null;
        }
        if (_namedType.getComplexTypeXsdExtension() != null) {
            // An xsd extension does not take the BOT of the extended type
            return null;
        }
        NamedComponentTypeReference nctr = _namedType.getTypeReference();
        if (nctr != null && nctr.getObject() != null) {
            NamedComponentType nct
                    = (NamedComponentType) nctr.getObject();
            return nct.dgetEffectiveBOTName();
        }
        return null;
    }

    /**
     * Looks the name up in the project's business object type group; the result depends on how
     * that group handles a null name.
     */
    private BusinessObjectType getDefinedBOT(Project project)
    {
        BusinessObjectTypes types
                = BusinessObjectTypes.getBusinessObjectTypes(project);
        return types.getBOTForName(dgetDefinedBOTName());
    }

    /**
     * Returns null when no business object type is defined for this specification.
     */
    public BOTValueAdapter getDefinedValueAdapter(Project project)
    {
        BusinessObjectType bot = getDefinedBOT(project);
        if (bot == null) {
            return null;
        }
        return bot.getBOTValueAdapter();
    }

    /**
     * The usage value is passed on only for a named type; a substitution-group marker has no
     * complex content and gives null.
     */
    public ComplexContentInterface dgetComplexContent(
            short usage)
    {
        if (_typeDefinition != null) {
            return _typeDefinition.getComplexContent();
        }
        if (_namedType != null) {
            return _namedType.dgetComplexContent(usage);
        }
        return null;
    }

    public NamedComponentType dgetBaseNamedComponentType()
    {
        if (getNamedTypeReference() != null) {
            return (NamedComponentType) getNamedTypeReference().getObject();
        } else {
            return null;
        }
    }

    /**
     * Returns the stored array itself, not a copy, so a change made by a caller alters this
     * object's ancestor data.
     */
    public TypeSpecification[] dgetAncestors()
    {
        return d_ancestors;
    }

    public TypeSpecification[] dgetAncestorsWithSameContent()
    {
        return d_ancestorsWithSameContent;
    }

    private TypeSpecification[] dgetAncestorsWithContentSubset()
    {
        return d_ancestorsWithContentSubset;
    }

    private TypeSpecification[] dgetAncestorsWithXsdSubset()
    {
        return d_ancestorsWithXsdSubset;
    }

    private TypeSpecification[] dgetOtherAncestors()
    {
        return d_otherAncestors;
    }

    /**
     * isA(destination) tests if "this" is destination, or has destination among its
     * ancestors with the same content.
     */
    private boolean isA(TypeSpecification destination)
    {
        // Only the same-content list is searched, from the direct base backwards; extension or xsd
        // bases never satisfy isA.
        if (this == destination) {
            return true;
        }
        // Ancestors are only considered when destination belongs to a NamedComponentType
        if (destination.getContainingObject()
            instanceof NamedComponentType
            &&
            d_ancestorsWithSameContent != null) {
            for (int i = d_ancestorsWithSameContent.length - 1; i >= 0; i--) {
                if (d_ancestorsWithSameContent[i] == destination) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Does the other typeSpecification have the same content as this - ie although actual type
     * may differ (e.g. point and point3d are different types, but have same content).
     */
    public boolean hasSameContentStructureAs(TypeSpecification destination)
    {
        if (this == destination) {
            return true;
        }
        int i;
        if (d_ancestorsWithSameContent != null) {
            for (i = d_ancestorsWithSameContent.length - 1; i >= 0; i--) {
                if (d_ancestorsWithSameContent[i] == destination) {
                    return true;
                }
                if (destination.d_ancestorsWithSameContent != null) {
                    for (int j = destination.d_ancestorsWithSameContent.
                            length - 1; j >= 0; j--) {
                        if (d_ancestorsWithSameContent[i] == destination.
                                d_ancestorsWithSameContent[j]) {
                            return true;
                        }
                    }
                }
            }
        }
        // This last case applies only when this specification belongs to a NamedComponentType, as
        // in isA.
        if (destination.d_ancestorsWithSameContent != null
            && getContainingObject() instanceof NamedComponentType) {
            // This may itself be a same content ancestor of destination
            for (int j = destination.d_ancestorsWithSameContent.length - 1;
                         j >= 0; j--) {
                if (this == destination.d_ancestorsWithSameContent[j]) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * getCommonAncestor(other) finds the common ancestor between two TypeSpecifications,
     * or null if there is none.
     */
    public TypeSpecification getCommonAncestor(TypeSpecification other)
    {
        if (this == other) {
            return this;
        }
        int x;
        int y;
        if (d_ancestors != null) {
            for (y = d_ancestors.length - 1; y >= 0; y--) {
                if (other == d_ancestors[y]) {
                    return other;
                }
            }
        }
        if (other.d_ancestors != null) {
            for (x = other.d_ancestors.length - 1; x >= 0; x--) {
                if (this == other.d_ancestors[x]) {
                    return this;
                }
                if (d_ancestors != null) {
                    for (y = d_ancestors.length - 1; y >= 0; y--) {
                        if (other.d_ancestors[x] == d_ancestors[y]) {
                            return d_ancestors[y];
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * See if this is base or has base among its ancestors. For xml descendents the
     * schema for schemas types anyType and anySimpleType are also recognised, as is the
     * global anyNode.
     */
    public boolean isDerivedFrom(TypeSpecification base)
    {
        if (this == base) {
            return true;
        }
        if (d_ancestors != null) {
            for (TypeSpecification ancestor : d_ancestors) {
                if (base == ancestor) {
                    return true;
                }
            }
        }
        DadNode dn = ComponentDefinition.getDadNode(this);
        DadNode baseDN = ComponentDefinition.getDadNode(base);
        String baseNameString = baseDN.getName().toString();
        MessageDefinitionGroup baseMDG = baseDN.getDefiningGroup();
        if (baseMDG != null
            && baseMDG.isSchemaForSchemas()
            && DadNodeUtils.isXML(dn)) {
            // anyType and anySimpleType are matched by name; anySimpleType
            // requires a BOT or a #value child
            if (baseNameString.equals("anyType")) {
                return true;
            }
            if (baseNameString.equals("anySimpleType")
                && (dgetDefinedBOTName() != null
                    || dn.getDomChildren("#value") != null)) {
                return true;
            }
        }
        return ((baseMDG != null)
                && baseMDG.isGlobal() && baseNameString.equals("anyNode"));
    }

    /**
     * See if destination isA any of this's same content or content subset ancestors.
     */
    public boolean containsA(TypeSpecification destination)
    {
        int i;
        if (d_ancestorsWithSameContent != null) {
            for (i = d_ancestorsWithSameContent.length - 1; i >= 0; i--) {
                if (destination.isA(
                        d_ancestorsWithSameContent[i])) {
                    return true;
                }
            }
        }
        if (d_ancestorsWithContentSubset != null) {
            for (i = d_ancestorsWithContentSubset.length - 1; i >= 0; i--) {
                if (destination.isA(
                        d_ancestorsWithContentSubset[i])) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * see if this contains destination as an XSD base type
     */
    public boolean containsAsXsd(TypeSpecification destination)
    {
        int i;
        if (d_ancestorsWithXsdSubset != null) {
            for (i = d_ancestorsWithXsdSubset.length - 1; i >= 0; i--) {
                if (destination.isA(
                        d_ancestorsWithXsdSubset[i])) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * An inline definition without complex content gives null. For a named type, only xsd
     * extensions and xsd restrictions supply a compositor; other derivations and the
     * substitution-group choice give null.
     */
    public Compositor getCompositor()
    {
        TypeDefinition tDef = getTypeDefinition();
        if (tDef != null) {
            ComplexContentType cct = tDef.getComplexContent();
            if (cct != null) {
                return cct.getCompositor();
            }
        } else {
            NamedType nt = getNamedType();
            if (nt != null) {
                if (nt.getComplexTypeXsdExtension() != null) {
                    return nt.getComplexTypeXsdExtension().getCompositor();
                } else if (nt.getComplexTypeXsdRestriction() != null) {
                    return nt.getComplexTypeXsdRestriction().getCompositor();
                }
            }
        }
        return null;
    }

    /**
     * Covers complex, xsd and simple restrictions; false for an inline definition or a
     * substitution group.
     */
    public boolean isRestriction()
    {
        return _namedType != null && (_namedType.getComplexTypeRestriction() != null
                                      || _namedType.getComplexTypeXsdRestriction() != null
                                      || _namedType.getSimpleTypeRestriction() != null);
    }

    /**
     * Covers complex and xsd extensions only; a type that is neither an extension nor a
     * restriction gives false from both methods.
     */
    public boolean isExtension()
    {
        return _namedType != null && (_namedType.getComplexTypeExtension() != null
                                      || _namedType.getComplexTypeXsdExtension() != null);
    }
}
