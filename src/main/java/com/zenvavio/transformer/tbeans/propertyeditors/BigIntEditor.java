/*
 * Creates and checks BigInteger property values.
 */
package com.zenvavio.transformer.tbeans.propertyeditors;

import java.math.BigInteger;

/**
 * @see BigInteger
 */
public class BigIntEditor extends AbstractSimplePropertyEditor
   {
   
   public boolean isInstance(Object obj)
      {
      return obj instanceof BigInteger;
      }

   public String getErrorMessage(Object obj)
      {
      if (obj instanceof BigInteger)
         return null;
      return "Object is not a valid BigInteger";
      }

   /** Does new BigInteger(valueString) */
   public Object makeFromString(String valueString) throws Exception
      {
      // Malformed text such as "12a" makes the constructor throw NumberFormatException, which
      // reaches the caller; "-42" gives -42.
      return new BigInteger(valueString);
      }

   }
