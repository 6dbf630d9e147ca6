/*
 * Unchecked exception carrying only a message, for a config file that has vanished.
 */
package com.zenvavio.transformer.configfiles;

public class ConfigFileVanishedException extends RuntimeException
{
	public ConfigFileVanishedException(String message)
	{
		super(message);
	}
}
