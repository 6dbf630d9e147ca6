package com.zenvavio.transformer.w3c.xmlschema.exporter;

/**
 * Exception for general export problems:
 */
public class ExportValidationException extends Exception
{
	/**
	 * Constructor.
	 * 
	 * @param msg Validation error.
	 */
	public ExportValidationException(String msg)
	{	
		// Carries only a message and has no cause.
		super(msg);
	}
}
