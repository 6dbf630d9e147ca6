/*
 * Represents the extension content of a complex type as a DadNode. Its name comes from the
 * containing DadNode plus "_Extension", it occurs exactly once, and it takes its defining group
 * and namespace from that containing node. It answers complex-content lookups with itself and
 * returns null for type specifications, converter, business object type and defining components.
 * All the DOM access methods and getXMLName throw UnsupportedOperationException. Format
 * specifications are created lazily with no parser.
 */
package com.zenvavio.transformer.dad;

import com.zenvavio.transformer.configfiles.ConfigDecodable;
import com.zenvavio.transformer.configfiles.ConfigDecodableDecoder;
import com.zenvavio.transformer.configfiles.ConfigFileStructureException;
import com.zenvavio.transformer.configfiles.ConfigObject;
import com.zenvavio.transformer.configfiles.DescriptorsContainer;
import com.zenvavio.transformer.configfiles.OrderedXMLFieldDescriptors;
import com.zenvavio.transformer.configfiles.XMLFieldDescriptor;
import com.zenvavio.transformer.dad.simpletypes.Name;
import com.zenvavio.transformer.dad.simpletypes.Occurrence;
import com.zenvavio.transformer.dad.simpletypes.SchemaEquivalent;
import com.zenvavio.transformer.tbeans.Converter;
import com.zenvavio.transformer.tbeans.Parser;

public class ComplexTypeXsdExtension extends ComplexContentType implements DadNode {

	/**
	 * Null until buildDesignTime1PreChildren finds a containing DadNode; getNameAndTag needs it
	 * set.
	 */
	private Name d_name;
	private FormatSpecifications _formatSpec; // (lazily initialised)

	// Methods, XMLDecodable
	@Override
	public void init() {
		// No fields of its own need initialising beyond the superclass's.
		super.init();
	}

	@Override
	protected void endConstructionImpl(final ConfigDecodableDecoder decoder, final ConfigDecodable parent)
			throws ConfigFileStructureException {
		super.endConstructionImpl(decoder, parent);
		ConfigObject.endConstruction(ComplexTypeXsdExtensionDescriptorsHolder.DESCRIPTORS_CONTAINER
				.getLocalDescriptors(), ComplexTypeXsdExtensionDescriptorsHolder.DESCRIPTORS_CONTAINER
				.getLocalDescriptorsOffset(), false, this);
	}

	private static class ComplexTypeXsdExtensionDescriptorsHolder {
		/**
		 * Inherits ComplexContentType's descriptors; its local list is empty.
		 */
		private static final DescriptorsContainer DESCRIPTORS_CONTAINER = new DescriptorsContainer(
				ComplexTypeXsdExtension.class, getComplexContentTypeDescriptors(),
				makeComplexTypeXsdExtensionDescriptors(), null);
	}

	/**
	 * Returns an empty list, so this class adds no XML fields of its own.
	 */
	private static java.util.Collection<XMLFieldDescriptor> makeComplexTypeXsdExtensionDescriptors() {
		final java.util.List<XMLFieldDescriptor> descriptorsList = new java.util.ArrayList<XMLFieldDescriptor>();

		return descriptorsList;
	}

	@Override
	protected OrderedXMLFieldDescriptors getDescriptors() {
		return getComplexTypeXsdExtensionDescriptors();
	}

	protected static OrderedXMLFieldDescriptors getComplexTypeXsdExtensionDescriptors() {
		return ComplexTypeXsdExtensionDescriptorsHolder.DESCRIPTORS_CONTAINER.getDescriptors();
	}

	@Override
	public Name getName() {
		return d_name;
	}

	@Override
	protected void buildDesignTime1PreChildren() {
		// Determine the name of this ComplexContentType
		final DadNode dn = ComponentDefinition.getDadNode(getContainingObject());
		if (dn != null) {
			// A containing node named "Order" gives "Order_Extension".
			d_name = new Name(dn.getName().toString() + "_Extension");
		}
	}

