/*
 * A MomException for a failed validation that carries where validation failed, a text report and
 * the node-level MomNodeException array behind it.
 */
package com.zenvavio.transformer.exposedservices;

import com.zenvavio.transformer.mom.MomNodeException;

public class ValidationFailureException extends MomException {

  private final String validationPoint;
  private final String exceptionReport;
  private final MomNodeException[] exceptions;

  public ValidationFailureException(String message, String validationPoint, String exceptionReport, MomNodeException[] exceptions) {
    super(message);
    this.validationPoint = validationPoint;
    this.exceptionReport = exceptionReport;
    this.exceptions = exceptions;
  }

  public String getValidationPoint() {
    return validationPoint;
  }

  public String getExceptionReport() {
    return exceptionReport;
  }

  /**
   * Returns the array passed to the constructor itself, not a copy, so changes to its elements are
   * seen by every holder.
   */
  public MomNodeException[] getExceptions() {
    return exceptions;
  }

}
