/*
 * Logger that prints each entry with one println to a given PrintStream, such as System.out.
 * createLogString joins logger name, level and message with " :: ", adds the exception class and
 * details, then prefixes the level tag. finished() drops the stream reference without closing it,
 * so log must not be called afterwards.
 */
package com.zenvavio.logging;

import com.zenvavio.interfaces.Finishable;
import com.zenvavio.util.ExceptionUtils;
import com.zenvavio.util.StringUtils;

import java.io.PrintStream;

/**
 * Implementation that will log to a specific PrintStream (e.g. stdout or stderr)
 */
public class PrintStreamApplicationLogger implements IApplicationLogger, Finishable
{

    private static final String SEPARATOR = " :: ";

    private PrintStream _printStream;


    public PrintStreamApplicationLogger(PrintStream printStream)
    {
        if (printStream == null)
        {
            throw new IllegalArgumentException("PrintStream cannot be null.");
        }

        _printStream = printStream;
    }

    public void finished()
    {
        _printStream = null;
    }

    @Override
    public void log(String loggerName, LoggingLevel level, IApplicationLogEntry ale)
    {
        if (ale != null)
        {
            log(loggerName, level, ale.toString(), ale.getException());
        }
    }

    @Override
    public void log(String loggerName, LoggingLevel level, String message)
    {
        log(loggerName, level, message, null);
    }

    @Override
    public void log(String loggerName, LoggingLevel level, String message, Throwable t)
    {
        String logString = createLogString(loggerName, level, message, t);
        _printStream.println(logString);
    }

    @Override
    public void log(String loggerName, LoggingLevel level, Throwable t)
    {
        log(loggerName, level, null, t);
    }

    /**
     * Blank logger names and messages are skipped and a null level becomes INFO, so it still gets
     * a tag. For name "app", WARNING, message "disk" and an IOException the first line is "[WARN]
     * app :: warning :: disk :: java.io.IOException", followed by the details from ExceptionUtils
     * when they are not null.
     */
    private String createLogString(String loggerName, LoggingLevel level, String message, Throwable t)
    {
        StringBuilder builder = new StringBuilder();

        if (StringUtils.isNotBlank(loggerName))
        {
            builder.append(loggerName).append(SEPARATOR);
        }

        // If level is not set, default to 'Info'
        if (level == null)
        {
            level = LoggingLevel.INFO;
        }

        // The level name is lowercased here, so it appears both as the tag and as text.
        builder.append(level.toString().toLowerCase());
        builder.append(SEPARATOR);

        if (StringUtils.isNotBlank(message))
        {
            builder.append(message);
            builder.append(SEPARATOR);
        }

        if (t != null)
        {
            builder.append(t.getClass().getName());

            String info = ExceptionUtils.getFullDetails(t);
            if (info != null)
            {
                builder.append("\n");
                builder.append(info);
            }
        }

        // Add level as prefix where appropriate
        return ApplicationLoggerUtils.enrichMessage(level, builder.toString());
    }
}
