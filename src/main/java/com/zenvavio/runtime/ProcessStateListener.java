package com.zenvavio.runtime;

/**
 * An implementation of this interface, listens for state change events.
 * Instances of ProcessStateListener are registered with an instance of a
 * Process via its addProcessStateListener(ProcessStateListener) method.
 *
 * @see ProcessStateEvent
 */
public interface ProcessStateListener {

    /**
     * The action triggered  by  a fired ProcessState event
     *
     * @param event the ProcessState event fired by an external process
     */
    public void stateChanged(ProcessStateEvent event);

}
