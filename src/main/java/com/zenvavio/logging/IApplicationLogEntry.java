package com.zenvavio.logging;

public interface IApplicationLogEntry
{
    /**
     * @return the message to be logged
     */
    String getMessage();

    /**
     * @return any exception associated with this entry. May be null
     */
    Throwable getException();

    /**
     * @return a string representation of the whole entry (e.g. string representation of the message and
     * the exception)
     */
    @Override String toString();
}
