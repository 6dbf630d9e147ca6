/*
 * Configuration error for an incompatible path context, carrying the caller's message unchanged.
 */
package com.zenvavio.transformer.mom;

public class IncompatiblePathContextException extends ConfigurationRelatedRuntimeException
{
  public IncompatiblePathContextException(String message)
    {
      super(message);
    }
}
