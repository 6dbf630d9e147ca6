/*
 * Represents one child of a named type by pairing the child as it appears in the restriction with
 * the matching node in the base. The restriction child is ctInRestriction, and the base node is
 * dnInBase, which may be null. makeChildTypeShadow picks a subclass from the child's
 * schema-equivalent code. Each subclass decides which config actions (prohibit, allow, diverge,
 * converge) are enabled, and performs them by editing the restriction's ChildType through its
 * containing complex content type. initChildTypeShadow runs after every init and redeclaration of
 * the restriction node. It clears the cached DomChildren and may install a placeholder property
 * set.
 */
package com.zenvavio.transformer.dad;

import com.zenvavio.transformer.configfiles.ConfigFile;
import com.zenvavio.transformer.configfiles.ConfigObject;
import com.zenvavio.transformer.configfiles.ConfigUpdater;
import com.zenvavio.transformer.configfiles.DefinedInConfigFile;
import com.zenvavio.transformer.dad.simpletypes.Compositor;
import com.zenvavio.transformer.dad.simpletypes.Empty;
import com.zenvavio.transformer.dad.simpletypes.Name;
import com.zenvavio.transformer.dad.simpletypes.Occurrence;
import com.zenvavio.transformer.dad.simpletypes.SchemaEquivalent;
import com.zenvavio.transformer.w3c.xmlschema.components.AttributeDeclarationCompImpl;
import com.zenvavio.transformer.w3c.xmlschema.components.AttributeUseCompImpl;
import com.zenvavio.transformer.w3c.xmlschema.components.ElementDeclarationCompImpl;
import com.zenvavio.w3c.xmlschema.AttributeDeclarationComponent;
import com.zenvavio.w3c.xmlschema.AttributeUseComponent;
import com.zenvavio.w3c.xmlschema.ElementDeclarationComponent;

abstract class XsdChildTypeShadow extends XsdShadow{
    /**
     * Non-null only when the restriction node is XML, has an effective BOT name, has empty format
     * specifications, and its defined named type has no simple type restriction. While set,
     * dgetPropertySet returns it instead of the format specifications' property set.
     */
    private MyPlaceholderPropertySet _placeholderPropertySet;

    /**
     * Lazily built by getDomStructures; initChildTypeShadow sets it back to null so the next call
     * rebuilds it against the current restriction node.
     */
    DomChildren _domChildren;

    XsdChildTypeShadow(NamedType nt, ChildType ctInRestriction, DadNode dnInBase) {
        super(nt, ctInRestriction, dnInBase);
    }

    @Override
    void init(DadNode dnInRestriction, DadNode dnInBase){
        super.init(dnInRestriction, dnInBase);
        // Runs after the superclass call so that getRestriction already reflects the new
        // restriction node when the cache and placeholder are recomputed.
        initChildTypeShadow();
    }

    @Override
    void redeclaresRestrictionNode(XsdShadow restrictionNode){
        super.redeclaresRestrictionNode(restrictionNode);
        // Same order as in init: the restriction node must be replaced before the child-specific
        // state is derived from it.
        initChildTypeShadow();
    }

    void initChildTypeShadow(){
        _domChildren = null;
        DadNode rNode = getRestriction();
        _placeholderPropertySet = null;
        // Each condition is required; if any fails the placeholder stays null and property access
        // falls through to the format specifications.
        if(rNode != null && rNode.dgetEffectiveBOTName() != null && DadNodeUtils.isXML(rNode)) {
            FormatSpecifications fs = rNode.dgetFormatSpecifications();
            // fs is dereferenced without a null check, so an XML restriction node with an
            // effective BOT name must supply format specifications.
            if (fs.isEmpty()) {
                TypeSpecification ts = rNode.getDefinedTypeSpecification();
                if (ts.getNamedType() != null &&
                        ts.getNamedType().getSimpleTypeRestriction() == null) {
                    _placeholderPropertySet = new MyPlaceholderPropertySet();
                }
            }
        }
    }


