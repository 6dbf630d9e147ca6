/*
 * Models a child inside a complex content restriction, tied to the NamedType that owns it, from
 * which it gets its root object, config file and project. updateDifferencesFlags compares the
 * shadow with its base and caches three results, and reportDifferencesFromBase and the difference
 * getters read only those cached values. Occurrence and default value getters return the stored
 * value, or the default when none is stored. DOM queries go to the DomChildren that subclasses
 * supply, and converter and parser come from the optional FormatSpecifications. Relevance records
 * as two bits whether the child exists in the restriction, the base, both or neither.
 */
package com.zenvavio.transformer.dad;

import com.zenvavio.transformer.configfiles.ConfigFile;
import com.zenvavio.transformer.configfiles.ConfigObject;
import com.zenvavio.transformer.configfiles.ConfigUpdater;
import com.zenvavio.transformer.configfiles.DefinedInConfigFile;
import com.zenvavio.transformer.configfiles.Project;
import com.zenvavio.transformer.dad.simpletypes.Occurrence;
import com.zenvavio.transformer.tbeans.Converter;
import com.zenvavio.transformer.tbeans.Parser;
import com.zenvavio.transformer.w3c.xmlschema.components.SchemaComponentsDadNode;

/**
 * A shadow of a child within a complex content restriction. It has an
 * {@link Occurrence}, may hold {@link FormatSpecifications} and records how it
 * differs from its base.
 */
