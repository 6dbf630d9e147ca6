package com.ellaria.translator.api.util;

import com.zenvavio.transformer.configfiles.ConfigObject;
import com.zenvavio.transformer.configfiles.GroupName;

import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Checked exception carrying the config group and, per duplicated key, every config object that
 * declared it, so callers can report all clashes at once rather than only the first.
 */
public class KeysDuplicateException extends Exception {
    private GroupName groupName;
    /**
     * Starts as an immutable empty map so the getter never returns null; the setter replaces it
     * with whatever map it is given, null included.
     */
    private Map<String, List<ConfigObject>> mapDuplicatesList = Collections.emptyMap();

    /**
     * Constructs an instance with {@code null} as its error detail message.
     */
    public KeysDuplicateException() {
        this(null, null);
    }

    /**
     * Constructs an instance with the specified detail message.
     *
     * @param message The detail message (which is saved for later retrieval by the {@link Throwable#getMessage()} method).
     */
    public KeysDuplicateException(String message) {
        this(message, null);
    }

    /**
     * Constructs an instance with the specified cause and a detail message of <tt>(cause==null ? null : cause.getMessage())</tt>.
     *
     * @param cause The cause (which is saved for later retrieval by the {@link Throwable#getCause()} method). (A null value is permitted, and indicates that the cause is nonexistent or unknown.)
     */
    public KeysDuplicateException(Throwable cause) {
        // A null cause yields a null message instead of throwing.
        this(cause != null ? cause.getMessage() : null, cause);
    }

    /**
     * Constructs an instance with the specified detail message and cause.
     *
     * @param message The detail message (which is saved for later retrieval by the {@link Throwable#getMessage()} method).
     * @param cause   The cause (which is saved for later retrieval by the {@link Throwable#getCause()} method). (A null value is permitted, and indicates that the cause is nonexistent or unknown.)
     */
    public KeysDuplicateException(String message, Throwable cause) {
        super(message);
        if (cause != null) {
            // initCause is called only for a non-null cause, so a null cause leaves it unset.
            super.initCause(cause);
        }
    }

    public GroupName getGroupName() {
        return groupName;
    }

    public Map<String, List<ConfigObject>> getMapDuplicatesList() {
        return mapDuplicatesList;
    }

    /**
     * Setters return this so the exception can be built and thrown in one chained expression.
     */
    public KeysDuplicateException setGroupName(GroupName groupName) {
        this.groupName = groupName;
        return this;
    }

    public KeysDuplicateException setMapDuplicatesList(Map<String, List<ConfigObject>> mapDuplicatesList) {
        this.mapDuplicatesList = mapDuplicatesList;
        return this;
    }
}
