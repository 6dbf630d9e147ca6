/*
 * Log entry used as a heading at one of three levels, with H1 as the default for every constructor
 * that takes no type. Each constructor passes its type through setHeadingType, so an entry never
 * holds a null type.
 */
package com.zenvavio.transformer.logging;

import com.zenvavio.logging.DefaultApplicationLogEntry;

public class TApplicationLogEntryHeading extends DefaultApplicationLogEntry {

    public enum Type {
        H1, H2, H3
    }

    private Type _type;

    public TApplicationLogEntryHeading(String message) {
        this(Type.H1, message);
    }

    public TApplicationLogEntryHeading(Type type, String message) {
        super(message);
        setHeadingType(type);
    }

    public TApplicationLogEntryHeading(String message, Throwable t) {
        this(Type.H1, message, t);
    }

    public TApplicationLogEntryHeading(Type type, String message, Throwable t) {
        super(message, t);
        setHeadingType(type);
    }

    public TApplicationLogEntryHeading(String message, Object... values) {
        this(Type.H1, message, values);
    }

    public TApplicationLogEntryHeading(Type type, String message, Object... values) {
        super(message, values);
        setHeadingType(type);
    }

    /**
     * Rejecting null here means getHeadingType never returns null.
     */
    public void setHeadingType(Type type) {
        if (type == null) {
            throw new IllegalArgumentException("A Type must be specified");
        }
        _type = type;
    }

    public Type getHeadingType() {
        return _type;
    }

}
