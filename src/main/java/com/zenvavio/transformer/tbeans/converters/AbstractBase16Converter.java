/*
 * Converts between byte arrays and hexadecimal text, and supplies that text form to the binary
 * converters that extend it. encodeBase16 writes two uppercase digits per byte, high nibble first.
 * decodeBase16 reads the digits back in pairs, accepts either case, and raises
 * BotConstructionException on a non-hex character or an odd length. The plain and XML string forms
 * both go through this pair of methods, so text written by one is read by the other.
 */
package com.zenvavio.transformer.tbeans.converters;

import com.zenvavio.transformer.mom.BotConstructionException;

public abstract class AbstractBase16Converter extends AbstractBinaryConverter {

    /**
     * Encodes a byte array into a base16 String.
     * @param bytes The byte array to encode
     * @return The base16 encoded String
     */
    public static String encodeBase16(byte[] bytes) {
        // An empty array gives an empty string.
        int len = bytes.length;
        char[] chars = new char[2 * len];

        for (int i = 0, j = 0; i < len; ++i) {
            // The shift sign-extends negative bytes, so the mask keeps only the high four bits:
            // byte 0xAB (-85) gives index 10, 'A', and the next line gives 'B', for "AB".
            chars[j++] = HEX_DIGITS[(bytes[i] >> 4) & NIBBLE];
            chars[j++] = HEX_DIGITS[bytes[i] & NIBBLE];
        }

        String rv = new String(chars);
        return rv;
    }

    /**
     * Decodes a String holding base16 data.
     * @param s The String with base16 encoded char data
     * @return The decoded byte array
     * @throws BotConstructionException if decoding is unsuccessful
     */
    public static byte[] decodeBase16(String s) throws BotConstructionException {        
        int len = s.length();
        // Sized for whole pairs; an odd length is rejected before the last byte would be written,
        // and an empty string yields an empty array.
        byte[] rv = new byte[len / 2];
        // i advances two characters per pass (once in the pair check below, once by the loop)
        // while j advances one byte.
        for (int i = 0, j = 0; i < len; ++i) {
            byte next1, next2;

            char c = s.charAt(i);
            if ((c >= ZERO_DIGIT) && (c <= NINE_DIGIT)) {
                next1 = (byte) (c - ZERO_DIGIT);
            } else if ((c >= LOWER_A) && (c <= LOWER_F)) {
                // LOWER_A_SUBTRACT is 'a' minus 10, so 'c' maps to 12; the uppercase branch works
                // the same way with 'A'.
                next1 = (byte) (c - LOWER_A_SUBTRACT);
            } else if ((c >= UPPER_A) && (c <= UPPER_F)) {
                next1 = (byte) (c - UPPER_A_SUBTRACT);
            } else {
                throw new BotConstructionException("Character '" + c + "' is not a hex digit");
            }

            // Every hex digit must be followed by the second digit of its pair
            if (++i >= s.length()) {
                throw new BotConstructionException("String must be an even number of characters representing hex digits");
            }

            c = s.charAt(i);
            if ((c >= ZERO_DIGIT) && (c <= NINE_DIGIT)) {
                next2 = (byte) (c - ZERO_DIGIT);
            } else if ((c >= LOWER_A) && (c <= LOWER_F)) {
                next2 = (byte) (c - LOWER_A_SUBTRACT);
            } else if ((c >= UPPER_A) && (c <= UPPER_F)) {
                next2 = (byte) (c - UPPER_A_SUBTRACT);
            } else {
                throw new BotConstructionException("Character '" + c + "' is not a hex digit");
            }

            // next2 is always 0 to 15 here; for "ff", 15 << 4 plus 15 is 255, which the cast
            // stores as -1.
            rv[j++] = (byte) ((next1 << 4) + ((int) next2 & 0x00FF));
        }
        return rv;
    }

    // ---------------------------------------------------------------
    // Converter
    // ---------------------------------------------------------------    

    public Object objectFromString(String value) throws BotConstructionException {
        return decodeBase16(value);

    }
    public Object objectFromXmlString(String value) throws BotConstructionException {
        return decodeBase16(value);
    }
    public String stringFromObject(Object o) {
        // Plain text uses the same hex form as XML.
        return xmlStringFromObject(o);
    }
    public String xmlStringFromObject(Object o) {
        // A value that is not a byte array fails here with ClassCastException.
        byte[] b = (byte[]) o;
        return encodeBase16(b);
    }
    
    // ---------------------------------------------------------------
    // Class data
    // ---------------------------------------------------------------    

    private static final char ZERO_DIGIT = '0';
    private static final char NINE_DIGIT = '9';
    private static final char LOWER_A = 'a';
    private static final char LOWER_A_SUBTRACT = (LOWER_A - 10);
    private static final char LOWER_F = 'f';
    private static final char UPPER_A = 'A';
    private static final char UPPER_A_SUBTRACT = (UPPER_A - 10);
    private static final char UPPER_F = 'F';
                                                                                                                 
    private static final int NIBBLE = 0x0F;
    /**
     * Digits above nine are uppercase only, so encoding never produces lowercase even though
     * decoding accepts it.
     */
    private static final char[] HEX_DIGITS = {
            ZERO_DIGIT, '1', '2', '3', '4', '5', '6', '7', '8', NINE_DIGIT, UPPER_A, 'B', 'C', 'D',
            'E', UPPER_F
    };

}
