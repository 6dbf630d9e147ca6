/*
 * Creates and checks BigDecimal property values.
 */
package com.zenvavio.transformer.tbeans.propertyeditors;

import java.math.BigDecimal;

/**
 * @see BigDecimal
 */
public class DecimalEditor extends AbstractSimplePropertyEditor
   {
   
   public boolean isInstance(Object obj)
      {
      return obj instanceof BigDecimal;
      }

   public String getErrorMessage(Object obj)
      {
      if (obj instanceof BigDecimal)
         return null;
      return "Object is not a valid Decimal";
      }

   /** Does new BigDecimal(valueString) */
   public Object makeFromString(String valueString) throws Exception
      {
      // The scale of the text is kept, so "1.50" yields scale 2. Malformed text throws
      // NumberFormatException to the caller.
      return new BigDecimal(valueString);
      }

   }
