package com.ellaria.translator.earmarking;

/**
 * Thrown when Translator could not calculate the Earmark.
 */
public class EarmarkingCalculationException extends Exception
{
	/**
	 * Thrown when the earmark cannot be computed.
	 */
	public EarmarkingCalculationException(String message)
	{
		super(message);
	}
}
