/*
 * Logger that writes entries as text to one file. The file is opened lazily on the first write
 * through getWriter, with auto-flush on println, and finished() closes it; a log call after that
 * opens it again with FileWriter, which replaces the earlier content. Level tags from
 * ApplicationLoggerUtils are added only when printLevel is set.
 */
package com.zenvavio.logging;

import com.zenvavio.interfaces.Finishable;
import com.zenvavio.util.NestedException;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

public class FileApplicationLogger implements IApplicationLogger, Finishable
{

    private File _outputFile;
    private PrintWriter _writer;
    private boolean _printLevel;

    /**
     * The file is not touched here; a file that cannot be opened surfaces as IllegalStateException
     * on the first log call.
     */
    public FileApplicationLogger(File outputFile, boolean printLevel)
    {
        if (outputFile == null)
        {
            throw new IllegalArgumentException("A file must be specified");
        }

        _outputFile = outputFile;
        _printLevel = printLevel;
    }

    public FileApplicationLogger(File outputFile)
    {
        this(outputFile, false);
    }

    public void finished()
    {
        closeWriter();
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

    /**
     * True exactly for the levels enrichMessage tags; DEBUG, STANDARD and null give false.
     */
    private boolean hasPrefixValue(LoggingLevel level)
    {
        boolean isInfoOrError = true;
        if (level != LoggingLevel.INFO && level != LoggingLevel.ERROR && level != LoggingLevel.WARNING)
        {
            isInfoOrError = false;
        }
        return isInfoOrError;
    }

    /**
     * The message is printed without a line break; the exception line or a bare println then ends
     * the output, and a stack trace adds further lines.
     */
    @Override
    public void log(String loggerName, LoggingLevel level, String message, Throwable t)
    {
        if (message != null)
        {
            if (_printLevel && hasPrefixValue(level))
            {
                getWriter().print(ApplicationLoggerUtils.enrichMessage(level, message));
            }
            else
            {
                getWriter().print(message);
            }
        }

        if (t != null)
        {
            getWriter().println("Exception: " + t.getMessage());

            String info = NestedException.getStackTrace(t);
            getWriter().println(info);
        }
        else
        {
            getWriter().println();
        }
    }

    @Override
    public void log(String loggerName, LoggingLevel level, Throwable t)
    {
        log(loggerName, level, null, t);
    }

    private synchronized PrintWriter getWriter()
    {
        if (_writer == null)
        {
            try
            {
                _writer = new PrintWriter(new FileWriter(_outputFile), true);
            } catch (IOException e)
            {
                throw new IllegalStateException("Could not create writer for file '" + _outputFile.getAbsolutePath() + "'", e);
            }
        }
        return _writer;
    }

    /**
     * Resetting _writer to null makes the next getWriter call reopen the file.
     */
    private synchronized void closeWriter()
    {
        if (_writer != null)
        {
            _writer.close();
            _writer = null;
        }
    }
}
