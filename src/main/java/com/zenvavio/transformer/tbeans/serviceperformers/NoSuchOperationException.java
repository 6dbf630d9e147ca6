/*
 * A bad-service-parameter exception subtype that passes its message unchanged to the superclass.
 */
package com.zenvavio.transformer.tbeans.serviceperformers;

public class NoSuchOperationException extends BadServiceParameterException
{
   public NoSuchOperationException(String message)
   {
      super(message);
   }
}
