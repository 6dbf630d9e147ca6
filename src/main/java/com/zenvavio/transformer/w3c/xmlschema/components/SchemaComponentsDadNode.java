/*
 * Extends DadNode with the schema components a node can supply: attribute and element
 * declarations, attribute uses and raw attribute nodes, plus flags describing its content.
 */
package com.zenvavio.transformer.w3c.xmlschema.components;

import com.zenvavio.transformer.dad.DadNode;
import com.zenvavio.w3c.xmlschema.AttributeDeclarationComponent;
import com.zenvavio.w3c.xmlschema.AttributeUseComponent;
import com.zenvavio.w3c.xmlschema.ElementDeclarationComponent;

public interface SchemaComponentsDadNode extends DadNode
{
  AttributeDeclarationComponent getAttributeDeclarationComponent();

  ElementDeclarationComponent getElementDeclarationComponent();

  AttributeUseComponent getAttributeUseComponent(boolean required);

  Object getAttributeNodes();

  boolean hasAttributeWildcard();

  boolean hasText();

  boolean hasChildElements();

}
