package com.zenvavio.util;

public class Base64Encoder {

    private static final String LINE_SEPARATOR = System.getProperty("line.separator");



    public static final int RFC2045_LINE_LENGTH = 76;



    /**
     * Zero makes encode emit a single line with no separators.
     */
    public static final int SCHEMA_LINE_LENGTH = 0;



    // The set of base64 characters

    private static final String CONVERT =

            "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";



    private static final String CHARSET_ERROR =

            "Illegal character in Base64 input: ";



    private static final String CONSTRUCT_ERROR =

            "String must contain characters in multiples of 4";



    // How much tolerance do we allow invalid characters?

    public enum CharacterTolerance {

        /**

         * Reject all non-base64 characters except spaces.

         */

        NONE,



        /**

         * Alternative setting - allow tabs, spaces, CRs, LFs (ignoring them) and

         * throw DecodingExceptions for others.

         */

        WHITESPACE_ONLY,



        /**

         * Alternative setting - ignore all bad characters.

         */

        ANY

    }



    /**

     * @param value String of base64 text to decode.

     * @return byte array of decoded data.

     * @throws DecodingException if the input is not valid base64.

     */

    public static byte[] decode(String value) throws DecodingException {

        return decode(value, CharacterTolerance.NONE);

    }



    /**

     * @param value               String of base64 text to decode.

     * @param characterTolerance  The level of tolerance to non-base64 characters.

     * @return byte array of decoded data.

     * @throws DecodingException if the input is not valid base64.

     */

    public static byte[] decode(String value, CharacterTolerance characterTolerance) throws DecodingException {



        // Break the String up into bytes

        char[] inChar = value.toCharArray();

        // Four characters give three bytes, so this bounds the output; whitespace and padding only
        // shrink it.
        byte[] b = new byte[(value.length() * 3) / 4]; // should be enough



        // Six-bit value of the current character, -1 if it is skipped

        int seen = 0;


        // cycle counts the base64 characters seen in sets of four,

        // state accumulates their bits.  bOut saves the number of output bytes



        int cycle = 0;

        int state = 0;



        int bOut = 0;

        int padding = 0; // Counter for padding characters



        // Convert the text characters to bytes

        for (char c : inChar) {

            int which = CONVERT.indexOf(c);



            if (which != -1) { // We have a recognized base64 character

                // Any real character after an '=' is rejected, so padding may appear only at the
                // end.
                if (padding > 0) {

                    throw new DecodingException("Fill characters seen within data");

                }

                seen = which;

            } else {

                switch (c) {

                    case '=':

                        // '=' counts as a zero six-bit value so the group still completes, and its
                        // byte is dropped after the loop.
                        seen = 0;

                        ++padding;



                        if (padding > 2) {

                            throw new DecodingException("Maximum of 2 fill characters allowed");

                        }

                        break;



                    case ' ':

                        // Spaces are skipped at every tolerance level, including NONE.
                        seen = -1; // spaces are always skipped

                        break;

                    default:

                        switch (characterTolerance) {

                            case ANY:

                                seen = -1;

                                break;

                            case WHITESPACE_ONLY:

                                // Non-whitespace falls through to the NONE case and throws.
                                if (Character.isWhitespace(c)) {

                                    // Skip acceptable, other whitespace characters

                                    seen = -1;

                                    break;

                                }

                                // NOBREAK

                            case NONE:

                            default:

                                throw new DecodingException(CHARSET_ERROR + c);

                        }

                }

            }

            // Skipped characters do not count toward the group of four.
            if (seen >= 0) {

                // With each characters (except out-of-band ones), we can

                // maintain the state up to full octets



                state <<= 6;

                state |= (seen & 63);



                // Example: "TWFu" gives 24 bits split into three bytes, high byte first.
                if (++cycle == 4) { // 4 six-bit characters = 3 octets!

                    b[bOut + 2] = (byte) (state & 255);

                    state >>>= 8;



                    b[bOut + 1] = (byte) (state & 255);

                    state >>>= 8;



                    b[bOut] = (byte) (state & 255);



                    bOut += 3;

                    state = 0;

                    cycle = 0;

                }

            }

        }

        // Leftover characters mean the skipped-aside length was not a multiple of four.
        if (cycle != 0) {

            throw new DecodingException(CONSTRUCT_ERROR);

        }



        // Example: "TQ==" fills three bytes, then the two pads trim that to one.
        bOut -= padding; // Remove the padding



        // Create a byte array to return

        if (bOut == b.length) {

            return b;

        } else {

            byte[] b2 = new byte[bOut];

            System.arraycopy(b, 0, b2, 0, bOut);

            return b2;

        }

    }





