/*
 * Three whitespace modes; getEnumValue matches names case-insensitively and throws
 * IllegalArgumentException on unknown names.
 */
package com.zenvavio.w3c.xmlschema;

public enum WhitespaceNormalization {
    PRESERVE,
    COLLAPSE,
    REPLACE;

    public static WhitespaceNormalization getEnumValue(String str) {
    	return valueOf(str.toUpperCase());
    }
}