	@Override
	public String getNameAndTag() {
		return d_name.toString();
	}

	@Override
	public DadNode getParentDadNode() {
		return ComponentDefinition.getDadNode(getContainingObject());
	}

	@Override
	public Occurrence getMaxOccurs() {
		// Minimum and maximum are both fixed at once, so this content is never optional or
		// repeated.
		return Occurrence.OCCURS_ONCE;
	}

	@Override
	public Occurrence getMinOccurs() {
		return Occurrence.OCCURS_ONCE;
	}

	@Override
	public boolean isEmptiable() {
		return DadNodeUtils.isEmptiable(this);
	}

	@Override
	public DefaultValue getDefaultValue() {
		return null;
	}

	@Override
	public MessageDefinitionGroup getDefiningGroup() {
		// Assumes the containing object resolves to a DadNode; unlike dgetDescriptionString, there
		// is no null check here.
		return ComponentDefinition.getDadNode(getContainingObject()).getDefiningGroup();
	}

	@Override
	public String getNamespaceURI() {
		return ComponentDefinition.getDadNode(getContainingObject()).getNamespaceURI();
	}

	@Override
	public boolean useQualifiedXMLName() {
		return true;
	}

	@Override
	public String getXMLName() {
		// This node has no XML name or DOM view of its own; every DOM access method below throws
		// the same way.
		throw new java.lang.UnsupportedOperationException();
	}

	@Override
	public Object getDomChildren(final String transformerName) {
		throw new java.lang.UnsupportedOperationException();
	}

	@Override
	public Object getDomChildren(final String namespaceURI, final String localName, final String parentsNamespaceURI) {
		throw new java.lang.UnsupportedOperationException();
	}

	@Override
	public Object getDomAttribute(final String transformerName) {
		throw new java.lang.UnsupportedOperationException();
	}

	@Override
	public Object getDomAttribute(final String namespaceURI, final String localName, final String parentsNamespaceURI) {
		throw new java.lang.UnsupportedOperationException();
	}

	@Override
	public Object getDomInvisible(final String transformerName) {
		throw new java.lang.UnsupportedOperationException();
	}

	@Override
	public Object getDefaultableDomAttributes() {
		throw new java.lang.UnsupportedOperationException();
	}

	// Methods - new
	@Override
	public synchronized FormatSpecifications dgetFormatSpecifications() {
		// Synchronized so that concurrent first callers share one instance rather than each
		// building their own.
		if (_formatSpec == null) {
			// Make a format specifications holder without a parser
			_formatSpec = new FormatSpecifications();
			// The "- NONE -" reference with a null second argument leaves the holder without a
			// parser.
			_formatSpec.setParserReference("- NONE -", null);
			_formatSpec.setContainingObject(this, "FormatSpecifications");
		}
		return _formatSpec;
	}

	@Override
	public NamedComponentType isVariantOf() {
		return null;
	}

	@Override
	public Parser dgetParser() {
		final FormatSpecifications fs = dgetFormatSpecifications();
		return fs == null ? null : fs.dgetParser();
	}

	@Override
	public int getSchemaEquivalentAsInt() {
		// Identifies this node as extension content to callers that switch on the schema
		// equivalent.
		return SchemaEquivalent.EXTENSION_CONTENT;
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
		return true;
	}

	@Override
	public Converter dgetConverter() {
		return null;
	}

	@Override
	public ComplexContentInterface dgetComplexContent(final short usage) {
		// The usage is irrelevant here.
		return this;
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
	public ComponentDefinition dgetComponentDefinition() {
		return null;
	}

	@Override
	public NamedComponent dgetDefiningNamedComponent() {
		return null;
	}

	@Override
	public NamedComponentType dgetDefiningNamedComponentType() {
		return null;
	}

	@Override
	public String dgetDescriptionString() {
		final DadNode dn = ComponentDefinition.getDadNode(getContainingObject());
		// Returns null when the containing object has no DadNode.
		return dn == null ? null : "Information which is specific to " + dn.getName();
	}
}
