/*
 * Abstract base for the signature and integrity validation failures.
 */
package com.ellaria.translator.earmarking;

public abstract class EarmarkingValidationException extends Exception
{
	protected EarmarkingValidationException(String message)
	{
		super(message);
	}
}
