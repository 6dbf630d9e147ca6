/*
 * Abstract unchecked base for exceptions that reject a service parameter.
 */
package com.zenvavio.transformer.tbeans.serviceperformers;

public abstract class BadServiceParameterException 
     extends IllegalArgumentException
{
  protected BadServiceParameterException (String message)
  {
    super(message);
  }
  
}
