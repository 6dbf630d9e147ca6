/*
 * Binds the shared smart-reference editor to named condition definitions: getSmartReferenceClass
 * and getConfigObjectClass give the two types, and makeFromString builds a reference from the
 * typed name and its containing object.
 */
package com.zenvavio.transformer.tbeans.propertyeditors;

import com.zenvavio.transformer.configfiles.ConfigObject;
import com.zenvavio.transformer.dad.NamedConditionDefinition;
import com.zenvavio.transformer.dad.smartreferences.NamedConditionDefinitionReference;

/** This editor provides support for the display of a
 * SmartReference to a named condition definition.
 */
public class NamedConditionReferenceEditor
  extends ShareableSmartReferenceEditor<NamedConditionDefinitionReference, NamedConditionDefinition> {

  public NamedConditionReferenceEditor() {
  }

  protected Class<NamedConditionDefinitionReference> getSmartReferenceClass() {
    return NamedConditionDefinitionReference.class;
  }

  protected Class<NamedConditionDefinition> getConfigObjectClass() {
      return NamedConditionDefinition.class;
  }

  /**
   * The containing object is passed first and the text second, and a new reference is made each
   * call.
   */
  public NamedConditionDefinitionReference makeFromString(String s, ConfigObject containingProperty) {
    return new NamedConditionDefinitionReference(containingProperty, s);
  }

}
