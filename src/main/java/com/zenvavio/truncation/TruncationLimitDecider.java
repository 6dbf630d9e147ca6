package com.zenvavio.truncation;

/**
 * This interface provides hooks to allow clients to decide when a truncatable string is
 * small enough.
 */
public interface TruncationLimitDecider {
    /**
     * Returns true when s fits the limit, so callers can stop truncating.
     */
    boolean isSmallEnough(String s);
}
