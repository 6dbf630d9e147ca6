package com.zenvavio.transformer.util;

import java.util.EventListener;

/**
 * Callbacks for changes to a nested map's elements and parent.
 */
public interface NestedMapListener extends EventListener {

    void elementsInserted(NestedMapEvent event);

    void elementsRemoved(NestedMapEvent event);

    /**
     * Called when the map has lost its parent.
     */
    void parentLost(NestedMapEvent ne);

    /**
     * elements have been added, removed, or the map's parent has changed
     * or any combination thereof
     */
    void structureChanged(NestedMapEvent ne);

}
