package com.zenvavio.transformer.util;

import java.lang.reflect.InvocationTargetException;

/**
 * Static helper methods for reflective calls.
 */
public class ReflectionUtils {

    private ReflectionUtils() {
        throw new UnsupportedOperationException("non-instantiable");
    }

    /**
     * Throws what the reflectively called method threw: a RuntimeException or Error as it is, and
     * a checked exception wrapped in a RuntimeException. It never returns normally.
     */
    public static void rethrowInvocationTargetException(InvocationTargetException e) {
        Throwable cause = e.getCause();
        // Unchecked causes are thrown unwrapped so callers can catch them by their own type.
        if (cause instanceof RuntimeException) throw (RuntimeException) cause;
        if (cause instanceof Error) throw (Error) cause;
        // Checked causes are wrapped so callers need not declare them; the original stays
        // reachable through getCause().
        throw new RuntimeException(cause);
    }
}
