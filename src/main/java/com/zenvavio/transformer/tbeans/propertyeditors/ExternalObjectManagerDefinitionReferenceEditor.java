/*
 * Links a property value naming an external object manager definition to the object a TBean
 * receives. makeFromString wraps the text in a reference built with the containing property, and
 * getValueForTBean later unwraps it through getObject. Null values pass getErrorMessage, while any
 * non-null value makes it throw, so checking rests with the reference type. Values are reported as
 * not shareable, and no meta-properties or context are added.
 */
package com.zenvavio.transformer.tbeans.propertyeditors;

import com.zenvavio.transformer.configfiles.ConfigObject;
import com.zenvavio.transformer.dad.Property;
import com.zenvavio.transformer.dad.PropertyDefinition;
import com.zenvavio.transformer.dad.smartreferences.ExternalObjectManagerDefinitionReference;

/**
 * Property editor for the reference to external object manager definitions.
 */
public class ExternalObjectManagerDefinitionReferenceEditor implements
      SmartReferencePropertyEditor, InsulatingPropertyEditor
{
   /**
    * Default constructor.
    */
   public ExternalObjectManagerDefinitionReferenceEditor()
   {
      // empty
   }


   public Object getValueForTBean(Object propertyValue)
   {
      // The cast throws ClassCastException for any other type, and a null value ends in
      // NullPointerException.
      return ((ExternalObjectManagerDefinitionReference)propertyValue).
            getObject();
   }


   public Object makeFromString(String s,
         ConfigObject containingProperty) throws Exception
   {
      // The containing property is handed to the reference together with the text s.
      return new ExternalObjectManagerDefinitionReference(containingProperty,
            s);         
   }


   public boolean isInstance(Object obj)
   {
      return obj instanceof ExternalObjectManagerDefinitionReference;
   }


   public String getErrorMessage(Object value)
   {
      // Will already be handled by the smart reference validation
      if (value == null)
      {
         return null;
      }

      // Every non-null value reaches this throw, including a proper reference, so callers must not
      // use this method as a general validator.
      throw new IllegalArgumentException("Object should be instance of "
            + "ExternalObjectManagerDefinitionReference - validation should be " +
                  "handled automatically");
   }


   public void addContextToValue(Property property, PropertyDefinition pDef,
         ConfigObject invocation, int configurationIndex)
   {
      // Empty
   }


   public boolean valuesAreShareable()
   {
      return false;
   }


   public PropertyDefinition[] getMetaPropertyDefinitions()
   {
      return null;
   }
}
