/*
 * Declares properties whose values are DadNodeReference objects naming a node type: it supplies a
 * new reference for decoding and recognises values by type, with no validation, context or
 * meta-properties.
 */
package com.zenvavio.transformer.tbeans.propertyeditors;

import com.zenvavio.transformer.configfiles.ConfigDecodable;
import com.zenvavio.transformer.configfiles.ConfigObject;
import com.zenvavio.transformer.dad.DadNodeReference;
import com.zenvavio.transformer.dad.Property;
import com.zenvavio.transformer.dad.PropertyDefinition;

/** This editor provides support for the display of a
 * DadNodeReference naming a node type.
 */
public class NodeTypeEditor
  implements ComplexPropertyEditor {

  public NodeTypeEditor() {
  }

  public ConfigDecodable getConfigDecodable() {
    return new DadNodeReference();
  }

  public String getRootElementName() {
    return "NodeType";
  }

  public boolean isInstance(Object obj) {
    return obj instanceof DadNodeReference;
  }

  /**
   * Always null, so no value is ever reported as in error.
   */
  public String getErrorMessage(Object value) {
    return null;
  }

  /**
   * Does nothing; a node type reference gets no context after loading.
   */
  public void addContextToValue(Property property,
                                PropertyDefinition pDef,
                                ConfigObject invocation,
                                int configurationIndex) {

  }

  public boolean valuesAreShareable() {
    return false;
  }

  /**
   * Null, not an empty array, when there are no meta-properties.
   */
  public PropertyDefinition[] getMetaPropertyDefinitions() {
    return null;
  }

}
