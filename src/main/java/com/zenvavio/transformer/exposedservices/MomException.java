package com.zenvavio.transformer.exposedservices;

/**
 * Base class of exceptions that represent a problem with a particular message.
 */
public abstract class MomException extends Exception {

  /**
   * Protected, so only subclasses can create one, and every one carries a message.
   */
  protected MomException(String message) {
    super(message);
  }

}
