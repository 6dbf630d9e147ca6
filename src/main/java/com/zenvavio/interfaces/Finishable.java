package com.zenvavio.interfaces;

/**
 * A finished method, when implemented by an object, is able to be signaled
 * that something is about to finish or close down.
 */
public interface Finishable {

    /**
     * Called when this object is about to go away.
     */
    void finished();
}
