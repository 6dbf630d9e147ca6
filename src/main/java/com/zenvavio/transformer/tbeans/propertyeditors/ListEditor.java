/*
 * Edits list-valued properties held as ListPropertyValue, decoded from a "List" root element with
 * one Enumeration child per entry. Its only check rejects a list that still holds the placeholder
 * text "- Please Specify -".
 */
package com.zenvavio.transformer.tbeans.propertyeditors;

import com.zenvavio.transformer.configfiles.ConfigDecodable;
import com.zenvavio.transformer.configfiles.ConfigObject;
import com.zenvavio.transformer.dad.Property;
import com.zenvavio.transformer.dad.PropertyDefinition;

import java.util.List;

public class ListEditor implements ComplexPropertyEditor
{
   /**
    * Construct a property editor for a list of strings. 
    */
   public ListEditor()
   {
      // Nothing to do
   }


   public ConfigDecodable getConfigDecodable()
   {
      return new ListPropertyValue();
   }


   public String getRootElementName()
   {
      return "List";
   }


   public boolean isInstance(Object obj)
   {
      return obj instanceof ListPropertyValue;
   }

   public String getErrorMessage(Object value)
   {
      if (value != null)
      {
         // Entries are compared through their toString text. For example, entries "a" and "-
         // Please Specify -" return the message when the loop reaches the second one.
         List<String> values = ((ListPropertyValue)value).getListOfStrings();
         for (String sVal : values)
         {
            if ("- Please Specify -".equals(sVal))
            {
               return "List contains an entry of " +
                     "- Please Specify -";
            }
         }
      }

      // A null value and any list without the placeholder, the empty list included, count as
      // valid.
      return null;
   }


   public void addContextToValue(Property property, PropertyDefinition pDef,
         ConfigObject invocation, int configurationIndex)
   {
      // Empty
   }


   public boolean valuesAreShareable()
   {
      return true;
   }


   public PropertyDefinition[] getMetaPropertyDefinitions()
   {
      return null;
   }
}
