package com.zenvavio.transformer.util;

import com.zenvavio.truncation.Truncatable;
import com.zenvavio.util.StringUtils;

/**
 * An implementation of {@link Truncatable} specialized to work with path strings, and will
 * truncate in the following manner:
 * <ul>
 * <li>where it's a text based path (a string that ends with "#text" or "#value"), the last '/'
 * delimited part of the string will be removed</li>
 * <li>otherwise the string up to and including the first '/' will be replaced with "..."</li>
 * </ul>
 * <p>
 * Note: objects of this class are mutable, and should be treated as such
 * </p>
 */
public class TransformerTruncatablePathString implements Truncatable {

    private String _pathString;

    public TransformerTruncatablePathString(String pathString) {
        _pathString = pathString;
    }

    public String toString() {
        return _pathString;
    }

    /*
     * The truncatability is the number of '/' characters in the pathString, that's how many
     * times we can truncate in the end.
     */
    public int getTruncatability() {
        // Each '/' allows one truncation step, so zero slashes means the path cannot be truncated.
        return StringUtils.count(_pathString, '/');
    }

    public void truncate() {
        if (getTruncatability() == 0) throw NOT_TRUNCATABLE_EXCEPTION;

        // A text or value path loses its last segment, e.g. "a/b/#text" becomes "a/b". Any other
        // path loses its first segment, e.g. "a/b/c" becomes ".../b/c".
        if (_pathString.endsWith("#text") ||
            _pathString.endsWith("#value")) {
            // just remove the last trailing bit
            int lop = _pathString.lastIndexOf('/');
            _pathString = _pathString.substring(0, lop);
        } else {
            // Replace the start of the string with a "..." followed by all but the "leftmost" bit
            // of the namepath string
            int lop = _pathString.indexOf('/') + 1;
            _pathString = "..." + _pathString.substring(lop);
        }

    }

    /**
     * First drops a trailing #text or #value segment, then keeps only the text after the last '/'.
     * For example "a/b/#text" becomes "b".
     */
    public void truncateAsMuchAsPossible() {
        if (getTruncatability() > 0) {
            // Remove as much of the name path as we can
            if (_pathString.endsWith("#text") ||
                _pathString.endsWith("#value")) {
                // just remove the last trailing bit
                int lop = _pathString.lastIndexOf('/');
                _pathString = _pathString.substring(0, lop);
            }
        }

        if (getTruncatability() > 0) {
            // Get rid of all but the last part of the namepath string
            int lop = _pathString.lastIndexOf('/') + 1;
            _pathString = _pathString.substring(lop);
        }
    }
}
