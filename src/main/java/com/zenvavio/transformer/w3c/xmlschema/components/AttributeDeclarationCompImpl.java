/*
 * Adapts a schema DAD node into an XML Schema attribute declaration component, reading name,
 * namespace, type, scope and value constraint from the node on each call. The static
 * getComponentForChild decides whether a child node gets its own declaration. serialize first adds
 * a type attribute, then hands the declaration to the export serializer.
 */
package com.zenvavio.transformer.w3c.xmlschema.components;

import com.zenvavio.transformer.configfiles.RootObject;
import com.zenvavio.transformer.dad.ComponentDefinition;
import com.zenvavio.transformer.dad.NamedComponent;
import com.zenvavio.transformer.dad.simpletypes.SchemaEquivalent;
import com.zenvavio.transformer.w3c.xmlschema.exporter.ExportSerializer;
import com.zenvavio.w3c.xmlschema.AttributeDeclarationComponent;
import com.zenvavio.w3c.xmlschema.ComponentScope;
import com.zenvavio.w3c.xmlschema.ComponentValueConstraint;
import com.zenvavio.w3c.xmlschema.SimpleTypeDefinitionComponent;

import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

public class AttributeDeclarationCompImpl
  implements AttributeDeclarationComponent, CanCorrespondToConfigFile
{
  private SchemaComponentsDadNode _dadNode;
  
  public AttributeDeclarationCompImpl(SchemaComponentsDadNode dadNode)
  {
    this._dadNode = dadNode;
  }
  

  public String getName()
  {
    return this._dadNode.getXMLName();
  }
  
  public String getTargetNamespace()
  {
    String ns = this._dadNode.getNamespaceURI();
    // An empty namespace URI is reported as null, so callers see no difference between an absent
    // and an empty namespace.
    if ((ns == null) || (ns.length() == 0)) {
      ns = null;
    }
    return ns;
  }
  
  public SimpleTypeDefinitionComponent getTypeDefinition()
  {
    return SimpleTypeDefinitionCompImpl.getTypeDefinitionComponent(this._dadNode);
  }
  
  public ComponentScope getScope()
  {
    // A node without a parent DAD node counts as top-level and is GLOBAL without consulting
    // SchemaComponents.
    if (this._dadNode.getParentDadNode() == null) {
      return ComponentScope.GLOBAL;
    }
    
    return SchemaComponents.getScope(this._dadNode);
  }
  
  public ComponentValueConstraint getValueConstraint()
  {
    // Only top-level declarations report a value constraint; nested ones give null here.
    if (this._dadNode.getParentDadNode() == null)
    {
      return SchemaComponents.getValueConstraint(this._dadNode);
    }
    return null;
  }
  

  public void serialize(ExportSerializer exportSerializer)
    throws SAXException
  {
    serialize(exportSerializer, null);
  }
  
  public void serialize(ExportSerializer exportSerializer, AttributesImpl typeAttrs)
    throws SAXException
  {
    // A null attribute set is replaced so the type attribute has somewhere to go; the one-argument
    // serialize always takes this path.
    if (typeAttrs == null) {
      typeAttrs = new AttributesImpl();
    }
    exportSerializer.addTypeAttribute(typeAttrs, this._dadNode.getDefinedTypeSpecification(), getTypeDefinition());
    
    exportSerializer.serializeAttributeDeclaration(this, typeAttrs, this._dadNode);
  }
  
  public RootObject getRootObject()
  {
    // Returns null when the node is not a RootObject.
    if ((this._dadNode instanceof RootObject)) {
      return (RootObject)this._dadNode;
    }
    return null;
  }
  

  public static AttributeDeclarationComponent getComponentForChild(SchemaComponentsDadNode child)
  {
    // Non-attribute nodes give null. An attribute node gets a declaration if the
    // shadow-with-restriction check passes, or if its component definition exists and is not a
    // NamedComponent.
    if (child.getSchemaEquivalentAsInt() == SchemaEquivalent.ATTRIBUTE)
    {
      if (ExportSerializer.isNonXSDShadowWithRestriction(child)) {
        return new AttributeDeclarationCompImpl(child);
      }
      
      ComponentDefinition componentDefiner = child.dgetComponentDefinition();
      if ((componentDefiner != null) && (!(componentDefiner instanceof NamedComponent))) {
        return new AttributeDeclarationCompImpl(child);
      }
    }
    return null;
  }
}
