package com.zenvavio.transformer.mom;

/**
 * Thrown when the system cannot find parsed namespace bindings for requested prefixes
 * @tgInternal
 */

public class MissingParsedNamespaceBindingsException extends ConfigurationRelatedRuntimeException
{
  public MissingParsedNamespaceBindingsException(String s)
    {
      // Thrown with the caller's own message.
      super(s);
    }
}
