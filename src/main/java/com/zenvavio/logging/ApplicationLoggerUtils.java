/*
 * Prefixes ERROR, INFO and WARNING messages with a tag padded to eight characters so text aligns;
 * other levels pass through unchanged.
 */
package com.zenvavio.logging;

public class ApplicationLoggerUtils
{

    public static String enrichMessage(LoggingLevel level, String message)
    {
        switch(level)
        {
            case ERROR:
                return "[ERROR] "+ message;
            case INFO:
                return "[INFO]  "+ message;
            case WARNING:
                return "[WARN]  "+ message;
        }
        return message;
    }
}
