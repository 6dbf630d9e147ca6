package com.zenvavio.transformer.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

public class ByteArrayUtils {

    public final static byte NL_AS_BYTE = (byte) '\n';
    public final static byte CR_AS_BYTE = (byte) '\r';

    private ByteArrayUtils() {
        throw new UnsupportedOperationException("non-instantiable");
    }

    /**
     * Null entries in the list are skipped, so {[1,2], null, [3]} gives [1,2,3]. An empty list
     * gives an empty array.
     */
    public static byte[] concatenate(List<byte[]> byteArrays) {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        try {
            for (byte[] ba : byteArrays) {
                if (ba != null)
                    output.write(ba);
            }
        } catch (IOException e) {
            // ByteArrayOutputStream keeps everything in memory, so this can only come from the
            // declared signature of write.
            throw new IllegalStateException("Should not get an IOException from a byte array stream", e);
        }
        return output.toByteArray();
    }

    public static byte[] concatenate(byte[]... byteArrays) {
        return concatenate(Arrays.asList(byteArrays));
    }

    /**
     * trim returns the provided byte array with the required bytes removed if present at the end.
     * otherwise returns the provided byte array untouched.
     * @param ba the array to be modified
     * @param trailer the group of bytes to be trimmed (if present)
     * @return the original array with any trailing bytes removed
     */
    public static byte[] trim(byte[] ba, byte[] trailer) {
        // When the trailer is absent the same array instance is returned, not a copy. For example,
        // [a,b,\r,\n] trimmed by [\r,\n] gives a new array [a,b].
        if (endsWith(ba, trailer)) {
            byte[] tmpData = new byte[ba.length - trailer.length];
            System.arraycopy(ba, 0, tmpData, 0, tmpData.length);
            return tmpData;
        }
        return ba;
    }

    public static boolean endsWith(byte[] ba, byte[] what) {
        // The length check comes first, so contains is never asked to start at a negative index.
        return ba.length >= what.length
                && contains(ba, ba.length - what.length, what);
    }

    public static boolean startsWith(byte[] ba, byte[] what) {
        return contains(ba, 0, what);
    }
    
    public static boolean equals(byte[] left, byte[] right) {
        // This compares by content. Two arrays of equal length match only if every byte is the
        // same.
        return left.length == right.length && startsWith(left, right);
    }
    
    public static boolean contains(byte[] ba, int fromIndex, byte[] what) {
        // A null array gives false, but a null pattern throws. An empty pattern matches at any
        // fromIndex up to ba.length.
        if (ba == null || ba.length < fromIndex + what.length) return false;
        // The scan runs from the last byte back. When used from endsWith, a trailer that differs
        // shows up on the first compare.
        for (int i = what.length - 1; i >= 0; i--) {
            if (ba[fromIndex + i] != what[i]) return false;
        }
        return true;
    }

    /**
     * nextIdx will search for the next instance of the range of bytes in the
     * provided byte array - and return the start index
     *
     * @param ofThis
     *            byte array to search in
     * @param pos
     *            zero based byte position to start looking from
     * @param inThis
     *            range of bytes to look for
     * @return -1 if not found, or the index of instance of inThis
     */
    public static int nextIdx(byte[] ofThis, int pos, byte[] inThis) {
        final int len = ofThis.length;
        final int inThisLen = inThis.length;
        // The upper bound stops the inner loop from reading past the end. If the pattern is longer
        // than the data, the loop never runs and -1 is returned.
        for (int i = pos; i <= len - inThisLen; i++) {
            boolean match = true;
            for (int j = 0; j < inThisLen; j++) {
                if (ofThis[i + j] != inThis[j]) {
                    match = false;
                    break;
                }
            }
            if (match)
                return i;
        }

        return -1;
    }

    public static int nextIdx(byte[] ofThis, int pos, byte inThis) {
        int len = ofThis.length;
        for (int i = pos; i < len; i++) {
            if (ofThis[i] == inThis) return i;
        }
        return -1;
    }

    public static int nextLineStartIdx(byte[] ofThis, int pos) {
        return nextLineStartIdx(ofThis, pos, 1);
    }

    /**
     * The result is the index of the numFeeds-th '\n' itself, not the byte after it. For example,
     * "a\nb\n" from 0 with numFeeds 2 gives 3. A numFeeds of 0 or less never matches and gives -1.
     */
    public static int nextLineStartIdx(byte[] ofThis, int pos, int numFeeds) {
        final int len = ofThis.length;
        int feedsFound = 0;
        for (int i = pos; i < len; i++) {
            if (ofThis[i] == NL_AS_BYTE) {
                if (++feedsFound == numFeeds) {
                    return i;
                }
            }
        }

        return -1;
    }

    public static boolean startsWithMagicString(Object data, String magicString) {
        // The byte form encodes the magic string with the platform default charset, so it can
        // differ from the String form for non-ASCII magic strings.
        return (data instanceof byte[] && ByteArrayUtils.startsWith((byte[]) data, magicString.getBytes()))
                || (data instanceof String && ((String) data).startsWith(magicString));
    }

    /**
     *  Helper to determine if data is empty regardless of its type
     * @param data Data to check whether it's empty
     * @return boolean value.  True if empty and false otherwise
     */
    public static boolean dataIsEmpty(Object data){
        // A byte array is checked by its length; anything else is compared against the empty String,
        // which also covers the null case.
        return (data instanceof byte[] && ((byte[])data).length==0) || ("".equals(data));
    }
}
