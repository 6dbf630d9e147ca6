/*
 * Wraps a DAD node as an attribute use and derives the required flag from minOccurs. Declaration
 * and value-constraint lookup are delegated to the node or to its defining named component.
 * getComponentForChild filters children, and serialize passes the derived values to the export
 * serializer.
 */
package com.zenvavio.transformer.w3c.xmlschema.components;

import com.zenvavio.transformer.dad.ComponentDefinition;
import com.zenvavio.transformer.dad.DefaultValue;
import com.zenvavio.transformer.dad.NamedComponent;
import com.zenvavio.transformer.dad.simpletypes.Occurrence;
import com.zenvavio.transformer.dad.simpletypes.SchemaEquivalent;
import com.zenvavio.transformer.w3c.xmlschema.exporter.ExportSerializer;
import com.zenvavio.w3c.xmlschema.AttributeDeclarationComponent;
import com.zenvavio.w3c.xmlschema.AttributeUseComponent;
import com.zenvavio.w3c.xmlschema.ComponentValueConstraint;

import org.xml.sax.SAXException;

public class AttributeUseCompImpl
  implements AttributeUseComponent
{
  private final SchemaComponentsDadNode _dadNode;
  
  public AttributeUseCompImpl(SchemaComponentsDadNode dadNode)
  {
    this._dadNode = dadNode;
  }
  


  public boolean isRequired()
  {
    // Required when minOccurs is above zero: minOccurs 1 gives true, and 0 gives false.
    return this._dadNode.getMinOccurs().compareTo(Occurrence.OCCURS_ZERO) > 0;
  }
  
  public AttributeDeclarationComponent getAttributeDeclaration()
  {
    // A declaration from a defining named component takes precedence over the node's own.
    NamedComponent definingComponent = this._dadNode.dgetDefiningNamedComponent();
    if (definingComponent != null) {
      return definingComponent.getAttributeDeclarationComponent();
    }
    return this._dadNode.getAttributeDeclarationComponent();
  }
  
  public ComponentValueConstraint getValueConstraint()
  {
    DefaultValue defaultValue = this._dadNode.getDefaultValue();
    if (defaultValue == null) {
      return null;
    }
    // A default whose DAD node is a NamedComponent yields no constraint on this use.
    if ((ComponentDefinition.getDadNode(defaultValue) instanceof NamedComponent)) {
      return null;
    }
    return defaultValue.getValueConstraintComponent();
  }
  

  public void serialize(ExportSerializer exportSerializer)
    throws SAXException
  {
    exportSerializer.serializeAttributeUseCompImpl(this._dadNode, isRequired(), getValueConstraint());
  }
  
  public static AttributeUseComponent getComponentForChild(SchemaComponentsDadNode child, boolean prohibitedAllowed)
  {
    // Attribute children with maxOccurs 0 are skipped unless prohibitedAllowed is true;
    // non-attribute children always give null.
    if ((child.getSchemaEquivalentAsInt() == SchemaEquivalent.ATTRIBUTE) && ((prohibitedAllowed) || (child.getMaxOccurs().getValue() != 0))) {
      return new AttributeUseCompImpl(child);
    }
    return null;
  }
}
