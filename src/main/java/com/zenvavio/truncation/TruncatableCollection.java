/*
 * Combines several Truncatable parts into one, rendering them in order and shrinking them step by
 * step. Each truncate first shrinks the part that can be truncated most. Once no part can shrink
 * and a survival minimum is set, it drops whole parts from the end by nulling their slots, up to
 * _swathe at a time, while more than _mustSurvive leading parts remain. Dropped slots show as one
 * trailing ellipsis in toString and as null from the iterator.
 */
package com.zenvavio.truncation;

import java.util.Iterator;
import java.util.NoSuchElementException;

public class TruncatableCollection implements Truncatable {
    private final Truncatable[] _trunks;
    /**
     * -1 means no minimum; then getTruncatability never counts whole parts, so no part is ever
     * dropped.
     */
    private int _mustSurvive = -1;
    /**
     * Number of parts dropped per truncate; the three-argument constructor raises values below 1
     * to 1.
     */
    private int _swathe = 1;

    public TruncatableCollection(Truncatable[] t) {
        _trunks = t;
    }

    public TruncatableCollection(Truncatable[] t, int survivors) {
        this(t, survivors, 1);
    }

    public TruncatableCollection(Truncatable[] t, int survivors, int pruneSize) {
        _trunks = t;
        _mustSurvive = survivors;
        _swathe = Math.max(pruneSize, 1);
    }

    public String toString() {
        boolean trunked = false;
        final StringBuilder sb = new StringBuilder();
        // Parts are joined with no separator, and one ellipsis is appended however many slots are
        // null.
        for (Truncatable _trunk : _trunks) {
            if (_trunk == null) {
                trunked = true;
            } else {
                sb.append(_trunk.toString());
            }
        }
        if (trunked) {
            sb.append(ELLIPSIS);
        }
        return sb.toString();
    }

    public int getTruncatability() {
        int truncatability = 0;
        for (Truncatable _trunk : _trunks) {
            if (_trunk != null) {
                truncatability += _trunk.getTruncatability();
            }
        }
        // if we haven't already truncated something, and we have a minimum survival
        // requirement, make sure it is met before "take-em-out-at-a-time-ness" kicks in.
        if (truncatability == 0 && _mustSurvive >= 0) {
            // Counts non-null parts up to the first null slot. Example: five parts that cannot
            // shrink, _mustSurvive 2, gives 5; after three are dropped it gives 2, which is not
            // above 2, so the result is 0.
            for (Truncatable _trunk : _trunks) {
                if (_trunk != null) {
                    truncatability++;
                } else {
                    break;
                }
            }
            if (truncatability <= _mustSurvive) {
                truncatability = 0;
            }
        }
        return truncatability;
    }

    public void truncate() {
        if (getTruncatability() == 0) {
            throw NOT_TRUNCATABLE_EXCEPTION;
        }
        // -1 when every remaining part reports zero, so the truncatability came from the survival
        // count and whole parts must go.
        int lop = getWidestTruncatable();
        if (lop < 0) {
            // Example: 5 parts, _mustSurvive 2, _swathe 2: the first call drops 2 from the end,
            // and the next drops min(2, 3-2) = 1, leaving 2.
            int takenOut = _mustSurvive >= 0 ? Math.min(_swathe, getTruncatability() - _mustSurvive) : _swathe;
            for (int i = _trunks.length - 1; i >= 0; i--) {
                if (_trunks[i] != null) {
                    _trunks[i] = null;
                    if (--takenOut == 0) {
                        break;
                    }
                }
            }
        } else {
            _trunks[lop].truncate();
        }
    }

    /**
     * Children are shrunk fully first, then truncate is repeated until getTruncatability reaches
     * zero.
     */
    public void truncateAsMuchAsPossible() {
        for (Truncatable _trunk : _trunks) {
            if (_trunk != null) {
                _trunk.truncateAsMuchAsPossible();
            }
        }
        while (getTruncatability() > 0) {
            truncate();
        }
    }

    public Iterator<Truncatable> iterator() {
        return new TCIterator();
    }

    private int getWidestTruncatable() {
        int indexToFattest = -1;
        int fattest = 0;
        for (int i = 0; i < _trunks.length; i++) {
            if (_trunks[i] != null) {
                final int trunk = _trunks[i].getTruncatability();
                // The strict comparison keeps the earliest part on ties, and a part at zero is
                // never picked.
                if (trunk > fattest) {
                    fattest = trunk;
                    indexToFattest = i;
                }
            }
        }
        return indexToFattest;
    }

    private class TCIterator implements Iterator<Truncatable> {
        private int ix = 0;

        public boolean hasNext() {
            return ix < _trunks.length;
        }

        /**
         * Dropped slots come back as null.
         */
        public Truncatable next() {
            if (hasNext()) {
                return _trunks[ix++];
            }
            throw new NoSuchElementException("TruncatableCollection only has " + _trunks.length + " elements");
        }

        public void remove() {
            throw new UnsupportedOperationException("TruncatableCollection does not support the iterator remove method");
        }
    }
}
