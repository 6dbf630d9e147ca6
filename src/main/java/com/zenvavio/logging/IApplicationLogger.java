/*
 * Contract for log sinks: each overload takes a logger name and level plus a message, an entry or
 * a throwable.
 */
package com.zenvavio.logging;

public interface IApplicationLogger
{
    void log(String loggerName, LoggingLevel level, IApplicationLogEntry ale);

    void log(String loggerName, LoggingLevel level, String message);

    void log(String loggerName, LoggingLevel level, String message, Throwable t);

    void log(String loggerName, LoggingLevel level, Throwable t);
}
