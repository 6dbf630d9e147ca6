package com.zenvavio.transformer.util;

/**
 * Static helper methods for arrays.
 */
public class ArrayUtils {

    private ArrayUtils() {
        throw new UnsupportedOperationException("non-instantiable");
    }

    /**
     * True if every entry of the array is null (also for an empty array).
     */
    public static boolean arrayIsAllNulls(Object[] array) {
        // A null array throws NullPointerException here; an empty array skips the loop and gives
        // true.
        for (Object o : array) {
            if (o != null) return false;
        }
        return true;
    }
}
