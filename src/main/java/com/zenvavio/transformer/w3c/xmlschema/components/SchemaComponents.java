/*
 * Static helpers that derive schema component properties from DadNodes: which kind of type
 * definition a node has, its scope, its value constraint and its attribute uses. The private
 * constructor keeps the class from being instantiated.
 */
package com.zenvavio.transformer.w3c.xmlschema.components;

import com.zenvavio.transformer.dad.DadNode;
import com.zenvavio.transformer.dad.DefaultValue;
import com.zenvavio.transformer.dad.NamedComponentType;
import com.zenvavio.transformer.dad.simpletypes.SchemaEquivalent;
import com.zenvavio.transformer.util.LazyList;
import com.zenvavio.w3c.xmlschema.ComplexTypeDefinitionComponent;
import com.zenvavio.w3c.xmlschema.ComponentScope;
import com.zenvavio.w3c.xmlschema.ComponentValueConstraint;
import com.zenvavio.w3c.xmlschema.TypeDefinitionComponent;

import java.util.ArrayList;
import java.util.List;

public final class SchemaComponents
{
  private SchemaComponents() {}

  public static TypeDefinitionComponent getTypeDefinitionComponent(SchemaComponentsDadNode dn)
  {
    // complex content means a complex type
    if (dn.dgetComplexContent(DadNode.RUNTIME_TREE) != null)
    {
      // Complex content is tested first, so a node with both complex content and a BOT counts as a
      // complex type; with neither, a stub is returned instead of null.
      return ComplexTypeDefinitionCompImpl.getTypeDefinitionComponent(dn);
    }
    if (dn.dgetBOT() != null)
    {
      return SimpleTypeDefinitionCompImpl.getTypeDefinitionComponent(dn);
    }
    return ComponentStubs.INVALID_SIMPLE_TYPE;
  }

  public static ComponentScope getScope(DadNode dn)
  {
    DadNode parent = dn.getParentDadNode();
    if (parent == null)
    { // root nodes are global
      return ComponentScope.GLOBAL;
    }
    // otherwise look for an enclosing complex type
    while (parent != null)
    {
      int type = parent.getSchemaEquivalentAsInt();
      switch (type)
      {
        case SchemaEquivalent.TYPE:
          // scope is taken from the complex type of the named component
          NamedComponentType nct = (NamedComponentType) parent;
          // A TYPE ancestor must be a NamedComponentType whose type definition is complex,
          // otherwise these casts throw ClassCastException.
          ComplexTypeDefinitionComponent ctd = (ComplexTypeDefinitionComponent) nct.getTypeDefinitionComponent();
          return ComponentScope.scopeForComplexType(ctd);
        case SchemaEquivalent.ELEMENT:
          SchemaComponentsDadNode scdn = (SchemaComponentsDadNode) parent;
          ctd = ComplexTypeDefinitionCompImpl.getTypeDefinitionComponent(scdn);
          return ComponentScope.scopeForComplexType(ctd);
        default:
          parent = parent.getParentDadNode();
          break;
      }
    }
    return ComponentScope.ABSENT;
  }

  public static ComponentValueConstraint getValueConstraint(DadNode dadNode)
  {
    DefaultValue dv = dadNode.getDefaultValue();
    // A node without a default value has no value constraint.
    if (dv == null)
      return null;
    return dv.getValueConstraintComponent();
  }

  //in case of error
  public static void componentError(String error)
  {

  }

  public static List getAttributeUses(SchemaComponentsDadNode dn)
  {
    // The attribute nodes are held in a LazyList structure and copied item by item; both a missing
    // and an empty list give null.
    Object nodes = dn.getAttributeNodes();
    if (nodes == null)
    {
      return null;
    }
    int size = LazyList.size(nodes);
    List uses = new ArrayList(size);
    for (int x = 0; x < size; ++x)
    {
      Object child = LazyList.get(nodes, x);
      uses.add(child);
    }
    return uses.size() == 0 ? null : uses;
  }
}
