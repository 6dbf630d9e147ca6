/*
 * Reports a failed explicit validation and carries where it happened, a text report and the
 * individual exceptions behind it. The message joins the point and the report on two lines, e.g.
 * "Validation Failed at X" followed by the report text.
 */
package com.zenvavio.transformer.mom;

public class ValidationFailureException extends MomNodeException {

	public ValidationFailureException(String validationPoint,
	                                  String exceptionReport,
	                                  MomNodeException[] exceptions) {
		super("EXPLICT_VALIDATION_RESULT" , "Validation Failed at "
			   + validationPoint + "\n" + exceptionReport);
		this.validationPoint = validationPoint;
		this.exceptionReport = exceptionReport;
		// The array is kept as passed, and getExceptions returns that same array.
		this.exceptions = exceptions;
	}

	public String getValidationPoint() { return validationPoint; }
	public String getExceptionReport() { return exceptionReport; }
	public MomNodeException[] getExceptions() { return exceptions; }

	@Override
	protected boolean determinedByHistory() { return true; }
	@Override
	protected boolean determinedByContent() { return true; }
	@Override
	protected boolean determinedByDefinition() { return true; }

	@Override
	public String getFullReport(int showPath) {
      return getMessage();
	}

	@Override
	public String getFullReport(String indentationString
	                            , int showPath) {
      return getMessage();
	}

	///////////////////
	// Data Members
	///////////////////
	private final String validationPoint;
	private final String exceptionReport;
	private final MomNodeException[] exceptions;
}
