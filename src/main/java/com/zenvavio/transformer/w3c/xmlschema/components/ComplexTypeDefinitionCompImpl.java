/*
 * Builds the XML Schema complex type definition component for a SchemaComponentsDadNode and writes
 * it out as an xs:complexType element through an ExportSerializer. The static factory first finds
 * the node that really defines the type, following effective type specifications and defining
 * named component types, and returns a shared anyType singleton for the global "untyped" node.
 * Each instance sorts its node's NamedType into one of six definition kinds, and from that kind
 * derives the base type, the derivation method and the content. Content is built lazily into a
 * cached ContentHandler on the first call to getContentType or serialize: simple content when the
 * runtime compositor is ATTRIBUTES, complex content otherwise.
 */
package com.zenvavio.transformer.w3c.xmlschema.components;

import com.zenvavio.transformer.configfiles.GroupName;
import com.zenvavio.transformer.configfiles.RootObject;
import com.zenvavio.transformer.dad.BaseContent;
import com.zenvavio.transformer.dad.ChildRestrictionShadow;
import com.zenvavio.transformer.dad.ComplexContentInterface;
import com.zenvavio.transformer.dad.ComponentDefinition;
import com.zenvavio.transformer.dad.DadNode;
import com.zenvavio.transformer.dad.DadNodeUtils;
import com.zenvavio.transformer.dad.FormatSpecifications;
import com.zenvavio.transformer.dad.MessageDefinitionGroup;
import com.zenvavio.transformer.dad.NamedComponent;
import com.zenvavio.transformer.dad.NamedComponentType;
import com.zenvavio.transformer.dad.NamedType;
import com.zenvavio.transformer.dad.SimpleContentRestriction;
import com.zenvavio.transformer.dad.TypeSpecification;
import com.zenvavio.transformer.dad.simpletypes.Compositor;
import com.zenvavio.transformer.dad.simpletypes.Occurrence;
import com.zenvavio.transformer.dad.simpletypes.XmlBlock;
import com.zenvavio.transformer.w3c.xmlschema.exporter.ExportSerializer;
import com.zenvavio.w3c.xmlschema.ComplexTypeDefinitionComponent;
import com.zenvavio.w3c.xmlschema.ComponentBlockValues;
import com.zenvavio.w3c.xmlschema.ComponentComplexContent;
import com.zenvavio.w3c.xmlschema.ComponentDerivation;
import com.zenvavio.w3c.xmlschema.ParticleComponent;
import com.zenvavio.w3c.xmlschema.SimpleTypeDefinitionComponent;
import com.zenvavio.w3c.xmlschema.TypeDefinitionComponent;
import com.zenvavio.w3c.xmlschema.WildcardComponent;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

public class ComplexTypeDefinitionCompImpl implements ComplexTypeDefinitionComponent, CanCorrespondToConfigFile {

    /**
     * Shared singleton that the factory returns for the global "untyped" node; base types are
     * compared with it by equals to choose between runtime and definition trees.
     */
    final static ComplexTypeDefinitionComponent ANY_TYPE = new AnyTypeComponent();
    private final static String UNTYPED = "untyped";

    /**
     * Type is defined without a named type.
     */
    private final static short T_DEFINED_WITHOUT_NT = 1;

    /**
     * Type is defined by a named type that is not a specialization.
     */
    private final static short T_DEFINED_NT_UNSPECIALIZED = 2;

    /**
     * Type is specified to be a complex type restriction.
     */
    private final static short T_DEFINED_RESTRICTION = 3;

    /**
     * Type is specified to be a complex type extension.
     */
    private final static short T_DEFINED_EXTENSION = 4;

    /**
     * Type is specified to be derived by XSD Restriction.
     */
    private final static short T_DEFINED_XSDRESTRICTION = 5;

    /**
     * Type is specified to be derived by XSD Extension.
     */
    private final static short T_DEFINED_XSDEXTENSION = 6;

