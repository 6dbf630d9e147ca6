package com.ellaria.translator.earmarking;

/**
 * Thrown when the Library signature is invalid.
 */
public class EarmarkingSignatureException extends EarmarkingValidationException
{
	/**
	 * Marks a signature that does not verify, as one kind of validation failure.
	 */
	public EarmarkingSignatureException(String message)
	{
		super(message);
	}
}
