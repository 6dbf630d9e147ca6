package com.zenvavio.transformer.exposedservices;

/**
 * Exception thrown when a message cannot be parsed.
 */
public class ParseException extends MomException {

  /**
   * Only a message is kept; no cause or position is recorded.
   */
  public ParseException(String message) {
    super(message);
  }

}
