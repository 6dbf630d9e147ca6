package com.zenvavio.transformer.tbeans.propertyeditors;

/**
 * This is the interface for a property editor that hides some aspects of
 * property values used in the DAD and links them to the value that the
 * associated component is expecting.
 */
public interface InsulatingPropertyEditor extends PropertyEditor
{
   /**
    * The value that the property should have in the object that the TBean will
    * invoke.
    * @param propertyValue the value of the property
    * @return the object that a property of the associated component of a 
    * TBean should contain.
    */
   Object getValueForTBean(Object propertyValue);
}
