/*
 * Binds the shared smart-reference editor to named components: the class getters name the
 * reference and target types, and makeFromString turns typed text into a reference tied to its
 * containing object.
 */
package com.zenvavio.transformer.tbeans.propertyeditors;

import com.zenvavio.transformer.configfiles.ConfigObject;
import com.zenvavio.transformer.dad.NamedComponent;
import com.zenvavio.transformer.dad.smartreferences.NamedComponentReference;

/** This editor provides support for the display of a
 * SmartReference to a named component.
 */
public class NamedComponentReferenceEditor
  extends ShareableSmartReferenceEditor<NamedComponentReference, NamedComponent> {

  public NamedComponentReferenceEditor() {
  }

  protected Class<NamedComponentReference> getSmartReferenceClass() {
    return NamedComponentReference.class;
  }

  protected Class<NamedComponent> getConfigObjectClass() {
      return NamedComponent.class;
  }

  /**
   * A new reference is created on every call.
   */
  public NamedComponentReference makeFromString(String s, ConfigObject containingProperty) {
    return new NamedComponentReference(containingProperty, s);
  }

}