    /**
     * Defaults to 76-character lines joined by the platform line separator.
     */
    public static String encode(byte[] bytes) {

        return encode(bytes, RFC2045_LINE_LENGTH);

    }



    public static String encode(byte[] bytes, int breakAt) {

        int inLen = bytes.length;



        // Use mod 3 so that we know exactly how much memory to use in the output String Buffer

        int outLen = ((inLen + 2) / 3) * 4;



        // Allow for the line separators as well

        if (breakAt > 0) {

            // Separators go between lines, so one fewer than the line count; 80 characters at 76
            // give one break.
            int lineBreaks = (((outLen + breakAt) - 1) / breakAt) - 1;

            if (lineBreaks > 0) {

                outLen += (lineBreaks * LINE_SEPARATOR.length());

            }

        }



        // Presized from the computed length so the buffer need not grow.
        StringBuffer result = new StringBuffer(outLen);



        // Need this to give the group of four characters

        int value = 0;



        // Keep track of how many bytes read in this cycle

        int index = 0;



        // Keep track of actual line length

        int lineOffset = 0;



        // To store the converted string

        char[] code = new char[4];



        // Process each group of three bytes

        for (byte b : bytes) {



            // Shift the value left and read in the new byte

            value <<= 8;

            value |= (b & 255);

            ++index;



            // Encode every three bytes

            if (index == 3) {

                doEncode(value, code);



                // Check that the length doesn't go over

                lineOffset = bufAppend(code, result, lineOffset, breakAt);



                value = 0;

                index = 0;

            }

        }



        switch (index) {

            case 1: // one byte left to write

                // Shifts the lone byte to the top of a 24-bit group; only two characters carry
                // data.
                value <<= 16;

                doEncode(value, code);

                code[3] = '=';

                code[2] = '=';



                bufAppend(code, result, lineOffset, breakAt);

                break;



            case 2: // two bytes left to write

                // Two bytes fill 16 of 24 bits; three characters carry data.
                value <<= 8;



                doEncode(value, code);

                code[3] = '=';



                bufAppend(code, result, lineOffset, breakAt);

                break;

        }



        return result.toString();

    }



    /**
     * Writes the low 24 bits of value as four characters, most significant six bits first.
     */
    private static void doEncode(int value, char[] code) {

        // Encode the last character

        code[3] = CONVERT.charAt(value & 63); // Take the last 6 bits



        // Encode the other three characters

        for (int x = 2; x >= 0; --x) {

            value >>>= 6;

            code[x] = CONVERT.charAt(value & 63); // Take the last 6 bits

        }

    }



    /**
     * Breaks before a group once the line is full, so no separator is ever added after the last
     * group; returns the new line offset.
     */
    private static int bufAppend(char[] code, StringBuffer buf, int offset, int breakAt) {

        // Check that we haven't exceeded the line length & set offset value

        if ((breakAt > 0) && (offset >= breakAt)) {

            buf.append(LINE_SEPARATOR);

            offset = 0;

        }



        buf.append(code);

        return offset + 4;

    }



    public static class DecodingException extends Exception {

        public DecodingException(String msg) {

            super(msg);

        }

    }



}
