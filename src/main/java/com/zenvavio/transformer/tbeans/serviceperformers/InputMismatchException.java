/*
 * Unchecked exception for a service input mismatch; it carries only a message.
 */
package com.zenvavio.transformer.tbeans.serviceperformers;

public class InputMismatchException extends BadServiceParameterException 
{

  public InputMismatchException (String message)
  {
    super(message);
  }

}
