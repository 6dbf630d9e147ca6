package com.zenvavio.transformer.util;

/**
 * <p>
 * An immutable type that is like a subsequence of an underlying <code>String</code>; it remembers
 * the parent and the substring start and end, and also an adjustment that maps offsets within the
 * parent to absolute offsets in whatever larger text the parent is a part of.
 * </p>
 */
public class OffsetCharSequence implements CharSequence {

    /**
     * Holds the whole parent text. The represented text is _parent[_substringStart,
     * _substringEnd), and absolute offset = _adjustment + _substringStart + index.
     */
    private String _parent;

    private int _substringStart;

    private int _substringEnd;

    private int _adjustment;

    /**
     * Makes an <code>OffsetCharSequence</code> from a (subsequece of) an underlying
     * <code>CharSequence</code>
     * 
     * @param parent
     *            the parent string to make an <code>OffsetCharSequence</code> out of
     * @param start
     *            the start of the substring
     * @param end
     *            the end of the substring
     * @throws IllegalArgumentException
     *             if (start > end || start < 0 || end > parent.length) // end > parent.length
     *             because end is non-inclusive)
     * @return the resultant <code>OffsetCharSequence</code>
     */
    public static OffsetCharSequence asSubSequence(CharSequence parent,
                                                   int start,
                                                   int end) {
        // An OffsetCharSequence parent keeps its own adjustment and start, so offsets stay
        // absolute instead of restarting at 0.
        if (parent instanceof OffsetCharSequence) {
            return ((OffsetCharSequence) parent).subSequence(start, end);
        }

        // Any other CharSequence is copied with toString and starts with adjustment 0.
        return new OffsetCharSequence(parent.toString(), 0, start, end);
    }

    /**
     * Makes an <code>OffsetCharSequence</code> from a <code>String</code> that has a particular
     * offset into some other <code>CharSequence</code>
     * 
     * @param parent
     *            the parent (string) to make an <code>OffsetCharSequence</code> out of
     * @param offset
     *            the adjustment to get from parent substring offsets to absolute offsets for what
     *            ever this thing is a part of
     * @return the resultant <code>OffsetCharSequence</code>
     */
    public static OffsetCharSequence asAdjustedString(String parent,
                                                      int offset) {

        // The whole string is used and its index 0 maps to absolute offset `offset`.
        return new OffsetCharSequence(parent, offset, 0, parent.length());
    }

    /**
     * Applies a prefix to an <code>OffsetCharSequence</code>. The new parent will be
     * <code>prefix + ocs</code> and the adjustment is set so that absolute offsets of the
     * characters taken from <code>ocs</code> stay the same.
     * 
     * @param prefix
     *            the string to prefix to <code>ocs</code>
     * @param ocs
     *            the thing to apply the prefix to
     * @return the resultant <code>OffsetCharSequence</code>
     */
    public static OffsetCharSequence asPrefixedCharSequence(String prefix,
                                                            OffsetCharSequence ocs) {
        // Index prefix.length() of the new parent must map to the old first character. For old
        // adjustment 10, start 3 and prefix "ab", the new adjustment is 11, so index 2 maps to 13.
        String parent = prefix + ocs;

        return asAdjustedString(parent,
                                ocs._adjustment + ocs._substringStart
                                    - prefix.length());
    }

    /**
     * Privately constructs an <code>OffsetCharSequence</code> from and underluing
     * <code>String</code>
     * 
     * @param parent
     *            the parent string to make an <code>OffsetCharSequence</code> out of
     * @param adjustment
     *            the adjustment to get from parent substring offsets to absolute offsets for what
     *            ever this thing is a part of
     * @param start
     *            the start of the substring
     * @param end
     *            the end of the substring
     * @throws IllegalArgumentException
     *             if (start > end || start < 0 || end > parent.length) // end > parent.length
     *             because end is non-inclusive)
     */
    private OffsetCharSequence(String parent,
                               int adjustment,
                               int start,
                               int end) {
        // Keeps 0 <= start <= end <= parent.length(). Every accessor relies on this.
        if (start <= end && start >= 0 && end <= parent.length()) {
            _parent = parent;
            _adjustment = adjustment;
            _substringStart = start;
            _substringEnd = end;
        } else {
            throw new IllegalArgumentException();
        }
    }

