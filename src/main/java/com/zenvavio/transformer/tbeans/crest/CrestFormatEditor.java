/*
 * Property editor that builds a CrestFormat from its string form, reports that format's validation
 * message as its error, and recognises only CrestFormat instances.
 */
package com.zenvavio.transformer.tbeans.crest;

import com.zenvavio.transformer.tbeans.propertyeditors.AbstractSimplePropertyEditor;

public class CrestFormatEditor extends AbstractSimplePropertyEditor
  {
  @Override
  public Object makeFromString(String valueString)
    {
    return new CrestFormat(valueString);
    }

  @Override
  public String getErrorMessage(Object o)
    {
    if (o instanceof CrestFormat)
      return ((CrestFormat)o).getValidationMessage();
    // Any other object gets this fixed message.
    return "Object is not a MatchPattern";
    }
  
  @Override
  public boolean isInstance(Object o)
    {
    return (o instanceof CrestFormat);
    }
  }
