package com.zenvavio.transformer.dad;

import com.zenvavio.transformer.configfiles.ConfigObject;
import com.zenvavio.transformer.dad.simpletypes.Name;
import com.zenvavio.transformer.dad.simpletypes.Occurrence;
import com.zenvavio.transformer.tbeans.Converter;
import com.zenvavio.transformer.tbeans.Parser;

/**
 * A node as seen in the mapping view, component view, runtime and definition trees.
 */
public interface DadNode extends HasProject
{
	/**
	 * Indicators of the tree a node is looked at in.
	 */
	final static short MAPPING_VIEW_TREE = 1;
	/**
	 * These tree indicators are passed as i_sIndicator to dgetComplexContent.
	 */
	final static short COMPONENT_VIEW_TREE = 2;
	final static short RUNTIME_TREE = 3;
	final static short DEFINITION_TREE = 4;

	Name getName();
	
	int getSchemaEquivalentAsInt();
	
	String getNameAndTag();
	
	String getXMLName();
	boolean useQualifiedXMLName();
		
	/**
	 * Returns the namespace URI of the node.
	 */
	public String getNamespaceURI();
	
	MessageDefinitionGroup getDefiningGroup();
	String dgetDescriptionString();
	DadNode getParentDadNode();
	
	// occurrences
	Occurrence getMaxOccurs();
	Occurrence getMinOccurs();
		
	/**
	* Returns the format specification (null if the object's TypeSpecification 
	* is defined by a SimpleDataType).
	*/
	FormatSpecifications dgetFormatSpecifications();

	/**
	 * Returns the converter (null if the object's TypeSpecification is not a CodeList)
	 */
	Converter dgetConverter();
	
	
	Parser dgetParser();
	
	/**
	 * For a DadNode in runtime, returns the default value from the mapping of the biggest fixed culture
	 * containing the definition group if a biggest fixed culture exists, or otherwise from the smallest
	 * fixed culture transforming the definiton group or the smallest fixed culture sending the definition group
	 * if thoses cultures exist, or otherwise the null object.
	 * For a DadNode in configuration, returns the default value from the mapping of the current/active culture.
	 * If the node is an attribute of an optional/filler node, then the return the default from the parent
	 * optional or filler node.
	 *    
	 * @return Returns a DefaultValue, never java null.
	 */
	DefaultValue getDefaultValue();
		
	/**
	 * Returns the typeSpecification as defined in in the contained node of the mapping of the biggest fixed culture
	 * containing the definition group if a biggest fixed culture exists, or otherwise from the smallest
	 * fixed culture transforming the definiton group or the smallest fixed culture sending the definition group
	 * if thoses cultures exist, or otherwise returns as defined in in the contained node of the
	 * mapping of the current/active culture.
	 */
	public TypeSpecification getDefinedTypeSpecification();
	
	/**
	 * Returns the typeSpecification as defined in in the contained node of the mapping of the biggest fixed culture
	 * containing the definition group if a biggest fixed culture exists, or otherwise from the smallest
	 * fixed culture transforming the definiton group or the smallest fixed culture sending the definition group
	 * if thoses cultures exist, or otherwise returns as defined in in the contained node of the
	 * mapping of the current/active culture.
	 */
	public TypeSpecification getEffectiveTypeSpecification();
	
	
	// Types and ComplexContent
	public ComplexContentInterface dgetComplexContent(short i_sIndicator);
	BusinessObjectType dgetBOT();
	String dgetDefinedBOTName();
	String dgetEffectiveBOTName();
	
	// effective and defined NamedComponent and NamedComponentType
	public NamedComponent dgetDefiningNamedComponent();
	public NamedComponentType dgetDefiningNamedComponentType(); 
		
	// complex ones
	boolean isEmptiable();
	boolean isNillable();


	Object getDomChildren(String domImpl, String qname,  String nsuri);
	Object getDomChildren(String domImpl);
	Object getDomAttribute(String domImpl, String qname,  String nsuri);
	Object getDomAttribute(String domImpl);
	Object getDomInvisible(String domImpl);
	Object getDefaultableDomAttributes();			
	ConfigObject getDefiningConfigObject();
	ComponentDefinition dgetComponentDefinition();
		
	NamedComponentType isVariantOf();
	
	/**
	 * A wrapper node that also exposes the DadNode it delegates to.
	 */
	interface DadNodeWrapper extends DadNode {
		DadNode getDelegate();
	}
}
