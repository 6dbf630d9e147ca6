package com.zenvavio.transformer.configfiles;

/**
 * Structure error that can name the config file it concerns. getMessage prefixes the file name
 * when one is set, e.g. "Structure exception in X - msg"; getMessageNoName returns the bare
 * message.
 */
public class ConfigFileStructureException extends InvalidConfigFileException
{
	public ConfigFileStructureException(ConfigFile configFile, String xMessage, Throwable xDetail)
	{
		this(xMessage, xDetail);
		setConfigFile(configFile);
	}

	public ConfigFileStructureException(ConfigFile configFile, String xMessage)
	{
		this(xMessage);
		setConfigFile(configFile);
	}

	public ConfigFileStructureException(String xMessage, Throwable xDetail)
	{
		super(xMessage, xDetail);
	}

	public ConfigFileStructureException(String xMessage)
	{
		super(xMessage);
	}

	public String getMessage()
	{
		ConfigFile cf = getConfigFile();
		if (cf != null)
			return "Structure exception in " + cf.getName() + " - " + getMessageNoName();
		else
			return "Structure exception - " + getMessageNoName();
	}

	public String getMessageNoName()
	{
		return super.getMessage();
	}
}
