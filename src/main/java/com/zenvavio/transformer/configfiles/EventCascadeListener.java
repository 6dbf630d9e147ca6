package com.zenvavio.transformer.configfiles;

/**
 * Interface for receiving notification of EventCascade events
 */

public interface EventCascadeListener
{
    /**
     * Called when the last EventCascade message has been delivered.
     */
    public void cascadeFinished();
}
