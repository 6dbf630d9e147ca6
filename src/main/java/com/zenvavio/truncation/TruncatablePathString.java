package com.zenvavio.truncation;

import com.zenvavio.util.StringUtils;

/**
 * Truncatable tags are considered to be any strings that contain a '/'. Each truncation drops
 * everything up to and including the first '/' and prefixes the remainder with an ellipsis.
 *
 * @see com.zenvavio.util.StringUtils#count
 */
public class TruncatablePathString implements Truncatable {
    private String _pathString;

    public TruncatablePathString(String s) {
        _pathString = s;
    }

    public String toString() {
        return _pathString;
    }

    /**
     * Returns the number of '/' characters in the string.
     *
     * @return the number of '/' characters in the string.
     */
    public int getTruncatability() {
        return StringUtils.count(_pathString, '/');
    }

    public void truncate() {
        if (getTruncatability() == 0) {
            throw NOT_TRUNCATABLE_EXCEPTION;
        }
        final int lop = _pathString.indexOf("/") + 1;
        // For example, "a/b/c" becomes ".../b/c"; each call removes one '/', so truncatability
        // drops by one.
        _pathString = ELLIPSIS + _pathString.substring(lop);
    }

    public void truncateAsMuchAsPossible() {
        if (getTruncatability() > 0) {
            int lop = _pathString.lastIndexOf("/") + 1;
            // if the string is a single '/' at the 0-offset position than the substring call
            // will result in an empty string.
            _pathString = _pathString.substring(lop);
        }
    }
}
