package com.zenvavio.transformer.tbeans.propertyeditors;

import java.io.File;

/**
 * This class handles a property that has a File value.
 */
public class FileEditor extends AbstractSimplePropertyEditor
{
   /**
    * Construct a property editor for a File.
    */
   public FileEditor()
   {
      // Nothing to do
   }


   public Object makeFromString(String valueString) throws Exception
   {
      // Never fails on a missing path, since a File is only a name.
      return new File(valueString);
   }


   public String getErrorMessage(Object o)
   {
      if(o instanceof File)
      {
         return null;
      }
      // Reports a message rather than throwing for values of the wrong type.
      return "Object is not a valid File";
   }


   public boolean isInstance(Object o)
   {
      return o instanceof java.io.File;
   }
}
