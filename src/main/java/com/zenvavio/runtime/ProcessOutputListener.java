package com.zenvavio.runtime;

/**
 * A ProcessOutputListener listens for
 * ProcessOutputEvents regarding specific processes.
 *
 * @see ProcessOutputEvent
 */
public interface ProcessOutputListener {

    /**
     * Triggered by  a fired ProcessOutput  event
     * @param event the event that has occurred
     */
    public void eventOccured(ProcessOutputEvent event);

}