    /**
     * Resolution order: reject nodes without runtime complex content, map global "untyped" to
     * ANY_TYPE, build a named component for a NamedComponentType, redirect to the node defining a
     * different effective type specification, redirect to the defining named component type, and
     * otherwise build an anonymous component.
     */
    public static ComplexTypeDefinitionComponent getTypeDefinitionComponent(SchemaComponentsDadNode dn) {
        //Must have complexContent child
        if (dn.dgetComplexContent(DadNode.RUNTIME_TREE) == null) {
            // Callers must pass only nodes that have complex content in the runtime tree.
            throw new IllegalArgumentException("");
        }
        //If is complexType and is untyped then is AnyType
        if (dn.getDefiningGroup().getName().strequals(GroupName.GLOBAL.toString()) &&
            dn.getName().toString().equals(UNTYPED)) {
            return ANY_TYPE;
        }
        if (dn instanceof NamedComponentType) {
            NamedComponentType nct = (NamedComponentType) dn;
            // Final and block here are the effective values; serialize writes only the explicit
            // ones set on the node itself.
            return new ComplexTypeDefinitionCompImpl(dn, false, nct.getEffectiveXmlFinal(), nct.getAbstract(),
                                                     nct.getEffectiveXmlBlock());
        }
        TypeSpecification ets = dn.getEffectiveTypeSpecification();
        // Identity comparison, so redirection happens only when the effective specification is a
        // different object; a non-XSD shadow with restriction is never redirected and keeps its
        // own restricted content.
        if (ets != dn.getDefinedTypeSpecification() && !ExportSerializer.isNonXSDShadowWithRestriction(dn)) {

            DadNode definer = ComponentDefinition.getDadNode(ets);
            // A definer that is not a SchemaComponentsDadNode falls through to the defining named
            // component type lookup.
            if (definer instanceof SchemaComponentsDadNode) {
                return getTypeDefinitionComponent((SchemaComponentsDadNode) definer);
            }
        }
        NamedComponentType nct = DadNodeUtils.getDefiningNamedComponentType(dn);
        if (nct != null && !ExportSerializer.isNonXSDShadowWithRestriction(dn)) {
            return getTypeDefinitionComponent(nct);
        }

        //must be anonymous type
        MessageDefinitionGroup mdg = dn.getDefiningGroup();
        // Anonymous: name stays null, abstract is false, and final and block come from the
        // defining group's defaults.
        return new ComplexTypeDefinitionCompImpl(dn, true, mdg.getFinalDefault(), false, mdg.getBlockDefault());
    }

    private final SchemaComponentsDadNode _dadNode;
    private String _name;
    private ComponentBlockValues _final;
    private boolean _abstract;
    private ComponentBlockValues _prohibitedSubstitutions;
    /**
     * Null until makeContentHandler runs; once set it is never rebuilt.
     */
    private ContentHandler _contentHandler;

    private ComplexTypeDefinitionCompImpl(SchemaComponentsDadNode dn, boolean isAnonymous, ComponentBlockValues xsFinal,
                                          boolean isAbstract, ComponentBlockValues prohibitedSubstitutions) {
        _dadNode = dn;
        if (isAnonymous) {
            _name = null;
        } else {
            _name = dn.getXMLName();
        }
        _final = xsFinal;
        _abstract = isAbstract;
        _prohibitedSubstitutions = prohibitedSubstitutions;
    }

    public String getName() {
        return _name;
    }

    public String getTargetNamespace() {
        return _dadNode.getDefiningGroup().getTargetNamespace();
    }

    /**
     * Three cases in order: a NamedType that is not an independent schema type gives the
     * referenced type's component, a restriction of simple content gives a simple type, and
     * everything else gives anyType.
     */
    public TypeDefinitionComponent getBaseTypeDefinition() {
        if (useReferredToType()) {
            NamedType nt = getNamedType();
            if (nt == null) {
                throw new IllegalStateException("Named type for base type definition is not available");
            }
            // Casts the referenced object, so the type reference must point to a
            // NamedComponentType.
            NamedComponentType nct = (NamedComponentType) nt.getTypeReference().getObject();
            return SchemaComponents.getTypeDefinitionComponent(nct);
        }
        if (isRestrictionOfSimpleContent()) {
            return baseOfRestrictionOfSimpleContent();
        }
        return ANY_TYPE;
    }

