package com.ellaria.translator.earmarking;

/**
 * Thrown when library validation fails because of objects being deleted or new
 * objects having been created.
 */
public class EarmarkingIntegrityException extends EarmarkingValidationException
{
	/**
	 * Tells callers whether the log holds more detail, such as which objects changed.
	 */
	private final boolean extraInfoAvailableInLog;
	
	public EarmarkingIntegrityException(String message, boolean extraInfoAvailableInLog)
	{
		super(message);
		this.extraInfoAvailableInLog = extraInfoAvailableInLog;
	}
	
	/**
	 * Defaults to no extra detail in the log.
	 */
	public EarmarkingIntegrityException(String message)
	{
		this(message, false);
	}
	
	public boolean isExtraInfoAvailableInLog() {
		return extraInfoAvailableInLog;
	}
}