    /**
     * The base node's code wins when a base node exists; otherwise the restriction child's code is
     * used, so at least one of the two must be non-null.
     */
    static XsdChildTypeShadow makeChildTypeShadow(NamedType nt, ChildType ctInRestriction, DadNode dnInBase) {
        int tse = dnInBase != null ? dnInBase.getSchemaEquivalentAsInt() :
                ctInRestriction.getSchemaEquivalentAsInt();
        // Dispatch on the schema-equivalent code of the child
        switch (tse) {
            case SchemaEquivalent.ATTRIBUTE:
                return new AttributeShadow(nt, ctInRestriction, dnInBase);
            case SchemaEquivalent.SIMPLE_CONTENT:
                throw new IllegalArgumentException("SIMPLE_CONTENT should not use XsdChildTypeShadow");
            case SchemaEquivalent.ATTRIBUTE_GROUP:
                return new AttributeGroupShadow(nt, ctInRestriction, dnInBase);
            case SchemaEquivalent.BASE_CONTENT:
            // Both base content and extension content map to ExtensionShadow, which takes its name
            // and code from the base node.
            case SchemaEquivalent.EXTENSION_CONTENT:
                return new ExtensionShadow(nt, ctInRestriction, dnInBase);
            default:
                // Any code not listed above, including ones added later, gets the non-implied
                // behaviour.
                return new NonImpliedShadow(nt, ctInRestriction, dnInBase);
        }
    }

    @Override
    public boolean enableFormatSpecificationsAmendments(){
        // Format specifications can only be amended when there is a restriction ChildType to hold
        // them.
        return getChildTypeInRestriction() != null;
    }

    @Override
    public boolean enableNameAmendments(){
        // Names are editable only for children that exist solely in the restriction, with no base
        // node to inherit a name from.
        return getBase() == null;
    }

    @Override
    public PropertySet dgetPropertySet(){
        // Null format specifications give a null property set rather than an exception.
        if(_placeholderPropertySet == null) {
            FormatSpecifications fs = dgetFormatSpecifications();
            return fs == null ? null : fs.dgetPropertySet();
        } else {
            return _placeholderPropertySet;
        }
    }

    @Override
    public void setParserReference(String aName, ConfigUpdater originator) {
        // Unlike dgetPropertySet, this assumes the format specifications are non-null.
        dgetFormatSpecifications().setParserReference(aName, originator);
    }

    @Override
    public void setConverterReference(String aName, ConfigUpdater originator) {
        dgetFormatSpecifications().setConverterReference(aName, originator);
    }

    @Override
    public boolean typeRespecificationIsRelevant(){
        // Type respecification is never offered for child shadows, so setRespecifyType below
        // always throws.
        return false;
    }

    @Override
    public boolean typeIsRespecified(){
        return false;
    }

