/*
 * Unchecked exception for config file input/output failures, carrying a message, a cause or both.
 */
package com.zenvavio.transformer.configfiles;

public class ConfigFileIOException extends RuntimeException
{
	public ConfigFileIOException(String xMessage, Throwable xDetail)
	{
		super(xMessage, xDetail);
	}

	public ConfigFileIOException(String xMessage)
	{
		super(xMessage);
	}

	public ConfigFileIOException(Throwable xDetail)
	{
		super(xDetail);
	}
}
