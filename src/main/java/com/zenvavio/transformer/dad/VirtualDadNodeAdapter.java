/*
 * Supplies defaults for DadNode implementations held only in memory: no complex content, format
 * specifications, default value, type specifications, business object type or DOM data, an empty
 * namespace, unqualified XML naming and nillable status. Names come from the subclass's getName.
 * Converter and parser are looked up through dgetFormatSpecifications, so a subclass overriding
 * that one method gets both.
 */
package com.zenvavio.transformer.dad;

import com.zenvavio.transformer.dad.simpletypes.SchemaEquivalent;
import com.zenvavio.transformer.tbeans.Converter;
import com.zenvavio.transformer.tbeans.Parser;

/**
 * Adapter for implementations of DadNode that exist 'virtually' in memory and do not actually exist as part of the structure of config files.
 */
public abstract class VirtualDadNodeAdapter implements DadNode {

    @Override
    public ComplexContentInterface dgetComplexContent(short usage) {
        return null;
    }

    @Override
    public boolean isEmptiable() {
        // Left to DadNodeUtils, which receives this node and so sees any subclass overrides.
        return DadNodeUtils.isEmptiable(this);
    }

    @Override
    public FormatSpecifications dgetFormatSpecifications() {
        return null;
    }

    @Override
    public NamedComponentType isVariantOf() {
        return null;
    }

    @Override
    public MessageDefinitionGroup getDefiningGroup() {
        // Throws rather than returning null, so callers reaching a virtual node must expect
        // UnsupportedOperationException.
        throw new UnsupportedOperationException("No defining group for VirtualDadNode");
    }

    @Override
    public String getNamespaceURI() {
        return "";
    }

    @Override
    public String getNameAndTag() {
        // Both this and getXMLName reduce to getName().toString(), as a virtual node has no
        // separate tag or namespace; getName must not return null.
        return getName().toString();
    }

    @Override
    public DefaultValue getDefaultValue() {
        return null;
    }

    @Override
    public boolean useQualifiedXMLName() {
        return false;
    }

    @Override
    public String getXMLName() {
        return getName().toString();
    }

    /**
     * Every DOM lookup below returns null, because no DOM data is kept for a virtual node.
     */
    @Override
    public Object getDomChildren(String transformerName) {
        return null;
    }

    @Override
    public Object getDomChildren(String namespaceURI, String localName, String parentsNamespaceURI) {
        return null;
    }

    @Override
    public Object getDomAttribute(String transformerName) {
        return null;
    }

    @Override
    public Object getDomAttribute(String namespaceURI, String localName, String parentsNamespaceURI) {
        return null;
    }

    @Override
    public Object getDomInvisible(String transformerName) {
        return null;
    }

    @Override
    public Object getDefaultableDomAttributes() {
        return null;
    }

    /**
     * Reported as an unnamed model group, in line with the null named component and component
     * definition returned below.
     */
    @Override
    public int getSchemaEquivalentAsInt() {
        return SchemaEquivalent.UNNAMED_MODELGROUP;
    }

    @Override
    public BusinessObjectType dgetBOT() {
        return null;
    }

    @Override
    public String dgetDefinedBOTName() {
        return null;
    }

    @Override
    public String dgetEffectiveBOTName() {
        return null;
    }

    @Override
    public boolean isNillable() {
        // Returns true, unlike the other flags here, which default to false.
        return true;
    }

    @Override
    public TypeSpecification getDefinedTypeSpecification() {
        return null;
    }

    @Override
    public TypeSpecification getEffectiveTypeSpecification() {
        return null;
    }

    @Override
    public NamedComponentType dgetDefiningNamedComponentType() {
        return null;
    }

    @Override
    public Converter dgetConverter() {
        FormatSpecifications fs = dgetFormatSpecifications();
        // With the default dgetFormatSpecifications this is always null; a subclass returning
        // format specifications gets their converter here.
        return fs == null ? null : fs.dgetConverter();
    }

    @Override
    public Parser dgetParser() {
        FormatSpecifications fs = dgetFormatSpecifications();
        // Same lookup as dgetConverter, yielding the parser instead.
        return fs == null ? null : fs.dgetParser();
    }

    @Override
    public ComponentDefinition dgetComponentDefinition() {
        return null;
    }

    @Override
    public NamedComponent dgetDefiningNamedComponent() {
        return null;
    }

    @Override
    public String dgetDescriptionString() {
        return null;
    }
}