    @Override
    public void setRespecifyType(boolean value, ConfigUpdater originator){
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean enableOccurrenceAmendments(){
        return getChildTypeInRestriction() != null;
    }

    @Override
    public void setActualMax(Occurrence max, ConfigUpdater originator){
        // Writes straight to the restriction child. Without one there is nothing to amend,
        // matching enableOccurrenceAmendments returning false.
        if(getChildTypeInRestriction() != null) {
            getChildTypeInRestriction().setMaxOccurs(max, originator);
        } else {
            throw new IllegalStateException();
        }
    }

    @Override
    public Occurrence getDefaultMax(){
        // No default maximum is defined for a child shadow; the same holds for the minimum below.
        return null;
    }

    @Override
    public void setActualMin(Occurrence min, ConfigUpdater originator){
        if(getChildTypeInRestriction() != null) {
            getChildTypeInRestriction().setMinOccurs(min, originator);
        } else {
            throw new IllegalStateException();
        }
    }

    @Override
    public Occurrence getActualMin(){
        // When the child is absent from the restriction, the minimum comes from the base. A base
        // that is itself a ChildRestrictionShadow is asked for its actual minimum, so the lookup
        // follows a chain of shadows down to a declared node.
        DadNode rNode = getRestriction();
        if(rNode == null){
            if(_dnInBase instanceof ChildRestrictionShadow){
                ChildRestrictionShadow crs = (ChildRestrictionShadow)_dnInBase;
                return crs.getActualMin();
            }else {
                return _dnInBase.getMinOccurs();
            }
        }
        return rNode.getMinOccurs();
    }

    @Override
    public Occurrence getDefaultMin(){
        return null;
    }


    @Override
    DomChildren getDomStructures(){
        if(_domChildren == null) {
            DadNode rNode = getRestriction();
            ComplexContentInterface cci = dgetComplexContent(DadNode.RUNTIME_TREE);
            if(rNode != null && cci != null) {
                ComponentDefinition cd = rNode.dgetComponentDefinition();
                // Identity comparison: the component definition's DomChildren are shared only when
                // its runtime complex content is the very same object as this shadow's. Otherwise
                // a separate DomChildren is built from this shadow's complex content.
                if(cd != null && cd.dgetComplexContent(DadNode.RUNTIME_TREE) == cci){
                    _domChildren = cd.getDomStructures();
                }else {
                    _domChildren = new DomChildren();
                    _domChildren.build(null, cci);
                }
            }else{
                // A missing restriction node or missing runtime complex content yields the shared
                // EMPTY instance, not null.
                _domChildren = DomChildren.EMPTY;
            }
        }
        return _domChildren;
    }

    ChildType getChildTypeInRestriction(){
        // Returns null both when there is no restriction node and when the restriction node is not
        // a ChildType.
        if(getRestriction() instanceof ChildType){
            return (ChildType)getRestriction();
        }else {
            return null;
        }
    }

    @Override
    public AttributeDeclarationComponent getAttributeDeclarationComponent(){
        return AttributeDeclarationCompImpl.getComponentForChild(this);
    }

    @Override
    public ElementDeclarationComponent getElementDeclarationComponent(){
        // A child whose maximum occurrence is 0, that is a prohibited one, yields no element
        // declaration component.
        if(getMaxOccurs().getValue() != 0) {
            return ElementDeclarationCompImpl.getComponentForChild(this);
        }else {
            return null;
        }
    }


    @Override
    public AttributeUseComponent getAttributeUseComponent(boolean returnIfProhibited){
        return AttributeUseCompImpl.getComponentForChild(this, returnIfProhibited);
    }

    void removeChildType(ConfigUpdater originator){
        // Callers must ensure a restriction child exists; the assert only checks this when
        // assertions are enabled.
        ChildType r = getChildTypeInRestriction();
        assert(r != null);
        ComplexContentType cct = getContainingCCT();
        cct.removeChild(r, originator);
    }

    /**
     * Finds the complex content type that directly holds the restriction child, and throws
     * IllegalStateException when there is none.
     */
    ComplexContentType getContainingCCT(){
        ChildType r = getChildTypeInRestriction();
        if(r == null){
            throw new IllegalStateException();
        }
        ComplexContentType cct;
        DadNode parent = r.getParentDadNode();
        // A child directly under the root object lives in this shadow's XSDR complex content type.
        // A nested child lives in its parent ChildType's definition-tree complex content.
        if (parent == r.getRootObject()) {
            cct = getXsdr();
        } else {
            assert (parent instanceof ChildType);
            cct = (ComplexContentType) parent.dgetComplexContent(DadNode.DEFINITION_TREE);
        }
        return cct;
    }

    /**
     * Used for every schema-equivalent code not handled separately. Absence from the restriction
     * means prohibition, so the maximum falls to zero when the restriction child is missing.
     */
    private static class NonImpliedShadow extends XsdChildTypeShadow {
        NonImpliedShadow(NamedType nt, ChildType ctInRestriction, DadNode dnInBase) {
            super(nt, ctInRestriction, dnInBase);
        }

        @Override
        public boolean enableProhibitAction(){
            ChildRestrictionShadow.Relevance r = getRelevance();
            // Prohibiting is offered only when the relevance reports that the child exists in the
            // restriction.
            return r.existsInRestriction();
        }

        @Override
        public DefinedInConfigFile doProhibitAction(ConfigUpdater originator){
            DefinedInConfigFile resultingNode;
            // Returns this when a base node remains to represent the now-prohibited child. A child
            // that existed only in the restriction disappears entirely, so null is returned.
            if(_dnInBase != null){
                resultingNode = this;
            }else {
                resultingNode = null;
            }
            removeChildType(originator);
            return resultingNode;
        }


        // Allowing is not offered for a qualified child whose namespace differs from the base's
        @Override
        public boolean enableAllowAction(){
            return super.enableAllowAction() && !isLocalComponentWithDifferentNamespace();
        }

        @Override
        public DefinedInConfigFile doAllowAction(ConfigUpdater originator){
            ChildType ct = getChildTypeInRestriction();
            // A restriction child already exists (a prohibited one), so allowing it restores the
            // base's maximum as a fresh Occurrence object.
            if(ct != null){
                Occurrence newMax = new Occurrence(_dnInBase.getMaxOccurs().getValue());
                ct.setMaxOccurs(newMax, originator);
            }else {
                XsdShadow shadow = this;
                // The restriction may lack the intermediate nodes for the child,
                // so they are created level by level until a containing CCT is found.
                ComplexContentRestriction containingCCR;
                ComplexContentType containingCCT;
                containingCCR = getContainingCCR();
                containingCCT = containingCCR.getCCTForXsd();
                // The base child is cloned, and its group references are fixed up from the base's
                // defining group to this named type's defining group.
                ChildType underlyingChildInBase = getUnderlyingChildInBase();
                ct = (ChildType)underlyingChildInBase.cloneSelf();
                GroupRelatedRefFixer.fixupRefs(ct, underlyingChildInBase.getDefiningGroup(),
                        ComponentDefinition.getDadNode(_owningNamedType).getDefiningGroup(), originator);
                // Example: a child two extension levels below the nearest restriction CCT is
                // wrapped first in parent P1, then P1 in P2. P2 is inserted once getCCTForXsd
                // returns non-null.
                while(containingCCT == null){
                    assert containingCCR._immediateOwner instanceof ExtensionShadow;
                    shadow = (ExtensionShadow)containingCCR._immediateOwner;
                    // makeChildType builds a new, unattached unnamed model group child that
                    // mirrors the extension's name and compositor.
                    ChildType parentNode = ((ExtensionShadow)shadow).makeChildType();
                    // Put the current node into the new parent and continue one level up
                    ComplexContentType parentCct = parentNode.getLocalComponent().
                            getTypeSpecification().getTypeDefinition().getComplexContent();
                    // The null originator is used for nesting into a node that is not yet in the
                    // tree; only the final insertion below reports the change with the real
                    // originator.
                    parentCct.addChild(ct, null);
                    containingCCR = shadow.getContainingCCR();
                    containingCCT = containingCCR.getCCTForXsd();
                    ct = parentNode;
                }
                // Uses the position of the outermost shadow reached, whose node is the one
                // inserted. That position is mapped to the nearest matching index in the target
                // CCT.
                int indexInCCR = DadNodeUtils.dgetIndexInParent(shadow, DadNode.COMPONENT_VIEW_TREE);
                int indexInCCT = containingCCR.getClosestIndexInCCTForXsd(indexInCCR);
                containingCCT.addChild(indexInCCT, ct, originator);
            }
            return this;
        }

        @Override
        public boolean enableDivergeAction(){
            return false;
        }

        @Override
        public DefinedInConfigFile doDivergeAction(ConfigUpdater originator){
            throw new UnsupportedOperationException();
        }

        @Override
        public boolean enableConvergeAction(){
            // Convergence needs a restriction child to replace, a base node to copy, and some
            // difference either in this node or in its children.
            return getChildTypeInRestriction() != null &&
                    _dnInBase != null &&
                    (isDifferentFromBase() || childrenDifferFromBase());
        }

        // Return value is the element in the resulting config file that represents the converged object
        // (a clone of the object in the base config file).
        @Override
        public DefinedInConfigFile doConvergeAction(ConfigUpdater originator){
            // The restriction child is swapped in place for a fresh clone of the base child,
            // keeping its position in the containing CCT.
            ChildType clone = (ChildType)getUnderlyingChildInBase().cloneSelf();
            getContainingCCT().replaceChild(getChildTypeInRestriction(), clone, originator);
            return clone;
        }

        @Override
        public boolean isProhibition(){
            // With a restriction child, a maximum of 0 is a prohibition. Without one, any base
            // child that may occur counts as prohibited by omission. For example, a base maximum
            // of 1 gives true and a base maximum of 0 gives false.
            if(getChildTypeInRestriction() != null){
                return getChildTypeInRestriction().getMaxOccurs().getValue() == 0;
            }else{
                return _dnInBase.getMaxOccurs().getValue() != 0;
            }
        }

        @Override
        public Occurrence getActualMax(){
            DadNode rNode = getRestriction();
            // Absence from the restriction is reported as a maximum of zero.
            return rNode == null ? Occurrence.OCCURS_ZERO : rNode.getMaxOccurs();
        }

        @Override
        public Occurrence getActualMin(){
            return getDelegate().getMinOccurs();
        }

        @Override
        ChildRestrictionShadow.Relevance getImplicitRelevance(){
            return ChildRestrictionShadow.Relevance.ONLY_B_PROHIBITION;
        }

        /**
         * True only when qualified names are in use, the root is a DadNode, a base child exists,
         * and the two namespace URIs differ. A null namespace on both sides counts as equal, while
         * null against non-null counts as different.
         */
        private boolean isLocalComponentWithDifferentNamespace(){
            if(!useQualifiedXMLName()){
                return false;
            }
            ChildType ct;
            ConfigObject root = getRootObject();
            if(!(root instanceof DadNode)){
                return false;
            }
            String namespaceHere = ((DadNode)root).getNamespaceURI();
            ct = getUnderlyingChildInBase();
            if(ct == null){
                return false;
            }
            String namespaceInBase = ct.getNamespaceURI();
            return namespaceHere == null ? namespaceInBase != null :
                    !namespaceHere.equals(namespaceInBase);
        }

    }

    /**
     * Shared by attribute, attribute group and extension shadows. These children carry over from
     * the base implicitly, so prohibit, allow and diverge are disabled or unsupported by default,
     * and occurrences come from the delegate.
     */
    private static abstract class ImpliedShadow extends XsdChildTypeShadow {
        ImpliedShadow(NamedType nt, ChildType ctInRestriction, DadNode dnInBase) {
            super(nt, ctInRestriction, dnInBase);
        }

        @Override
        public Occurrence getActualMax(){
            return getDelegate().getMaxOccurs();
        }

        @Override
        public Occurrence getActualMin(){
            return getDelegate().getMinOccurs();
        }

        @Override
        ChildRestrictionShadow.Relevance getImplicitRelevance(){
            return ChildRestrictionShadow.Relevance.BOTH_IMPLICIT;
        }

        @Override
        public boolean enableConvergeAction() {
            // Convergence is offered only on the shadow that directly owns a
            // ComplexContentRestriction, and only when it or its children differ from the base.
            return _complex instanceof ComplexContentRestriction &&
                    ((ComplexContentRestriction) _complex)._immediateOwner == this &&
                    (isDifferentFromBase() || childrenDifferFromBase());
        }

        @Override
        public DefinedInConfigFile doConvergeAction(ConfigUpdater originator) {
            // Checks the enable condition again, since the cast below depends on _complex being a
            // ComplexContentRestriction.
            if(!enableConvergeAction()){
                throw new IllegalStateException();
            }
            ConfigFile cf = getNamedType().getRootObject().getConfigFile();
            // When a config file exists, the convergence is bracketed by modal updates, so all
            // changes made by convergeToBase are committed together.
            if(cf != null){
                cf.beginModalUpdates();
            }
            ComplexContentRestriction ccr = (ComplexContentRestriction)_complex;
            ccr.convergeToBase(originator);
            if(cf != null){
                cf.commitModalUpdates();
            }
            return this;
        }

        @Override
        public boolean enableProhibitAction(){
            return false;
        }

        @Override
        public DefinedInConfigFile doProhibitAction(ConfigUpdater originator){
            throw new UnsupportedOperationException();
        }

        @Override
        public DefinedInConfigFile doAllowAction(ConfigUpdater originator){
            throw new UnsupportedOperationException();
        }


        @Override
        public DefinedInConfigFile doDivergeAction(ConfigUpdater originator){
            throw new UnsupportedOperationException();
        }

        @Override
        public boolean enableDivergeAction(){
            return false;
        }

        @Override
        public boolean isProhibition(){
            return false;
        }

    }

    /**
     * An attribute normally carries over implicitly from the base. A restriction child exists only
     * after diverging (a copy) or prohibiting (maximum 0), and removing that child restores the
     * implicit state.
     */
    private static class AttributeShadow extends ImpliedShadow {
        AttributeShadow(NamedType nt, ChildType ctInRestriction, DadNode ctInBase) {
            super(nt, ctInRestriction, ctInBase);
        }

        @Override
        public boolean enableConvergeAction() {
            // Converging removes the restriction child, except when that child belongs to another
            // root object, as checked by redeclaringAttributeGroupInRestriction.
            return getChildTypeInRestriction() != null &&
                    !redeclaringAttributeGroupInRestriction();
        }

        @Override
        public DefinedInConfigFile doConvergeAction(ConfigUpdater originator) {
            assert (enableConvergeAction());
            removeChildType(originator);
            return this;
        }

        @Override
        public boolean enableProhibitAction(){
            return  !redeclaringAttributeGroupInRestriction();
        }

        @Override
        public DefinedInConfigFile doProhibitAction(ConfigUpdater originator){
            assert (enableProhibitAction());
            ChildType ctr = getChildTypeInRestriction();
            // There are three cases. With no restriction child, a base clone with maximum 0 is
            // added and returned. A restriction-only attribute with no base is removed and null is
            // returned. Otherwise the existing child's maximum is set to 0 and this is returned.
            if(ctr == null){
                ChildType clone = (ChildType)getUnderlyingChildInBase().cloneSelf();
                clone.setMaxOccurs(new Occurrence(0), null);
                addChildType(clone, originator);
                return clone;
            }else{
                if(getBase() == null) {
                    removeChildType(originator);
                    return null;
                }else{
                    ctr.setMaxOccurs(new Occurrence(0), null);
                    return this;
                }
            }
        }

        @Override
        public boolean enableAllowAction(){
            // Allowing is offered only for a prohibited attribute; removing its restriction child
            // then reverts to the base attribute.
            return isProhibition() && !redeclaringAttributeGroupInRestriction();
        }

        @Override
        public DefinedInConfigFile doAllowAction(ConfigUpdater originator){
            assert (enableAllowAction());
            removeChildType(originator);
            return this;
        }


        @Override
        public boolean enableDivergeAction(){
            // Diverging is offered only while both sides are implicit. It copies the base
            // attribute into the restriction so that it can be amended there.
            return _relevance == ChildRestrictionShadow.Relevance.BOTH_IMPLICIT;
        }

        @Override
        public DefinedInConfigFile doDivergeAction(ConfigUpdater originator){
            ChildType clone = (ChildType)getUnderlyingChildInBase().cloneSelf();
            addChildType(clone, originator);
            return this;
        }

        @Override
        public boolean isProhibition(){
            // Only an explicit restriction child with maximum 0 counts; an attribute missing from
            // the restriction is not a prohibition here.
            return getChildTypeInRestriction() != null && getChildTypeInRestriction().getMaxOccurs().getValue() == 0;
        }


        private void addChildType(ChildType child, ConfigUpdater originator) {
            assert (getChildTypeInRestriction() == null);
            // New attribute children always go to this shadow's XSDR complex content type, never
            // to a nested CCT.
            getXsdr().addChild(child, originator);
        }

        private boolean redeclaringAttributeGroupInRestriction() {
            ChildType ct = getChildTypeInRestriction();
            // True when the restriction child exists but belongs to a different root object than
            // this named type. All actions that edit the child are disabled in that case.
            return ct != null && ct.getRootObject() != getNamedType().getRootObject();
        }
    }

    /**
     * Behaves as ImpliedShadow, except that occurrences cannot be amended.
     */
    private static class AttributeGroupShadow extends ImpliedShadow {
        AttributeGroupShadow(NamedType nt, ChildType ctInRestriction, DadNode ctInBase) {
            super(nt, ctInRestriction, ctInBase);
        }

        @Override
        public boolean enableOccurrenceAmendments(){
            return false;
        }

    }

    /**
     * Stands for base or extension content. Its name and schema-equivalent come from the base
     * node, and it has no effective type specification or defining named component type.
     * NonImpliedShadow.doAllowAction uses it to create wrapper children.
     */
    private static class ExtensionShadow extends ImpliedShadow {

        ExtensionShadow(NamedType nt, ChildType dnInRestriction, DadNode ctInBase) {
            super(nt, dnInRestriction, ctInBase);
        }

        @Override
        public Name getName(){
            return _dnInBase.getName();
        }

        @Override
        public int getSchemaEquivalentAsInt(){
            return _dnInBase.getSchemaEquivalentAsInt();
        }

        @Override
        public TypeSpecification getEffectiveTypeSpecification(){
            return null;
        }

        @Override
        public NamedComponentType dgetDefiningNamedComponentType(){
            return null;
        }

        @Override
        public boolean isEmptiable(){
            return DadNodeUtils.isEmptiable(this);
        }

        @Override
        public Occurrence getActualMax(){
            // Unlike the other implied shadows, occurrences are read from getBase() rather than
            // the delegate.
            return getBase().getMaxOccurs();
        }

        @Override
        public Occurrence getActualMin(){
            return getBase().getMinOccurs();
        }

        @Override
        public boolean enableOccurrenceAmendments()
        {
            return false;
        }

        /**
         * Builds an unattached ChildType with a local component definition of schema-equivalent
         * UNNAMED_MODELGROUP, named as this shadow. Its type holds an empty CCT with this shadow's
         * compositor. Throws IllegalStateException when no compositor is found.
         */
        ChildType makeChildType(){
            Compositor compositor = DadNodeUtils.dgetCompositor(this);
            if(compositor == null){
                throw new IllegalStateException("Unable to retrieve the compositor");
            }

            // The compositor's int value is copied into a new Compositor, so the new CCT does not
            // share this shadow's Compositor object.
            int compValue = compositor.asInt();
            String nameString = getName().toString();

            ChildType ct = new ChildType();
            ComponentDefinition cd = new ComponentDefinition();
            TypeSpecification  ts = new TypeSpecification();
            TypeDefinition td = new TypeDefinition();
            ComplexContentType cct = new ComplexContentType();

            cct.setCompositor(new Compositor(compValue), null);
            // applyDefaults is called on each object after its content is set and before it is
            // attached to its parent.
            cct.applyDefaults();
            td.setComplexContent(cct, null);
            td.applyDefaults();
            ts.setTypeDefinition(td, null);
            ts.applyDefaults();
            FormatSpecifications fs = new FormatSpecifications();
            fs.applyDefaults();
            cd.setName(new Name(nameString), null);
            cd.setSchemaEquivalent(new SchemaEquivalent(SchemaEquivalent.UNNAMED_MODELGROUP), null);
            cd.setTypeSpecification(ts, null);
            cd.setFormatSpecifications(fs, null);
            // Null originators are used throughout because the nodes are not yet part of any tree.
            ct.setLocalComponent(cd, null);
            ct.applyDefaults();
            return ct;
        }
    }

    /**
     * Inner class tied to its shadow. It reads through to the shadow's current format
     * specifications on every call, so it follows any replacement of them.
     */
    private class MyPlaceholderPropertySet extends DelegatingPropertySet{

        @Override
        public PropertySet getDelegate() {
            return dgetFormatSpecifications().dgetPropertySet();
        }

        @Override
        public void setActualValue(int index, Object actualValue, ConfigUpdater originator) {
            // Assigning a real value: the named type first gets an empty simple type restriction.
            if(actualValue != null){
                ChildType ct = getUnderlyingChild();
                if(ct == null){
                    throw new IllegalStateException("Unable to retrieve the underlying child type");
                }
                // When a config file exists, adding the simple type restriction and setting the
                // value are committed together as one modal update.
                ConfigFile cf = ct.getRootObject().getConfigFile();
                if(cf != null){
                    cf.beginModalUpdates();
                }
                TypeSpecification ts = ct.getDefinedTypeSpecification();
                NamedType nt = ts.getNamedType();
                // The named type gets an Empty simple type restriction before the value is written
                // to the delegate property set.
                nt.setSimpleTypeRestriction(new Empty(), originator);
                getDelegate().setActualValue(index, actualValue, originator);
                if(cf != null){
                    cf.commitModalUpdates();
                }
            }else {
                // Clearing a value through the placeholder is not supported; a null value throws.
                throw new IllegalStateException();
            }
        }
    }
}
