/*
 * Checked exception for a failed rule that carries a short message and execution-point details
 * besides the full message; both getters return them exactly as given, possibly null.
 */
package com.zenvavio.transformer.exposedservices;

/**
 * Exception thrown when a rule fails.
 */
public class RuleException extends Exception {

  private final String _executionPointDetails;
  private final String _shortMessage;

  public RuleException(String message, String shortMessage, String executionPointDetails) {
    super(message);
    _executionPointDetails = executionPointDetails;
    _shortMessage = shortMessage;
  }

  public String getExecutionPointDetails() {
    return _executionPointDetails;
  }

  public String getShortMessage() {
    return _shortMessage;
  }

}
