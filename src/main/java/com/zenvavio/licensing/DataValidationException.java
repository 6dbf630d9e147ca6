package com.zenvavio.licensing;

/**
 * A checked exception that is thrown when data is invalid, e.g. missing, corrupted or wrongly signed.
 */
public class DataValidationException extends Exception {

    public DataValidationException(String message) {
        super(message);
    }

    public DataValidationException(Throwable cause) {
        super(cause);
    }

    /**
     * Decodes a masked string, XOR-ing its characters alternately with two masks from the end backwards.
     */
    public static String L(Object str) {
        int mask1 = 0x2a;
        int mask2 = 0x54;
        String srct = (String) str;
        int len = srct.length();
        char[] dest = new char[len];
        for (int i = len - 1; i >= 0; i--) {
            dest[i] = (char) (srct.charAt(i) ^ mask2);
            i--;
            if (i < 0) {
                break;
            }
            dest[i] = (char) (srct.charAt(i) ^ mask1);
        }
        return new String(dest);
    }

}
