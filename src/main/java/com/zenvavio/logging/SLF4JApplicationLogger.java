/*
 * Forwards every overload to performLogging, which looks up an SLF4J Logger by name, and to
 * logEvent, which tags the text with enrichMessage and picks the SLF4J method from the level:
 * DEBUG to debug, STANDARD and INFO to info, WARNING to warn, ERROR to error. The per-level
 * methods are protected hooks that subclasses can override.
 */
package com.zenvavio.logging;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A simple implementation which will pipe logs to SLF4J Loggers
 */
public class SLF4JApplicationLogger implements IApplicationLogger
{

    @Override
    public void log(String loggerName, LoggingLevel level, IApplicationLogEntry ale)
    {
        if (ale != null)
        {
            performLogging(loggerName, level, ale.toString(), ale.getException());
        }
    }

    @Override
    public void log(String loggerName, LoggingLevel level, String message)
    {
        performLogging(loggerName, level, message, null);
    }

    @Override
    public void log(String loggerName, LoggingLevel level, String message, Throwable t)
    {
        performLogging(loggerName, level, message, t);
    }

    @Override
    public void log(String loggerName, LoggingLevel level, Throwable t)
    {
        performLogging(loggerName, level, null, t);
    }

    /**
     * A null logger name drops the entry silently; nothing is logged and nothing is thrown.
     */
    protected void performLogging(String loggerName, LoggingLevel level, String message, Throwable t)
    {
        if (loggerName != null)
        {
            Logger logger = LoggerFactory.getLogger(loggerName);

            logEvent(logger, level, message, t);

        }
    }

    /**
     * A null message is logged as empty text. INFO, WARNING and ERROR text carries the
     * enrichMessage tag on top of the SLF4J level, while DEBUG and STANDARD text is untagged.
     */
    protected void logEvent(Logger logger, LoggingLevel level, String message, Throwable t)
    {
        String logMessage = null;
        // A null level is logged at info with the INFO tag, the same as INFO.
        if(level==null){
            //this message has no level so write normally
            logMessage = ApplicationLoggerUtils.enrichMessage(LoggingLevel.INFO, message!=null?message:"");
            logStandard(logger, logMessage, t);
        }else{
            logMessage = ApplicationLoggerUtils.enrichMessage(level, message!=null?message:"");
            switch (level)
            {
                case DEBUG:
                    logDebug(logger, logMessage, t);
                    break;
                case STANDARD:
                    logStandard(logger, logMessage, t);
                    break;
                case INFO:
                    logInfo(logger, logMessage, t);
                    break;
                case WARNING:
                    logWarning(logger, logMessage, t);
                    break;
                case ERROR:
                    logError(logger, logMessage, t);
                    break;
                // Reached only by a LoggingLevel constant that has no case here.
                default:
                    throw new IllegalArgumentException("Unknown LoggingLevel '" + level + "'");
            }
        }
    }

    /**
     * With a throwable, the two-argument form is used so the SLF4J backend records it with its
     * stack trace; every logX method below follows the same pattern.
     */
    protected void logDebug(Logger logger, String message, Throwable t)
    {
        if (t != null)
        {
            logger.debug(message, t);
        }
        else
        {
            logger.debug(message);
        }
    }

    /**
     * Standard logging is categorised as
     * INFO level logging.
     */
    protected void logStandard(Logger logger, String message, Throwable t)
    {
        // Same calls as logInfo; overriding logStandard changes STANDARD output without affecting
        // INFO.
        if (t != null)
        {
            logger.info(message, t);
        }
        else
        {
            logger.info(message);
        }
    }

    protected void logInfo(Logger logger, String message, Throwable t)
    {
        if (t != null)
        {
            logger.info(message, t);
        }
        else
        {
            logger.info(message);
        }
    }

    protected void logWarning(Logger logger, String message, Throwable t)
    {
        if (t != null)
        {
            logger.warn(message, t);
        }
        else
        {
            logger.warn(message);
        }
    }

    protected void logError(Logger logger, String message, Throwable t)
    {
        if (t != null)
        {
            logger.error(message, t);
        }
        else
        {
            logger.error(message);
        }
    }
}
