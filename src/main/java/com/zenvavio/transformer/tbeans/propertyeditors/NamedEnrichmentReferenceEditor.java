/*
 * Binds the shared smart-reference editor to named enrichment definitions: the two class getters
 * give the reference and target types, while makeFromString turns typed text into a reference held
 * by the containing object.
 */
package com.zenvavio.transformer.tbeans.propertyeditors;

import com.zenvavio.transformer.configfiles.ConfigObject;
import com.zenvavio.transformer.dad.NamedEnrichmentDefinition;
import com.zenvavio.transformer.dad.smartreferences.NamedEnrichmentDefinitionReference;

/** This editor provides support for the display of a
 * SmartReference to a named enrichment definition.
 */
public class NamedEnrichmentReferenceEditor
  extends ShareableSmartReferenceEditor<NamedEnrichmentDefinitionReference, NamedEnrichmentDefinition> {

  public NamedEnrichmentReferenceEditor() {
  }

  protected Class<NamedEnrichmentDefinitionReference> getSmartReferenceClass() {
    return NamedEnrichmentDefinitionReference.class;
  }

  protected Class<NamedEnrichmentDefinition> getConfigObjectClass() {
      return NamedEnrichmentDefinition.class;
  }

  /**
   * Returns a new reference on every call, with the containing object passed ahead of the name.
   */
  public NamedEnrichmentDefinitionReference makeFromString(String s, ConfigObject containingProperty) {
    return new NamedEnrichmentDefinitionReference(containingProperty, s);
  }

}
