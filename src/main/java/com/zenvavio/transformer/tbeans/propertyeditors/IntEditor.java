package com.zenvavio.transformer.tbeans.propertyeditors;

/**
 * This class handles a property that has an int value.
 */
public class IntEditor extends AbstractSimplePropertyEditor
{
   /**
    * Construct a property editor for an Integer.
    */
   public IntEditor()
   {
      // Nothing to do
   }


   public boolean isInstance(Object o)
   {
      return o instanceof Integer;
   }


   public String getErrorMessage(Object o)
   {
      if(o instanceof Integer)
      {
         return null;
      }
      return "Object is not a valid Integer";
   }


   public Object makeFromString(String valueString) throws Exception
   {
      // A non-numeric string or one outside int range throws NumberFormatException, which this
      // method passes on to the caller.
      return Integer.valueOf(valueString);
   }
}