    /**
     * Gets the string that this OffsetCharSequence represents
     * 
     * @return the string
     */
    public String toString() {
        return _parent.substring(_substringStart, _substringEnd);
    }

    /**
     * Gets the length of the represented (sub)sequence
     * 
     * @return the length of the represented (sub)sequence
     */
    public int length() {
        return _substringEnd - _substringStart;
    }

    /**
     * Gets the character at index <code>index</code>
     * 
     * @param index
     *            the index
     * @return the character at index <code>index</code>
     * @throws StringIndexOutOfBoundsException
     */
    public char charAt(int index) {
        // Only the parent string bounds the index, not this subsequence, so an index past length()
        // can still return a parent character.
        return _parent.charAt(_substringStart + index);
    }

    /**
     * Gets the (sub)sequence from <code>start</code> to <code>end</code>
     * 
     * @param start
     *            the start of the (sub)sequence to get
     * @param end
     *            the end of the (sub)sequence to get
     * @return the <code>OffsetCharSequence</code> object for that (sub)sequence
     * @throws IllegalArgumentException
     */
    public OffsetCharSequence subSequence(int start, int end) {
        // Offsets are relative to this subsequence. The constructor checks them only against the
        // parent's bounds.
        return new OffsetCharSequence(_parent,
                                      _adjustment,
                                      _substringStart + start,
                                      _substringStart + end);
    }

    /**
     * Gets the sequence starting from <code>start</code> to the end
     * 
     * @param start
     *            the start of the (sub)sequence to get
     * @return the <code>OffsetCharSequence</code> object - the result of
     *         <code>this.subSequence(start, length())</code>
     * @throws IllegalArgumentException
     */
    public OffsetCharSequence subSequence(int start) {
        return subSequence(start, length());
    }

    /**
     * Gets the "parent" (super sequence of <code>this</code>) as a <code>CharSequence</code>
     * 
     * @return the parent of <code>this</code>
     */
    public CharSequence getParent() {
        return _parent;
    }

    /**
     * Gets the substring start index of <code>this</code> in the parent
     * 
     * @return the start of the substring
     */
    public int getSubstringStart() {
        return _substringStart;
    }

    /**
     * Gets the substring end index (non-inclusive) of <code>this</code> in the parent
     * 
     * @return the end of the substring
     */
    public int getSubstringEnd() {
        return _substringEnd;
    }

    /**
     * Gets the absolute offset of the given offset within <code>this</code>
     * 
     * @param offset
     *            the offset within <code>this</code>
     * @return the adjusted offset
     */
    public int getAdjustedOffset(int offset) {
        // Example: adjustment 100, start 5 and offset 2 give 107.
        return _adjustment + _substringStart + offset;
    }

    /**
     * Tests if this <code>OffsetCharSequence</code> starts with the specified prefix
     * 
     * @param prefix
     *            the prefix
     * @return true if the <code>prefix</code> is a prefix of this string; false otherwise. Returns
     *         false if <code>prefix</code> is longer than <code>this.length()</code>
     */
    public boolean startsWith(String prefix) {
        // The length test keeps the prefix inside this subsequence, not just inside the parent.
        return (_substringEnd - _substringStart) >= prefix.length()
            && _parent.startsWith(prefix, _substringStart);
    }

    /**
     * Tests if this <code>OffsetCharSequence</code> ends with the specified suffix
     * 
     * @param suffix
     *            the suffix
     * @return true if the <code>suffix</code> is a suffix of this string; false otherwise. Returns
     *         false if <code>suffix</code> is longer than <code>this.length()</code>
     */
    public boolean endsWith(String suffix) {
        int slength = suffix.length();
        // Matching at end - length keeps the check within this subsequence.
        return (_substringEnd - _substringStart) >= slength
            ? _parent.startsWith(suffix, _substringEnd - slength)
            : false;
    }
}
