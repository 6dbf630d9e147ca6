package com.zenvavio.logging;

/**
 * Logging level to be used for logs output via IApplicationLogger.log()
 */
public enum LoggingLevel
{
    /**
     * debug level logs
     */
    DEBUG,

    /**
     * standard level logs do not get adornment
     */
    STANDARD,

    /**
     * info level logs automatically have "[INFO]  " added at the start of the line
     */
    INFO,

    /**
     * warning level logs automatically have "[WARN]  " added at the start of the line
     */
    WARNING,

    /**
     * error level logs automatically have "[ERROR] " added at the start of the line
     */
    ERROR;


}