    /**
     * Assumes the simple content node is a ChildRestrictionShadow whose underlying definition is a
     * BaseContent; other shapes fail with ClassCastException.
     */
    private SimpleTypeDefinitionComponent baseOfRestrictionOfSimpleContent() {
        DadNode value = DadNodeUtils.getSimpleContentNode(_dadNode);
        if (value == null) {
            throw new IllegalStateException("Dad node cannot be retrieved");
        }
        DadNode base = ((ChildRestrictionShadow) value).getUnderlyingDefinition();
        NamedComponentType nct = ((BaseContent) base).getNamedComponentType();
        SimpleTypeDefinitionComponent baseTDC = SimpleTypeDefinitionCompImpl.getTypeDefinitionComponent(nct);
        if (ExportSerializer.isNonXSDShadowWithRestriction(value)) {
            // The wrapper carries the shadow's format specifications; serialize recognises this
            // class and writes it before the content wrapper.
            return new InlineSimpleContentRestriction(value.getDefiningGroup(), baseTDC, value.dgetFormatSpecifications());
        } else {
            return baseTDC;
        }
    }

    /**
     * Needs the runtime compositor to be ATTRIBUTES together with either a restriction kind or a
     * non-XSD shadow with restriction; a shadow has no NamedType, so its kind is
     * T_DEFINED_WITHOUT_NT.
     */
    private boolean isRestrictionOfSimpleContent() {
        return (getTransformerDefinitionType() == T_DEFINED_RESTRICTION ||
                ExportSerializer.isNonXSDShadowWithRestriction(_dadNode)) &&
               DadNodeUtils.rgetCompositorType(_dadNode) == Compositor.ATTRIBUTES;
    }

    /**
     * Maps the definition kind to the derivation written as the xs:restriction or xs:extension
     * element name.
     */
    public ComponentDerivation getDerivationMethod() {
        short defType = getTransformerDefinitionType();
        switch (defType) {
            case T_DEFINED_WITHOUT_NT:
            case T_DEFINED_RESTRICTION:
                //Could be restriction of simpleContent
                if (isRestrictionOfSimpleContent()) {
                    // The base is then a simple type, and a complex type with simple content over
                    // a simple base is written in XSD as an extension.
                    return ComponentDerivation.EXTENSION;
                }
                return ComponentDerivation.RESTRICTION;
            case T_DEFINED_NT_UNSPECIALIZED:
            case T_DEFINED_XSDEXTENSION:
                return ComponentDerivation.EXTENSION;
            case T_DEFINED_EXTENSION:
                // Example: an extension whose NamedType is an independent schema type has base
                // anyType, so it is reported as a restriction of anyType.
                return useReferredToType() ? ComponentDerivation.EXTENSION : ComponentDerivation.RESTRICTION;
            case T_DEFINED_XSDRESTRICTION:
                return ComponentDerivation.RESTRICTION;
            default:
                throw new IllegalStateException("Unexpected Definition type: " + defType);
        }
    }

    public ComponentBlockValues getFinal() {
        return _final;
    }

    public boolean isAbstract() {
        return _abstract;
    }

    public List getAttributeUses() {
        return SchemaComponents.getAttributeUses(_dadNode);
    }

    public WildcardComponent getAttributeWildcard() {
        // Returns the shared wildcard singleton when the node has one, otherwise null.
        if (_dadNode.hasAttributeWildcard()) {
            return WildcardCompImpl.WILDCARD;
        }
        return null;
    }

    /**
     * The first call builds the handler; later calls return the cached content without rebuilding
     * it.
     */
    public Object getContentType() {
        if (_contentHandler == null) {
            makeContentHandler();
        }
        return _contentHandler.getContent();
    }

    public ComponentBlockValues getProhibitedSubstitutions() {
        return _prohibitedSubstitutions;
    }

