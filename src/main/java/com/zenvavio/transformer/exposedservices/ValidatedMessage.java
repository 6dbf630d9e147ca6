/*
 * Base for validated messages: a validity flag plus separate input and output error reports, with
 * the deprecated single errorReport kept as a mirror of the output report.
 */
package com.zenvavio.transformer.exposedservices;

public abstract class ValidatedMessage {

  private boolean valid;

  @Deprecated
  private String errorReport;
  private String inputErrorReport;
  private String outputErrorReport;

  public boolean isValid() {
    return valid;
  }

  public void setValid(boolean valid) {
    this.valid = valid;
  }

  @Deprecated
  public String getErrorReport() {
    return errorReport;
  }

  @Deprecated
  public void setErrorReport(String errorReport) {
    setOutputErrorReport(errorReport);
  }

  public String getInputErrorReport() {
    return inputErrorReport;
  }

  public String getOutputErrorReport() {
    return outputErrorReport;
  }

  public void setInputErrorReport(String errorReport) {
    this.inputErrorReport = errorReport;
  }

  /**
   * Writes both fields, so the deprecated getErrorReport always returns the latest output report;
   * setInputErrorReport leaves it alone.
   */
  public void setOutputErrorReport(String errorReport) {
    this.errorReport = errorReport;
    this.outputErrorReport = errorReport;
  }

}
