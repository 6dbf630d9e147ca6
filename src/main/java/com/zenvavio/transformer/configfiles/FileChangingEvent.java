/*
 * Signals that the source ConfigFile is about to be updated, carrying an untyped originator and
 * update; unlike FileChangedEvent it has no property name or values and keeps EventObject's
 * identity equality.
 */
package com.zenvavio.transformer.configfiles;

import java.util.EventObject;

/**
 * A FileChangingEvent is sent prior to an update by the
 * source ConfigFile.
 */

public class FileChangingEvent extends EventObject {
    private Object _originator;
    private Object _update;

    public FileChangingEvent(ConfigFile source, Object originator, Object update) {
        super(source);
        _originator = originator;
        _update = update;
    }

    public ConfigFile sourceConfigFile() {
        return (ConfigFile) getSource();
    }

    public Object getOriginator() {
        return _originator;
    }

    public Object getUpdate() {
        return _update;
    }
}
