/*
 * Checked exception that carries only a message and adds no fields.
 */
package com.zenvavio.transformer.tbeans.testers;

public class MIDataEncodingException extends Exception {

   public MIDataEncodingException(String message) {
      super(message);
   }
}
