/*
 * Presents a schema-components node as an XML Schema element declaration. Each property is
 * answered by reading the node, its component definition or its defining group, or by delegating
 * to SchemaComponents. getComponentForChild chooses which declaration to hand out for a child
 * node. serialize adds type and block attributes, then passes this object and its node to the
 * export serializer.
 */
package com.zenvavio.transformer.w3c.xmlschema.components;

import com.zenvavio.transformer.configfiles.RootObject;
import com.zenvavio.transformer.dad.ComponentDefinition;
import com.zenvavio.transformer.dad.NamedComponent;
import com.zenvavio.transformer.dad.simpletypes.SchemaEquivalent;
import com.zenvavio.transformer.w3c.xmlschema.exporter.ExportSerializer;
import com.zenvavio.w3c.xmlschema.ComponentBlockValues;
import com.zenvavio.w3c.xmlschema.ComponentScope;
import com.zenvavio.w3c.xmlschema.ComponentValueConstraint;
import com.zenvavio.w3c.xmlschema.ElementDeclarationComponent;
import com.zenvavio.w3c.xmlschema.TypeDefinitionComponent;

import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

public class ElementDeclarationCompImpl implements ElementDeclarationComponent, CanCorrespondToConfigFile{
  
  protected final SchemaComponentsDadNode _dadNode;
  
  public ElementDeclarationCompImpl(SchemaComponentsDadNode dadNode){
    _dadNode = dadNode;
  }  
  
  public String getName(){ return _dadNode.getXMLName(); }
  
  /**
   * An absent namespace URI and an empty one both come back as null, so both read as no namespace.
   */
  public String getTargetNamespace(){
    String targNS = _dadNode.getNamespaceURI();
    return (targNS != null &&  (targNS.length() != 0)) ? targNS : null;
  }
  
  public TypeDefinitionComponent getTypeDefinition(){
    return SchemaComponents.getTypeDefinitionComponent(_dadNode);
  }
  
  public ComponentScope getScope(){ return SchemaComponents.getScope(_dadNode); }
  
  public ComponentValueConstraint getValueConstraint(){ return SchemaComponents.getValueConstraint(_dadNode); }
  
  public boolean isNillable(){ return _dadNode.isNillable(); }
  
  public ElementDeclarationComponent getSubstitutionGroupAffiliation(){ return null;  }
  
  /**
   * Taken from the defining group's final default, not from this element.
   */
  public ComponentBlockValues getSubstitutionGroupExclusions(){  
    return _dadNode.getDefiningGroup().getFinalDefault();
  }
  
  /**
   * Uses the effective block value, while serialize writes only the explicit one as the attribute.
   */
  public ComponentBlockValues getDisallowedSubstitutions(){
    return _dadNode.dgetComponentDefinition().getEffectiveXmlBlock();
  }
    
  public boolean isAbstract(){ return false; }
  
  public void serialize(ExportSerializer serializer) throws SAXException {
    serialize(serializer, null);
  }
  
  public void serialize(ExportSerializer serializer, AttributesImpl discoveredAtts) throws SAXException {
    // A new set is created when the caller passes none, so the attribute additions below always
    // have a target.
    if(discoveredAtts == null){ discoveredAtts = new AttributesImpl();}
    serializer.addTypeAttribute(discoveredAtts, _dadNode.getDefinedTypeSpecification(), getTypeDefinition());    
    serializer.addBlockAttribute(discoveredAtts,"block", _dadNode.dgetComponentDefinition().getExplicitXmlBlock());
    serializer.serializeElementDeclaration(this, discoveredAtts, _dadNode);
  }
  
  /**
   * Null when the node is not itself a root object.
   */
  public RootObject getRootObject() {
     return (_dadNode instanceof RootObject) ? (RootObject)_dadNode : null;
  }
  
  public static ElementDeclarationComponent getComponentForChild(SchemaComponentsDadNode xmlNode){
     // 0 marks an element node
     if(xmlNode.getSchemaEquivalentAsInt() == SchemaEquivalent.ELEMENT){
      // A named definition returns its own shared declaration, except in the non-XSD
      // shadow-with-restriction case, which gets a new wrapper as unnamed definitions do. A node
      // without a definition gets INVALID_ELEMENT, and a non-element node gets null.
      ComponentDefinition cd = xmlNode.dgetComponentDefinition();
      if((cd instanceof NamedComponent) && !ExportSerializer.isNonXSDShadowWithRestriction(xmlNode)){
        return ((NamedComponent)cd).getElementDeclarationComponent();
      }
      else if(cd != null){
        return new ElementDeclarationCompImpl(xmlNode);
      }
      else{
        return ComponentStubs.INVALID_ELEMENT; //no component definition
      }
    }
    return null;
  }
}
