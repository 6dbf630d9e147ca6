/*
 * Unchecked exception whose message is always "Permission refused".
 */
package com.zenvavio.transformer.configfiles;

public class ConfigFilePermissionException extends RuntimeException
{
	public ConfigFilePermissionException()
	{
		super("Permission refused");
	}
}
