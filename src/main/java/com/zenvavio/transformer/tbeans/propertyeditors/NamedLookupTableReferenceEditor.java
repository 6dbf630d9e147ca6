/*
 * Binds the shared smart-reference editor to named lookup tables; the reference class is
 * LookupTableReference while the target class is NamedLookupTable, and makeFromString builds a
 * reference from text.
 */
package com.zenvavio.transformer.tbeans.propertyeditors;

import com.zenvavio.transformer.configfiles.ConfigObject;
import com.zenvavio.transformer.dad.NamedLookupTable;
import com.zenvavio.transformer.dad.smartreferences.LookupTableReference;

/** This editor provides support for the display of a
 * SmartReference to a named lookup table.
 */
public class NamedLookupTableReferenceEditor
  extends ShareableSmartReferenceEditor<LookupTableReference, NamedLookupTable> {

  public NamedLookupTableReferenceEditor() {
  }

  protected Class<LookupTableReference> getSmartReferenceClass() {
    return LookupTableReference.class;
  }

  protected Class<NamedLookupTable> getConfigObjectClass() {
      return NamedLookupTable.class;
  }

  /**
   * Each call returns a new reference.
   */
  public LookupTableReference makeFromString(String s, ConfigObject containingProperty) {
    return new LookupTableReference(containingProperty, s);
  }

}
