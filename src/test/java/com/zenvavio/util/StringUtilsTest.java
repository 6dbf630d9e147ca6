package com.zenvavio.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

/**
 * The string rules that the parsers and mapping functions rest on.
 */
class StringUtilsTest {

    @Test
    void splitOnACharKeepsEmptyTokens() {
        assertArrayEquals(new String[] { "", "a", "", "b", "" }, StringUtils.split(",a,,b,", ','));
        // An empty string has no tokens (an empty package list means every package is in scope).
        assertArrayEquals(new String[0], StringUtils.split("", ' '));
    }

    @Test
    void splitOnAStringKeepsEmptyTokensAndMatchesTheWholeSeparator() {
        assertArrayEquals(new String[] { "a", "", "b:c", "" }, StringUtils.split("a::::b:c::", "::"));
    }

    @Test
    void interpEscapesTurnsEscapesIntoCharacters() {
        assertEquals("a\tb\nc\r\\", StringUtils.interpEscapes("a\\tb\\nc\\r\\\\"));
        // The separator the SQL parser sets, and a unicode escape: each gives one character.
        assertEquals("\u0001", StringUtils.interpEscapes("\\x01"));
        assertEquals("\u00e9", StringUtils.interpEscapes("\\u00E9"));
        // A missing property stays missing.
        assertNull(StringUtils.interpEscapes(null));
    }

    @Test
    void interpEscapesKeepsWhatIsNoEscape() {
        assertEquals("\\q \\xZ1 \\", StringUtils.interpEscapes("\\q \\xZ1 \\"));
    }

    @Test
    void splitTokensSplitsOnEachSeparatorCharacterAndKeepsEmptiesOnlyWhenAsked() {
        assertArrayEquals(new String[] { "a", "b", "c" }, StringUtils.splitTokens(",a;;b,c,", ",;", false));
        assertArrayEquals(new String[] { "", "a", "", "b", "c", "" }, StringUtils.splitTokens(",a;;b,c,", ",;", true));
        // A null separator is passed on as "": the text is then one token.
        assertArrayEquals(new String[] { "a,b" }, StringUtils.splitTokens("a,b", "", false));
    }

    @Test
    void lenientSubstringStaysInsideTheString() {
        assertEquals("cd", StringUtils.lenientSubstring("abcd", 2));
        assertEquals("", StringUtils.lenientSubstring("abcd", 9));
        assertEquals("bcd", StringUtils.lenientSubstring("abcd", 1, 9));
        assertEquals("ab", StringUtils.lenientSubstring("abcd", -1, 2));
        assertEquals("", StringUtils.lenientSubstring("abcd", 6, 9));
    }
}
