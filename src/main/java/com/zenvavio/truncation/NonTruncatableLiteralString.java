/*
 * Wraps a fixed string that reports zero truncatability, so truncate always throws and
 * truncateAsMuchAsPossible leaves the text unchanged.
 */
package com.zenvavio.truncation;

public class NonTruncatableLiteralString implements Truncatable {
    private String _string;

    public NonTruncatableLiteralString(String s) {
        _string = s;
    }

    public int getTruncatability() {
        return 0;
    }

    public void truncate() {
        throw NOT_TRUNCATABLE_EXCEPTION;
    }

    public void truncateAsMuchAsPossible() {
        // do nothing at all
    }

    public String toString() {
        return _string;
    }
}
