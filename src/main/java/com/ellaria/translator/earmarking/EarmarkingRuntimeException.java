package com.ellaria.translator.earmarking;

/**
 * Library signature validation failed because of some unexpected error
 */
public class EarmarkingRuntimeException extends RuntimeException
{
	/**
	 * Wraps the cause so it can pass through methods without checked exceptions.
	 */
	public EarmarkingRuntimeException(Throwable t)
	{
		super(t);
	}
	
	public EarmarkingRuntimeException(String message)
	{
		super(message);
	}
}