    /**
     * All complexType attributes must be gathered in atts before startElement, so content is
     * resolved first to learn whether "mixed" applies.
     */
    public void serialize(ExportSerializer sz) throws SAXException {
        if (_contentHandler == null) {
            makeContentHandler();
        }
        AttributesImpl atts = new AttributesImpl();

        if (_name != null) {
            sz.addNameAttribute(atts, this);
        }
        sz.addBooleanAttribute(atts, "abstract", isAbstract());
        XmlBlock myFinal = null;
        XmlBlock myBlock = null;
        // NamedComponent is tested first; a plain ComponentDefinition contributes only block,
        // leaving final null.
        if (_dadNode instanceof NamedComponent) {
            NamedComponent nc = (NamedComponent) _dadNode;
            myFinal = nc.getExplicitXmlFinal();
            myBlock = nc.getExplicitXmlBlock();
        } else if (_dadNode instanceof NamedComponentType) {
            NamedComponentType nct = (NamedComponentType) _dadNode;
            myFinal = nct.getExplicitXmlFinal();
            myBlock = nct.getExplicitXmlBlock();
        } else if (_dadNode instanceof ComponentDefinition) {
            ComponentDefinition cd = (ComponentDefinition) _dadNode;
            myBlock = cd.getExplicitXmlBlock();
        }
        sz.addBlockAttribute(atts, "final", myFinal);
        sz.addBlockAttribute(atts, "block", myBlock);
        Object content = getContentType();
        if (content instanceof ComponentComplexContent) {
            ComponentComplexContent cc = (ComponentComplexContent) content;
            // "mixed" is written only when true; otherwise the attribute is left out.
            if (cc.isMixed()) {
                sz.addBooleanAttribute(atts, "mixed", true);
            }
        }


        sz.startElement(null, null, sz.xsdComplexType(), atts);
        // The annotation goes straight after the complexType start tag, and only for
        // NamedComponentType nodes.
        if (_dadNode instanceof NamedComponentType) {
            sz.addAnnotation(_dadNode);
        }

        // atts is reused, so it is cleared to keep the complexType attributes off the nested
        // elements.
        atts.clear();
        TypeDefinitionComponent base = getBaseTypeDefinition();
        // An inline restriction is written ahead of the content wrapper.
        if (base instanceof InlineSimpleContentRestriction) {
            sz.addSimpleContentRestriction((InlineSimpleContentRestriction) base);
        }
        ComponentDerivation cd = getDerivationMethod();
        // Built once so the same string opens and closes the derivation element.
        String derivationString = sz.schemaPrefix() + cd.toString();

        // Example: complex content restricting anyType gives null and no wrapper; other complex
        // content gives complexContent; simple content, whose content type is a
        // SimpleTypeDefinitionComponent, gives simpleContent.
        String contentString = content instanceof ComponentComplexContent ? (cd == ComponentDerivation.RESTRICTION &&
                                                                             base.equals(ANY_TYPE) ?
                                                                             null :
                                                                             sz.xsdComplexContent()) :
                               sz.xsdSimpleContent();
        // With no wrapper, the particle and attribute uses go directly inside complexType.
        if (contentString != null) {
            sz.startElement(null, null, contentString, atts);
            atts.clear();
            sz.addBaseAttribute(atts, base);
            sz.startElement(null, null, derivationString, atts);
        }
        // The handler's body goes inside the derivation element, before the attribute uses.
        _contentHandler.serialize(sz);
        // anyType bases and restrictions of simple content take attribute uses from the runtime
        // tree; all other types take them from the definition tree.
        if (base.equals(ANY_TYPE) || isRestrictionOfSimpleContent()) {
            sz.serializeAttributeUse(_dadNode, DadNode.RUNTIME_TREE);
        } else {
            sz.serializeAttributeUse(_dadNode, DadNode.DEFINITION_TREE);
        }


        if (contentString != null) {
            sz.endElement(derivationString);
            sz.endElement(contentString);
        }
        sz.endElement(sz.xsdComplexType());
    }

    public RootObject getRootObject() {
        // Null when the node is not itself a RootObject.
        return _dadNode instanceof RootObject ? (RootObject) _dadNode : null;
    }

    /**
     * Expects child 0 of the runtime complex content to be the BaseContent and child 1 the
     * extension content; both checks are assertions, active only when assertions are enabled.
     */
    private DadNode getXsdExtension() {
        ComplexContentInterface cci = _dadNode.dgetComplexContent(DadNode.RUNTIME_TREE);
        assert cci.dgetChild(0) instanceof BaseContent : "Extension structure not recognised";
        DadNode child = cci.dgetChild(1);
        assert child != null;
        return child;
    }

    /**
     * True only when a NamedType exists and is not an independent schema type; the base is then
     * the referenced type.
     */
    private boolean useReferredToType() {
        NamedType nt = getNamedType();
        return nt != null && !nt.isIndependentSchemaType();
    }

