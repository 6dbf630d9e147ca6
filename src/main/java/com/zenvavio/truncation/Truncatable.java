package com.zenvavio.truncation;

public interface Truncatable {
    String ELLIPSIS = "...";

    /**
     * One shared instance, so its stack trace comes from interface initialization and not from the
     * failing call.
     */
    IllegalStateException NOT_TRUNCATABLE_EXCEPTION = new IllegalStateException("truncate called when not truncatable");

    String toString();

    /**
     * Returns the multi-level number of truncations that could be performed on this Truncatable.
     *
     * @return the multi-level number of truncations that could be performed on this Truncatable.
     *         aggregate classes may want to override this method to implement their semantics.
     */
    int getTruncatability();

    /**
     * Truncates 'one level's worth'. Generally, this should truncate the "smallest' bit so as
     * to minimize loss of data. However, individual classes are free to implement their own semantics.
     */
    void truncate();

    /**
     * Reduces this object to its minimum form in one step; calling it on an already minimal object
     * does nothing.
     */
    void truncateAsMuchAsPossible();
}
