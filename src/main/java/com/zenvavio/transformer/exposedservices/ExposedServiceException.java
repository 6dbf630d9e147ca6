/*
 * Unchecked exception for fatal failures in exposed services; every constructor funnels into the
 * two-argument one.
 */
package com.zenvavio.transformer.exposedservices;

/**
 * Unchecked exception to report on fatal failures in exposed services.
 */
public class ExposedServiceException extends RuntimeException {

  public ExposedServiceException()
  {
    this(null, null);
  }

  public ExposedServiceException(String message)
  {
    this(message, null);
  }

  public ExposedServiceException(Throwable cause)
  {
    // Uses the cause's getMessage(), not its toString(), as the message; a null cause gives a null
    // message.
    this(cause != null ? cause.getMessage() : null, cause);
  }

  public ExposedServiceException(String message, Throwable cause)
  {
    super(message);
    if (cause != null)
      super.initCause(cause);
  }

}