    /**
     * Returns the base if it is simple, or a complex base's content type if that is simple, else
     * null; for example anyType's mixed complex content gives null.
     */
    private SimpleTypeDefinitionComponent getBaseSTDC() {
        SimpleTypeDefinitionComponent baseSTDC = null;
        Object o = getBaseTypeDefinition();
        if (o instanceof SimpleTypeDefinitionComponent) {
            baseSTDC = (SimpleTypeDefinitionComponent) o;
        } else if (o instanceof ComplexTypeDefinitionComponent) {
            ComplexTypeDefinitionComponent ctd = (ComplexTypeDefinitionComponent) o;
            Object oo = ctd.getContentType();
            if (oo instanceof SimpleTypeDefinitionComponent) {
                baseSTDC = (SimpleTypeDefinitionComponent) oo;
            }
        }
        return baseSTDC;
    }

    /**
     * Picks the simple content handler: extension keeps the base content, and restriction either
     * respecifies the type, keeps the base, or adds facets to the base.
     */
    private void makeSimpleContentHandler() {
        DadNode simpleContentDad = DadNodeUtils.getSimpleContentNode(_dadNode);
        if (simpleContentDad == null) {
            // With no simple content node, the handler falls back to the invalid simple type stub.
            _contentHandler = new SimpleContentHandler_Respecified(ComponentStubs.INVALID_SIMPLE_TYPE);
            return;
        }
        ComponentDerivation derivation = getDerivationMethod();
        if (derivation.equals(ComponentDerivation.EXTENSION)) {
            SimpleTypeDefinitionComponent myContentType = getBaseSTDC();
            if (myContentType == null) {
                myContentType = ComponentStubs.INVALID_SIMPLE_TYPE;
            }
            // A Base handler writes no body; its content is the base type's simple content.
            _contentHandler = new SimpleContentHandler_Base(myContentType);
        } else if (derivation.equals(ComponentDerivation.RESTRICTION)) {
            // Respecifies when the base is anyType or the kind is not an XSD restriction, taking
            // the simple type from the simple content node.
            if (getBaseTypeDefinition().equals(ANY_TYPE) || getTransformerDefinitionType() != T_DEFINED_XSDRESTRICTION) {
                //SimpleContent may be specified simpleType restriction.
                SimpleTypeDefinitionComponent myContentType = SimpleTypeDefinitionCompImpl.getTypeDefinitionComponent(simpleContentDad);
                if (myContentType == null) {
                    myContentType = ComponentStubs.INVALID_SIMPLE_TYPE;
                }
                _contentHandler = new SimpleContentHandler_Respecified(myContentType);
            } else {
                NamedType nt = getNamedType();
                if (nt == null) {
                    throw new IllegalStateException("Named type for base type definition is not available");
                }
                // Three cases on the XSD restriction's simple content part: none keeps the base,
                // one without a type specification adds facets to the base, and one with a type
                // specification respecifies.
                SimpleContentRestriction scr = nt.getComplexTypeXsdRestriction().getSimpleContentRestriction();
                if (scr == null) {
                    SimpleTypeDefinitionComponent myContentType = getBaseSTDC();
                    if (myContentType == null) {
                        myContentType = ComponentStubs.INVALID_SIMPLE_TYPE;
                    }
                    _contentHandler = new SimpleContentHandler_Base(myContentType);
                } else if (scr.getTypeSpecification() == null) {
                    SimpleTypeDefinitionComponent myContentType =
                        SimpleTypeDefinitionCompImpl.getTypeDefinitionComponent(getBaseSTDC(), _dadNode.getDefiningGroup(),
                                                                                scr.getFormatSpecifications());
                    // The Facets handler needs serializeFacets from SimpleTypeDefinitionCompImpl;
                    // any other implementation falls back to a Base handler, which writes nothing.
                    if (myContentType instanceof SimpleTypeDefinitionCompImpl) {
                        _contentHandler = new SimpleContentHandler_Facets((SimpleTypeDefinitionCompImpl) myContentType);
                    } else {
                        if (myContentType == null) {
                            myContentType = ComponentStubs.INVALID_SIMPLE_TYPE;
                        }
                        _contentHandler = new SimpleContentHandler_Base(myContentType);
                    }
                } else {
                    SimpleTypeDefinitionComponent myContentType = SimpleTypeDefinitionCompImpl.getTypeDefinitionComponent(simpleContentDad);
                    if (myContentType == null) {
                        myContentType = ComponentStubs.INVALID_SIMPLE_TYPE;
                    }
                    _contentHandler = new SimpleContentHandler_Respecified(myContentType);
                }
            }
        } else {
            throw new IllegalStateException("Unexpected Derivation Type: " + derivation);
        }
    }

