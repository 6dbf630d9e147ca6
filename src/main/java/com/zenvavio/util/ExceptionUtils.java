package com.zenvavio.util;

/**
 * Helpers for reporting exceptions; holds no state and cannot be instantiated.
 */
public final class ExceptionUtils {

    private ExceptionUtils() {
    }

    /**
     * The full details of a throwable: its description and stack trace, followed by those of its
     * causes.
     *
     * @param t the throwable, may be null
     * @return the details, or null when t is null
     */
    public static String getFullDetails(Throwable t) {
        // The null check comes first, so a null throwable gives null and never reaches
        // NestedException.
        return t == null ? null : NestedException.getStackTrace(t);
    }

}
