package com.zenvavio.transformer.tbeans.mappers;

/**
 *
 *  Defines the different levels of logging. 
 */
public enum LogLevel
{
	/**
	 * Trace level of logging
	 */
	TRACE, 
	/**
	 * debug level of logging
	 */
	DEBUG, 
	/**
	 * Info level of logging
	 */
	INFO, 
	/**
	 * warning level of logging
	 */
	WARN, 
	/**
	 * error level of logging
	 */
	ERROR, 
	/**
	 * fatal level of logging
	 */
	FATAL, 
	/**
	 * all logging
	 */
	ALL;

	/**
	 * @param s
	 *          the level name, compared ignoring case
	 * @return the matching level, or ALL if none matches
	 */
	static LogLevel forString(String s)
	{
		for(LogLevel level : LogLevel.values())
		{
			// The match ignores case, so "warn" gives WARN; a null s throws NullPointerException.
			if(level.toString().toLowerCase().equals(s.toLowerCase()))
			{
				return level;
			}
		}
		// Unknown names fall back to ALL, which logs at trace level.
		return LogLevel.ALL;
	}

}