public abstract class ChildRestrictionShadow implements SchemaComponentsDadNode,
        HasExampleData, DefinedInConfigFile {

    // Parent of the shadow, set during Dad construction.
    DadNode _dadParent = null;

    // Content in both the normal and the prohibition-hiding flavour.
    ComplexContentInterface _complex;
    /**
     * getComplex and setComplex choose between this field and _complex by their boolean, with true
     * choosing this prohibition-hiding flavour.
     */
    ComplexContentInterface _complexHidingProhibited;

    /**
     * Set only by the constructor; getRootObject, getDefiningConfigFile and getNamedType all go
     * through it.
     */
    NamedType _owningNamedType;

    ChildRestrictionShadow(NamedType owningNamedType) {
        _owningNamedType = owningNamedType;
    }

    public ConfigObject getRootObject() {
        return _owningNamedType.getRootObject();
    }

    public ConfigFile getDefiningConfigFile() {
        return getRootObject().getConfigFile();
    }

    public NamedType getNamedType() {
        return _owningNamedType;
    }

    /**
     * Allowing is offered exactly when the shadow is a prohibition, since only a prohibited child
     * can be allowed again.
     */
    public boolean enableAllowAction() {
        return isProhibition();
    }

    /**
     * Diverging is never offered at this level.
     */
    public boolean enableDivergeAction() {
        return false;
    }

    /**
     * Reads only the flags cached by updateDifferencesFlags, so it reports the state as of the
     * last update. Specific and occurrence differences are reported only when the shadow itself
     * differs, while child differences are reported on their own, so unchanged own settings can
     * still come with changed children.
     */
    public void reportDifferencesFromBase(RestrictionUtils.DifferenceReporter reporter) {
        if (isDifferentFromBase()) {
            RestrictionUtils.reportSpecificDifferencesFromBase(this, getBase(),
                    reporter);
            RestrictionUtils.reportOccurrenceDifferences(this, getBase(),
                    reporter);
        }

        if (childrenDifferFromBase())
            RestrictionUtils.reportChildDifferences(this, reporter);
    }

    // Non-zero when the occurrence differs from base.
    private short _occursDiffersFromBase;

    // Whether properties or other specific settings differ from base.
    private boolean _hasSpecificDifferencesFromBase;

    private boolean _childrenDifferFromBase;

    /**
     * Raw code from RestrictionUtils.checkOccurrenceDifferences; isDifferentFromBase treats any
     * value other than OCCURS_SAME as a difference.
     */
    short occursDiffersFromBase() {
        return _occursDiffersFromBase;
    }

    public boolean hasSpecificDifferencesFromBase() {
        return _hasSpecificDifferencesFromBase;
    }

    public boolean isDifferentFromBase() {
        return _hasSpecificDifferencesFromBase || _occursDiffersFromBase != RestrictionUtils.OCCURS_SAME;
    }

    public boolean childrenDifferFromBase() {
        return _childrenDifferFromBase;
    }

    /**
     * All three flags are reset first, so every early return below leaves the shadow marked as the
     * same as its base.
     */
    void updateDifferencesFlags() {

        _childrenDifferFromBase = false;
        _hasSpecificDifferencesFromBase = false;
        _occursDiffersFromBase = RestrictionUtils.OCCURS_SAME;

        // Example: ONLY_B_PROHIBITION holds bits 2, and 2 & 1 is 0, so existsInRestriction is
        // false and the method returns with the reset flags.
        Relevance relevance = getRelevance();
        DadNode base = getBase();

        // Nothing differs unless this exists in the restriction, has a base
        // and is not reduced to maxOccurs of 0.
        if (!relevance.existsInRestriction() || base == null
                || getMaxOccurs().getValue() == 0)
            return;

        // Children are only compared when the content was built for this
        // shadow or it directly restricts its base.
        if (contentWasBuiltRecursively()
                || RestrictionUtils.isImmediateXSDRestriction(this, getBase())) {
            // Compares the children against the base only on these two paths; otherwise
            // _childrenDifferFromBase stays false.
            _childrenDifferFromBase = RestrictionUtils
                    .checkChildDifferences(this);
        }

        // Uses the base read at the start of the method, so both checks compare against the same
        // node.
        _hasSpecificDifferencesFromBase = RestrictionUtils
                .checkSpecificDifferencesFromBase(this, base);
        _occursDiffersFromBase = RestrictionUtils.checkOccurrenceDifferences(
                this, base);
    }

    void setDadParent(DadNode parent) {
        _dadParent = parent;
    }

    /**
     * Returns null for a flavour that setComplex has not yet filled.
     */
    ComplexContentInterface getComplex(boolean hideProhibitions) {
        return (hideProhibitions ? _complexHidingProhibited : _complex);
    }

    void setComplex(ComplexContentInterface cci, boolean hideProhibitions) {
        if (hideProhibitions)
            _complexHidingProhibited = cci;
        else
            _complex = cci;
    }

    /**
     * Needs setDadParent to have been called first, because the parent supplies the complex
     * content seen in the component view tree.
     */
    ComplexContentRestriction getContainingCCR() {
        ComplexContentInterface cci = getParentDadNode().dgetComplexContent(
                DadNode.COMPONENT_VIEW_TREE);
        if (cci instanceof ComplexContentRestriction)  {
            return (ComplexContentRestriction) cci;
        }
        // A parent whose content is not a restriction breaks the rule that a shadow lives only in
        // a ComplexContentRestriction.
        throw new IllegalStateException(
                "ChildRestrictionShadow must belong to ComplexContentRestriction");
    }

    // True if the content is a restriction owned directly by this shadow.
    boolean contentWasBuiltRecursively() {
        // Checks only the normal flavour and needs the owner to be this exact object, not an equal
        // one.
        return _complex instanceof ComplexContentRestriction
                && ((ComplexContentRestriction) _complex)._immediateOwner == this;
    }

    /**
     * Each enable method says whether its matching do method is offered; the do methods take the
     * originator of the change and return the config-file item they act on.
     */
    public abstract boolean enableProhibitAction();

    public abstract boolean enableConvergeAction();

    public abstract DefinedInConfigFile doProhibitAction(
            ConfigUpdater originator);

    public abstract DefinedInConfigFile doAllowAction(ConfigUpdater originator);

    public abstract DefinedInConfigFile doDivergeAction(
            ConfigUpdater originator);

    public abstract DefinedInConfigFile doConvergeAction(
            ConfigUpdater originator);

    public abstract boolean enableNameAmendments();

    public abstract PropertySet dgetPropertySet();

    public abstract boolean isProhibition();

    public abstract boolean typeRespecificationIsRelevant();

    public abstract boolean typeIsRespecified();

    public abstract void setRespecifyType(boolean sets, ConfigUpdater originator);

    // Returns the actual value, or the default when none is set.
    public Occurrence getMaxOccurs() {
        // Example: with no stored maximum, getActualMax returns null and the result is
        // getDefaultMax. updateDifferencesFlags reads this merged value.
        Occurrence actual = getActualMax();
        return actual == null ? getDefaultMax() : actual;
    }

    public abstract boolean enableOccurrenceAmendments();

    // Returns the actual raw stored non-default Max.
    public abstract Occurrence getActualMax();

    public abstract void setActualMax(Occurrence max,ConfigUpdater originator);

    public abstract Occurrence getDefaultMax();

    // Returns the actual value, or the default when none is set.
    public Occurrence getMinOccurs() {
        // Same fallback as getMaxOccurs: the stored minimum if any, otherwise getDefaultMin.
        Occurrence actual = getActualMin();
        return actual == null ? getDefaultMin() : actual;
    }

    // Returns the actual raw stored non-default Min.
    public abstract Occurrence getActualMin();

    public abstract void setActualMin(Occurrence min,ConfigUpdater originator);

    public abstract Occurrence getDefaultMin();

    // Returns the actual value, or the default when none is set.
    public DefaultValue getDefaultValue() {
        // Same fallback again for the default value, using getDefaultDefaultValue when nothing is
        // stored.
        DefaultValue actual = getActualDefaultValue();
        return actual == null ? getDefaultDefaultValue() : actual;
    }

    public abstract DefaultValue getActualDefaultValue();

    public abstract void setActualDefaultValue(DefaultValue optVal,ConfigUpdater originator);

    public abstract DefaultValue getDefaultDefaultValue();

    public abstract boolean enableDefaultValueAmendments();

    public abstract DadNode getUnderlyingDefinition();

    public abstract Relevance getRelevance();

    public abstract DadNode getBase();

    abstract boolean isStructurallyCompatible();

    abstract DomChildren getDomStructures();

    public String getExampleData() {
        // Returns null when there is no component definition, and otherwise the definition's
        // example data.
        return (dgetComponentDefinition() == null) ? null
                : dgetComponentDefinition().getExampleData();
    }

    public String getNamespaceURI() {
        // The result stays at this initial value when the name is unqualified or no defining group
        // exists.
        String namespace = "";
        if (useQualifiedXMLName() && getDefiningGroup() != null) {
            namespace = getDefiningGroup().getTargetNamespace();
            // Fallback order: the defining group's target namespace, then the base's namespace,
            // then the root object's namespace if that root is a DadNode; if none of these apply,
            // the result stays null.
            if (namespace == null) {
                if (getBase() != null) {
                    namespace = getBase().getNamespaceURI();
                } else {
                    ConfigObject root = getRootObject();
                    if (root instanceof DadNode)
                        namespace = ((DadNode) root).getNamespaceURI();
                }
            }
        }

        return namespace;
    }

    /**
     * Each DOM lookup here goes straight to the subclass's DomChildren for the given transformer
     * name or qualified name.
     */
    public Object getDomChildren(String transformerName) {
        return getDomStructures().getDomChildren(transformerName);
    }

    public Object getDomChildren(String namespaceURI, String localName,
            String parentsNamespaceURI) {
        return getDomStructures().getDomChildren(namespaceURI, localName,
                parentsNamespaceURI);
    }

    public Object getDomAttribute(String transformerName) {
        return getDomStructures().getDomAttribute(transformerName);
    }

    public Object getDomAttribute(String namespaceURI, String localName,
            String parentsNamespaceURI) {
        return getDomStructures().getDomAttribute(namespaceURI, localName,
                parentsNamespaceURI);
    }

    public Object getDomInvisible(String transformerName) {
        return getDomStructures().getDomInvisible(transformerName);
    }

    public Converter dgetConverter() {
        // Returns null when there are no format specifications, and otherwise their converter.
        FormatSpecifications fs = dgetFormatSpecifications();
        return (fs == null) ? null : fs.dgetConverter();
    }

    public abstract void setConverterReference(String reference,ConfigUpdater originator);

    public abstract boolean enableFormatSpecificationsAmendments();

    public Parser dgetParser() {
        // Returns null when there are no format specifications, and otherwise their parser.
        FormatSpecifications fs = dgetFormatSpecifications();
        return (fs == null) ? null : fs.dgetParser();
    }

    public abstract void setParserReference(String reference,ConfigUpdater originator);


    public DadNode getParentDadNode() {
        return _dadParent;
    }

    public String getXMLName() {

        // Uses the component definition's XML name when there is a definition, and otherwise the
        // string form of getName.
        ComponentDefinition cd = dgetComponentDefinition();
        if (cd != null)
            return cd.getXMLName();
        else
            return getName().toString();
    }

    public Project getProject() {
        return getDefiningConfigObject().getProject();
    }

    public Object getAttributeNodes() {
        // Returns null when the subclass gives no DomChildren.
        DomChildren dc = getDomStructures();
        return (dc == null) ? null : dc.getAttributeNodes();
    }

    public Object getDefaultableDomAttributes() {
        DomChildren dc = getDomStructures();
        return (dc == null) ? null : dc.getDefaultableAttributes();
    }

    public boolean hasAttributeWildcard() {

        // With no DomChildren the child counts as having no attribute wildcard, and hasText and
        // hasChildElements below likewise return false.
        DomChildren dc = getDomStructures();
        return (dc == null) ? false : dc.hasAttributeWildcard();
    }

    public boolean hasText() {

        DomChildren dc = getDomStructures();
        return (dc == null) ? false : dc.hasText();
    }

    public boolean hasChildElements() {

        DomChildren dc = getDomStructures();
        return (dc == null) ? false : dc.hasChildElements();
    }

    /**
     * Reads go to the base property set, while writes are stored as properties in this shadow's
     * own format specifications.
     */
    abstract static class PlaceholderPropertySet extends DelegatingPropertySet {

        public PropertySet getDelegate() {
            return getBasePropertySet();
        }

        abstract PropertySet getBasePropertySet();

        abstract FormatSpecifications getOrCreateFormatSpecifications();

        abstract void ensureFormatSpecificationsIsUpdated(FormatSpecifications fs,
                ConfigUpdater originator);

        public void setActualValue(int whichProperty, Object actualValue,
                ConfigUpdater originator) {

            // A null value does nothing, so no property is removed and no update is triggered.
            if (actualValue != null) {
                // Add the property, with its value, to the format
                // specifications.

                FormatSpecifications fs = getOrCreateFormatSpecifications();

                // Creation can fail, and the property must not be dropped silently in that case.
                if (fs == null)
                    throw new IllegalStateException(
                            "Unable to create a format specification");

                PropertyDefinition pdef = getPropertyDefinition(whichProperty);
                // The new property copies the name and type from the property definition; its
                // setters and addProperty get a null originator, and only
                // ensureFormatSpecificationsIsUpdated gets the caller's originator.
                Property p = new Property();
                p.setName(pdef.getName(), null);
                p.setType(pdef.getType(), null);
                p.setValue(actualValue, null);
                fs.addProperty(p, null);

                ensureFormatSpecificationsIsUpdated(fs,originator);
            }
        }
    }

    /**
     * Enum-like values compared by identity; the private constructor limits instances to the eight
     * constants below, several of which share the same bits.
     */
    public static class Relevance {

        private Relevance(short whichTrees) {
            _whichTrees = whichTrees;
        }

        private short _whichTrees;

        /**
         * Bit flags: bit 1 means present in the restriction and bit 2 present in the base, so BOTH
         * is 1 | 2 = 3.
         */
        static final short NEITHER = 0;
        static final short EXISTS_IN_R = 1;
        static final short EXISTS_IN_B = 2;
        static final short BOTH = 3;

        @Override
        public String toString() {
            // Checks identity, not bits, because the five BOTH constants have equal bits; any
            // other instance is treated as impossible.
            if (this == BOTH_DECLARED)
                return "BOTH_DECLARED";
            else if (this == BOTH_IMPLICIT)
                return "BOTH_IMPLICIT";
            else if (this == BOTH_OVERRIDES)
                return "BOTH_OVERRIDES";
            else if (this == BOTH_PROHIBITION)
                return "BOTH_PROHIBITION";
            else if (this == ONLY_B_PROHIBITION)
                return "ONLY_B_PROHIBITION";
            else if (this == BOTH_REDECLARED)
                return "BOTH_REDECLARED";
            else if (this == ONLY_R_DECLARED)
                return "ONLY_R_DECLARED";
            else if (this == NEITHER_REDECLARED)
                return "NEITHERR_REDECLARED";
            else
                throw new IllegalStateException(
                        "Unexpected instance of Relevance (which has private constructor)");
        }

        public boolean existsInRestriction() {
            // Example: BOTH gives 3 & 1 = 1, which is true; EXISTS_IN_B gives 2 & 1 = 0, which is
            // false.
            return ((_whichTrees & Relevance.EXISTS_IN_R) == Relevance.EXISTS_IN_R);
        }

        public boolean existsInBase() {
            // Example: BOTH gives 3 & 2 = 2, which is true; EXISTS_IN_R gives 1 & 2 = 0, which is
            // false.
            return ((_whichTrees & Relevance.EXISTS_IN_B) == Relevance.EXISTS_IN_B);
        }

        /**
         * The five constants with both bits set can only be told apart by reference equality.
         */
        public static final Relevance BOTH_DECLARED = new Relevance(
                Relevance.BOTH);
        public static final Relevance BOTH_IMPLICIT = new Relevance(
                Relevance.BOTH);
        public static final Relevance BOTH_OVERRIDES = new Relevance(
                Relevance.BOTH);
        public static final Relevance BOTH_PROHIBITION = new Relevance(
                Relevance.BOTH);
        public static final Relevance BOTH_REDECLARED = new Relevance(
                Relevance.BOTH);

        public static final Relevance ONLY_B_PROHIBITION = new Relevance(
                Relevance.EXISTS_IN_B);
        public static final Relevance ONLY_R_DECLARED = new Relevance(
                Relevance.EXISTS_IN_R);
        /**
         * Its bits are 0, so both existsInRestriction and existsInBase return false.
         */
        public static final Relevance NEITHER_REDECLARED = new Relevance(
                Relevance.NEITHER);
    }


}