    /**
     * The content model and the exported particle are built separately, so getContentType can
     * report the full content while serialize writes only part of it.
     */
    private void makeComplexContentHandler() {
        ComponentComplexContent content = null;
        // Text is checked before child elements, so a node with both gets mixed content.
        if (_dadNode.hasText()) {
            ParticleComponent part = ParticleCompImpl.getParticleForContent(_dadNode);
            content = ComponentComplexContent.makeMixedComplexContent(part);
        } else if (_dadNode.hasChildElements()) {
            ParticleComponent part = ParticleCompImpl.getParticleForContent(_dadNode);
            content = ComponentComplexContent.makeElementOnlyComplexContent(part);
        } else {
            content = ComponentComplexContent.makeEmptyComplexContent();
        }

        ParticleComponent particleForExport = null;
        // Here extension can come only from the extension, XSD extension or unspecialized kinds,
        // because a restriction of simple content needs the ATTRIBUTES compositor and uses the
        // simple handler.
        if (getDerivationMethod().equals(ComponentDerivation.EXTENSION)) {

            switch (getTransformerDefinitionType()) {
                case T_DEFINED_EXTENSION:
                    particleForExport = ParticleCompImpl.getParticleForContent(_dadNode, DadNode.DEFINITION_TREE);
                    break;
                case T_DEFINED_XSDEXTENSION:
                    particleForExport =
                            ParticleCompImpl.getParticleForContent(getXsdExtension(), DadNode.DEFINITION_TREE);
                    break;
                case T_DEFINED_NT_UNSPECIALIZED:
                    // no particle is exported
                    break;
                default:
                    throw new IllegalStateException("Unexpected Definition Type: " + getTransformerDefinitionType());
            }
        } else {
            // Matches serialize's attribute choice: an anyType base exports the runtime particle,
            // any other base the definition particle.
            if (getBaseTypeDefinition().equals(ANY_TYPE)) {
                particleForExport = ParticleCompImpl.getParticleForContent(_dadNode, DadNode.RUNTIME_TREE);
            } else {
                particleForExport = ParticleCompImpl.getParticleForContent(_dadNode, DadNode.DEFINITION_TREE);
            }
        }

        _contentHandler = new ComplexContentHandler(content, particleForExport);
    }

    /**
     * The runtime compositor decides: ATTRIBUTES means simple content, anything else complex
     * content.
     */
    private void makeContentHandler() {
        if (DadNodeUtils.rgetCompositorType(_dadNode) == Compositor.ATTRIBUTES) {
            makeSimpleContentHandler();
        } else {
            makeComplexContentHandler();
        }
    }

    /**
     * Returns null for a non-XSD shadow with restriction, for a missing type specification, or for
     * a specification holding only a type definition; it throws when the specification holds
     * neither.
     */
    private NamedType getNamedType() {
        if (ExportSerializer.isNonXSDShadowWithRestriction(_dadNode)) {
            return null;
        }
        TypeSpecification ts = _dadNode.getDefinedTypeSpecification();
        NamedType nt = (ts == null ? null : ts.getNamedType());
        if (ts != null && nt == null && ts.getTypeDefinition() == null) {
            throw new IllegalStateException("SchemaComponentsDadNode implementation " + _dadNode + " " + _dadNode.getName() +
                                            " has no TD or NT");
        }

        return nt;
    }

    /**
     * Checks run in a fixed order, so the first specialization present wins, and each result is
     * one of the six codes above; an unhandled specialization throws.
     */
    private short getTransformerDefinitionType() {
        NamedType nt = getNamedType();
        if (nt == null) {
            return T_DEFINED_WITHOUT_NT;
        }
        if (nt.getComplexTypeRestriction() != null) {
            return T_DEFINED_RESTRICTION;
        }
        if (nt.getComplexTypeExtension() != null) {
            return T_DEFINED_EXTENSION;
        }
        if (nt.getComplexTypeXsdRestriction() != null) {
            return T_DEFINED_XSDRESTRICTION;
        }
        if (nt.getComplexTypeXsdExtension() != null) {
            return T_DEFINED_XSDEXTENSION;
        }
        // Unspecialized applies only when the NamedType is not a specialization at all.
        if (!nt.isSpecialization()) {
            return T_DEFINED_NT_UNSPECIALIZED;
        }
        throw new IllegalStateException("SchemaComponentsDadNode implementation " + _dadNode + " " + _dadNode.getName() +
                                        " has unexpected NamedType Specialization");
    }


