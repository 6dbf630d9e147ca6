package com.zenvavio.transformer.tbeans.testers;

/**
 * The UnparseableInputDataException class is an InvalidInputDataException
 * which carries a multi-line explanation of the parse failure.
 */
public class UnparseableInputDataException
        extends InvalidInputDataException implements ForeseenFailureWithLongExplanation {
    /** A multi-line explanation of the parse failure. */
    private final String _exceptionReport;

    /**
     * Construct an instance with a message only.
     *
     * @param message The single-line message.
     */
    public UnparseableInputDataException(String message) {
        // With no separate report, the message doubles as the long explanation.
        this(message, message);
    }

    /**
     * Construct an instance with a possibly multi-line explanation.
     *
     * @param message The single-line summary message.
     * @param exceptionReport An explanation, possibly multi-line.
     */
    public UnparseableInputDataException(String message, String exceptionReport) {
        super(message);
        _exceptionReport = exceptionReport;
    }

    /**
     * Get the multi-line lengthy explanation of the exception.
     *
     * @return The lengthy explanation of the exception.
     */
    public String getExceptionReport() {
        return _exceptionReport;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getLongExplanation() {
        // The long explanation is the stored report, which is the message itself when only one
        // argument was given.
        return getExceptionReport();
    }
}
