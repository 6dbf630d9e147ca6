/*
 * Converter constraint exception for SWIFT data that keeps a FormatMatchStatus. It passes "Format"
 * and the status's default message to the superclass and returns the status through
 * getFormatException.
 */
package com.zenvavio.transformer.tbeans.swift;

import com.zenvavio.transformer.mom.ConverterConstraintException;

/**
 * This exception indicates that a constraint textual conversion
 * exception occurred.
 */
public class SwiftConverterException extends ConverterConstraintException 
  implements HasFormatException
{
   private FormatMatchStatus _id;

   public SwiftConverterException(FormatMatchStatus id)
   {
      super("Format", id.getDefaultMessage());
      _id = id;
   }

   @Override
   public FormatMatchStatus getFormatException()
   {
      return _id;
   }
}
