package com.zenvavio.database;

/**
 * Exception thrown when issues occur when reading data sources from the Ini file.
 */
public class IniFileException extends Exception
{
    public IniFileException(String message, int lineNumber)
    {
        super("Error at line " + lineNumber + " - " + message);
    }

    public IniFileException(String message)
    {
        super(message);
    }

    public IniFileException(String message, Throwable cause)
    {
        // cause must not be null. Its message follows the caller's text on a new line.
        super(message + ":\n" + cause.getMessage(), cause);
    }
}
