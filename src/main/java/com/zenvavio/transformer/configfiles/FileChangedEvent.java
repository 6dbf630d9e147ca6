/*
 * Describes one property change on a ConfigFile, adding an originator and an update object to the
 * name and the old and new values passed up to OriginalEvent. Listeners can compare the originator
 * with themselves to skip changes they started. Equality and hash code depend only on the property
 * name, originator and update, so events from different files or with different values can still
 * be equal.
 */
package com.zenvavio.transformer.configfiles;

/**
 * A FileChangedEvent is the {@link FileChangedListener} equivalent of
 * a property change event. It extends
 * {@link OriginalEvent} and adds originator and update information, so
 * that listeners may ignore changes to which they are already responding.
 */

public class FileChangedEvent extends OriginalEvent {
    private Object _originator;
    private Object _update;

    public FileChangedEvent(
            ConfigFile source, String propertyName, Object oldValue, Object newValue,
            Object originator, Object update) {
        super(source, propertyName, oldValue, newValue);
        _originator = originator;
        _update = update;
    }

    /**
     * The constructor only accepts a ConfigFile as source, so this cast holds for events built
     * through it.
     */
    @Override
    public ConfigFile sourceConfigFile() {
        return (ConfigFile) getSource();
    }

    public Object getOriginator() {
        return _originator;
    }

    public Object getUpdate() {
        return _update;
    }

    @Override
    public String toString() {
        // Old value and update are left out of the text; 100 is only the starting buffer capacity.
        StringBuilder sb = new StringBuilder(100);
        sb.append(getClass().getName());
        sb.append("[source=");
        sb.append( source );
        sb.append(", propertyName=");
        sb.append(getPropertyName());
        sb.append(", newValue=");
        sb.append(getNewValue());
        sb.append(", originator=");
        sb.append(getOriginator());
        sb.append("]");
        return sb.toString();
    }

    @Override
    public boolean equals( Object o ) {
        if ( this == o ) return true;
        if ( o == null || getClass() != o.getClass() ) return false;

        FileChangedEvent that = (FileChangedEvent) o;

        // Source, old and new values are not compared: two events for the same property name with
        // the same originator and update are equal even if they came from different files.
        String propertyName = getPropertyName();
        if ( propertyName != null
                ? !propertyName.equals( that.getPropertyName() )
                : that.getPropertyName() != null )
            return false;
        if ( _originator != null ? !_originator.equals( that._originator ) : that._originator != null ) return false;
        if ( _update != null ? !_update.equals( that._update ) : that._update != null ) return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Combines the same three fields as equals with the usual 31 multiplier, counting null as
        // 0, so events that are equal also share a hash.
        int result = _originator != null ? _originator.hashCode() : 0;
        result = 31 * result + ( _update != null ? _update.hashCode() : 0 );
        result = 31 * result + ( getPropertyName() != null ? getPropertyName().hashCode() : 0 );
        return result;
    }

}
