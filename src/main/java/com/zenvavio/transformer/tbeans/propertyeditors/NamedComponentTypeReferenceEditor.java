/*
 * Binds the shared smart-reference editor to named component types by supplying the reference and
 * target classes and a makeFromString that builds a reference from the containing object and the
 * text.
 */
package com.zenvavio.transformer.tbeans.propertyeditors;

import com.zenvavio.transformer.configfiles.ConfigObject;
import com.zenvavio.transformer.dad.NamedComponentType;
import com.zenvavio.transformer.dad.smartreferences.NamedComponentTypeReference;

public class NamedComponentTypeReferenceEditor
  extends ShareableSmartReferenceEditor<NamedComponentTypeReference, NamedComponentType> {

  public NamedComponentTypeReferenceEditor() {
  }

  protected Class<NamedComponentTypeReference> getSmartReferenceClass() {
    return NamedComponentTypeReference.class;
  }

  protected Class<NamedComponentType> getConfigObjectClass() {
      return NamedComponentType.class;
  }

  /**
   * Each call returns a new reference.
   */
  public NamedComponentTypeReference makeFromString(String s, ConfigObject containingProperty) {
    return new NamedComponentTypeReference(containingProperty, s);
  }

}
