package com.zenvavio.transformer.exposedservices;

/**
 * Exception thrown when the incoming raw data cannot be recognized, optionally
 * carrying the id that was not recognized.
 */
public class UnrecognizedMessageException extends Exception {

  /**
   * Stays null when the message-only constructor is used, so getUnrecognizedId may return null.
   */
  private String _unrecognizedId;

  public UnrecognizedMessageException(String message) {
    super(message);
  }

  public UnrecognizedMessageException(String message, String unrecognizedId) {
    super(message);
    _unrecognizedId = unrecognizedId;
  }

  public String getUnrecognizedId() {
    return _unrecognizedId;
  }

}