    /**
     * Class to put together content of complexType
     *
     */
    private abstract class ContentHandler {
        /**
         * Holds a ComponentComplexContent or a SimpleTypeDefinitionComponent, returned unchanged
         * by getContentType.
         */
        Object _content;

        ContentHandler(Object content) {
            _content = content;
        }

        Object getContent() {
            return _content;
        }

        /**
         * Writes the body inside the derivation element, or directly inside complexType when there
         * is no wrapper.
         */
        abstract void serialize(ExportSerializer sz) throws SAXException;
    }


    private class ComplexContentHandler extends ContentHandler {
        /**
         * Null for the unspecialized kind, in which case nothing is written.
         */
        ParticleComponent _particleForExport;

        ComplexContentHandler(ComponentComplexContent content, ParticleComponent particleForExport) {
            super(content);
            _particleForExport = particleForExport;
        }


        void serialize(ExportSerializer sz) throws SAXException {
            if (_particleForExport != null) {
                _particleForExport.serialize(sz);
            }
        }
    }

    /**
     * Simple content taken unchanged from the base; its serialize writes nothing.
     */
    private class SimpleContentHandler_Base extends ContentHandler {
        SimpleContentHandler_Base(SimpleTypeDefinitionComponent content) {
            super(content);
        }

        void serialize(ExportSerializer sz) throws SAXException {
        }
    }

    /**
     * Writes the whole simple type, including the invalid stub when that is the content.
     */
    private class SimpleContentHandler_Respecified extends ContentHandler {
        SimpleContentHandler_Respecified(SimpleTypeDefinitionComponent content) {
            super(content);
        }

        void serialize(ExportSerializer sz) throws SAXException {
            ((SimpleTypeDefinitionComponent) _content).serialize(sz);
        }
    }

    /**
     * Writes only the facets of a simple type built from the base.
     */
    private class SimpleContentHandler_Facets extends ContentHandler {
        FormatSpecifications _fs;

        SimpleContentHandler_Facets(SimpleTypeDefinitionCompImpl content) {
            super(content);
        }

        void serialize(ExportSerializer sz) throws SAXException {
            ((SimpleTypeDefinitionCompImpl) _content).serializeFacets(sz);
        }
    }

    /**
     * The CTD representing anyType.
     *
     */
    private static class AnyTypeComponent implements ComplexTypeDefinitionComponent {
        /**
         * Built once in the constructor and returned by getContentType.
         */
        private ComponentComplexContent _content;
        private AnyTypeComponent() {
            // Mixed content holding a single sequence that occurs once and wraps one wildcard
            // particle allowed from zero to unbounded times, which is the XML Schema model for
            // anyType.
            ParticleComponent infiniteLax = new ParticleCompImpl(Occurrence.OCCURS_ZERO, Occurrence.OCCURS_UNBOUNDED,
                                                                 WildcardCompImpl.WILDCARD);
            List pList = new ArrayList();
            pList.add(infiniteLax);
            ParticleComponent singleSequence =
                new ParticleCompImpl(Occurrence.OCCURS_ONCE, Occurrence.OCCURS_ONCE, pList);
            _content = ComponentComplexContent.makeMixedComplexContent(singleSequence);
        }

        public String getName() {
            return "anyType";
        }

        public String getTargetNamespace() {
            return "http://www.w3.org/2001/XMLSchema";
        }

        public TypeDefinitionComponent getBaseTypeDefinition() {
            // anyType is its own base, as in XML Schema.
            return this;
        }

        public ComponentDerivation getDerivationMethod() {
            return ComponentDerivation.RESTRICTION;
        }

        public ComponentBlockValues getFinal() {
            return XmlBlock.NONE;
        }

        public boolean isAbstract() {
            return false;
        }

        public List getAttributeUses() {
            // Returns null rather than an empty list, so callers must allow for null.
            return null;
        }

        public WildcardComponent getAttributeWildcard() {
            return WildcardCompImpl.WILDCARD;
        }

        public Object getContentType() {
            return _content;
        }

        public ComponentBlockValues getProhibitedSubstitutions() {
            return XmlBlock.NONE;
        }

        /**
         * Writes nothing, because anyType is built into XML Schema.
         */
        public void serialize(ExportSerializer sz) throws SAXException {}
    }

}
