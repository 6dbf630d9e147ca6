/*
 * Binds the shared smart-reference editor to mapping definitions: the two class getters supply the
 * reference and target types, and makeFromString builds a reference from the containing object and
 * the typed name.
 */
package com.zenvavio.transformer.tbeans.propertyeditors;

import com.zenvavio.transformer.configfiles.ConfigObject;
import com.zenvavio.transformer.dad.MappingDefinition;
import com.zenvavio.transformer.dad.smartreferences.MappingDefinitionReference;

/** This editor provides support for the display of a
 * SmartReference to a mapping definition.
 */
public class MappingReferenceEditor
  extends ShareableSmartReferenceEditor<MappingDefinitionReference, MappingDefinition> {

  public MappingReferenceEditor() {
  }

  protected Class<MappingDefinitionReference> getSmartReferenceClass() {
    return MappingDefinitionReference.class;
    }

  protected Class<MappingDefinition> getConfigObjectClass() {
      return MappingDefinition.class;
  }

  /**
   * Returns a new reference on each call, even for the same string.
   */
  public MappingDefinitionReference makeFromString(String s, ConfigObject containingProperty) {
    return new MappingDefinitionReference(containingProperty, s);
  }
}
