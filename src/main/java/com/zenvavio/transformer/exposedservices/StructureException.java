package com.zenvavio.transformer.exposedservices;

/**
 * Exception thrown when the incoming raw data does not structurally match the
 * expected input derivation.
 */
public class StructureException extends Exception {

  /**
   * Only a message is kept; no cause is attached.
   */
  public StructureException(String message) {
    super(message);
  }

}
