package com.zenvavio.interfaces;

public interface Refreshable {

    /**
     * Asks the component to update what it is representing.
     */
    void refresh();
}
