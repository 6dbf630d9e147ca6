package com.zenvavio.transformer.tbeans.serviceperformers;

/** Exception to throw when the type of input to the Service Performer
 * is different to the type required by the service definition. */
public class InputTypeMismatchException
   extends BadServiceParameterException
{

  public InputTypeMismatchException (String message)
  {
    super(message);
  }

}
