package com.zenvavio.truncation;

public class TruncatableLiteralString implements Truncatable {
    public static final int SMALLEST_STRING = 30;
    private static final int CHUNK_SIZE = 6;
    private static final int ELLIPSIS_LENGTH = ELLIPSIS.length();

    private String _litString;
    private int _smallest;
    private int _chunk;

    public TruncatableLiteralString(String s) {
        this(s, SMALLEST_STRING, CHUNK_SIZE);
    }

    public TruncatableLiteralString(String s, int min) {
        this(s, min, CHUNK_SIZE);
    }

    public TruncatableLiteralString(String s, int min, int chunk) {
        _litString = s;
        // The minimum is at least the ellipsis length, so the output can always hold "...".
        _smallest = min < ELLIPSIS_LENGTH ? ELLIPSIS_LENGTH : min;
        _chunk = chunk < 1 ? 1 : chunk;
    }

    public String toString() {
        return _litString;
    }

    public int getTruncatability() {
        int len = _litString.length();
        if (len <= _smallest) {
            return 0;
        }
        if (_litString.endsWith(ELLIPSIS)) {
            len -= ELLIPSIS_LENGTH;
        }
        // This is a ceiling of the excess divided by the chunk size. For example, length 40,
        // minimum 30, chunk 6 gives (40-30-1)/6+1 = 2.
        return ((len - _smallest - 1) / _chunk) + 1;
    }

    public void truncate() {
        if (getTruncatability() == 0) {
            throw NOT_TRUNCATABLE_EXCEPTION;
        }

        int lop = _litString.length() - _chunk;
        if (_litString.endsWith(ELLIPSIS)) {
            // The existing ellipsis is not counted as text, so each cut removes _chunk real
            // characters before a new one is added.
            lop -= ELLIPSIS_LENGTH;
        } else if (_chunk <= ELLIPSIS_LENGTH) {
            // A chunk no longer than the new ellipsis would not shorten the string, so room is
            // made for the ellipsis and the string still gets shorter by _chunk.
            lop -= ELLIPSIS_LENGTH;
        }

        if (lop < _smallest) {
            // A chunk that would go below the minimum is replaced by one cut to exactly the
            // minimum length.
            truncateAsMuchAsPossible();
        } else {
            _litString = _litString.substring(0, lop) + ELLIPSIS;
        }
    }

    public void truncateAsMuchAsPossible() {
        if (_litString.length() > _smallest) {
            // we could care less about getting ellipsis strings just right all the time.
            final int end = _smallest - ELLIPSIS_LENGTH;
            if (end >= 0) {
                // For example, with minimum 30 this keeps 27 characters plus "...", so the result
                // is exactly 30 long.
                _litString = _litString.substring(0, end) + ELLIPSIS;
            } else {
                // Because the constructor keeps _smallest at least the ellipsis length, end is
                // never negative and this branch never runs.
                _litString = _litString.substring(0, _smallest);
            }
        }
    }
}
