/*
 * Configuration error for incorrect use of bytes, carrying the caller's message unchanged.
 */
package com.zenvavio.transformer.mom;

public class IncorrectBytesUsageException extends ConfigurationRelatedRuntimeException
{
  public IncorrectBytesUsageException(String message)
    {
      super(message);
    }
}
