/*
 * Pairs a validity flag with an error report and renders both as text in toString.
 */
package com.zenvavio.transformer.exposedservices;

public class ValidationReport {

  private boolean valid;
  private String errorReport;

  public boolean isValid() {
    return valid;
  }

  public void setValid(boolean valid) {
    this.valid = valid;
  }

  public String getErrorReport() {
    return errorReport;
  }

  public void setErrorReport(String errorReport) {
    this.errorReport = errorReport;
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();

    sb.append("Valid: ");
    sb.append(valid);

    // An invalid report adds a blank line and the report, e.g. "Valid: false\n\nError
    // Report:\nbad"; a null report prints as "null".
    if (!isValid()) {
      sb.append("\n");
      sb.append("\nError Report:\n");
      sb.append(errorReport);
    }

    return sb.toString();
  }

}
