package com.zenvavio.util;

import com.zenvavio.validation.StringValidation;

import java.util.ArrayList;
import java.util.List;

/**
 * Static helper methods for Strings: splitting, joining, trimming, escape interpretation and
 * simple tests for blank or specified values.
 */
public class StringUtils {

    /**
     * The case that {@link #processCamelizedString} gives to each word it produces.
     */
    public enum StringCase {
        /** Each word starts with an upper case letter; the rest of the word is kept as it is. */
        TITLE
    }

    /**
     * Private Constructor (to prevent instantiation of the class, as it is just an utility class)
     */
    private StringUtils() {
        // Throwing here also stops instantiation through reflection, which the private modifier
        // alone allows.
        throw new UnsupportedOperationException("non-instantiable");
    }

    /**
     * Returns the number of times the character occurs in the string.
     */
    public static int count(String s, char c) {
        return org.apache.commons.lang3.StringUtils.countMatches(s, c);
    }

    /**
     * Returns the number of times the character occurs from start (inclusive) to end (exclusive).
     * An end past the string counts to the end of the string.
     */
    public static int count(String s, char c, int start, int end) {
        // Only end is clamped. A start at or past the limit gives 0, and a negative start throws
        // from charAt.
        int limit = Math.min(end, s.length());
        int n = 0;
        for (int i = start; i < limit; i++) {
            if (s.charAt(i) == c) n++;
        }
        return n;
    }

    /**
     * Interprets the escape sequences in a configured string: <code>\t</code>, <code>\n</code>,
     * <code>\r</code>, <code>\\</code>, <code>\xHH</code> (two hex digits) and a backslash, 'u'
     * and four hex digits, so "\\x01" gives the single character 0x01. Any other
     * backslash, and one not followed by enough hex digits, is kept as written.
     *
     * @return the interpreted string, or null if s is null
     */
    public static String interpEscapes(String s) {
        // Without a backslash the same instance is returned, and a null s stays null.
        if (s == null || s.indexOf('\\') < 0) return s;
        int len = s.length();
        StringBuilder sb = new StringBuilder(len);
        for (int i = 0; i < len; i++) {
            char c = s.charAt(i);
            // A backslash as the last character has nothing to escape and is kept as written.
            if (c != '\\' || i + 1 == len) {
                sb.append(c);
                continue;
            }
            char next = s.charAt(i + 1);
            int code;
            switch (next) {
                case 't':  sb.append('\t'); i++; break;
                case 'n':  sb.append('\n'); i++; break;
                case 'r':  sb.append('\r'); i++; break;
                // Consuming both backslashes keeps a following 't' or 'n' from being read as an
                // escape, so "\\\\t" gives a backslash and then 't'.
                case '\\': sb.append('\\'); i++; break;
                case 'x':
                case 'u':
                    int digits = (next == 'x') ? 2 : 4;
                    code = parseHex(s, i + 2, digits);
                    // Only the backslash is appended here. i is not advanced, so the 'x' or 'u'
                    // and what follows are copied as plain characters on the next passes.
                    if (code < 0) {
                        sb.append(c);
                    } else {
                        sb.append((char) code);
                        // Skips the letter and its digits; the loop's own i++ skips the backslash.
                        // For "\x41" at i=0, i becomes 3 and then 4.
                        i += 1 + digits;
                    }
                    break;
                default:
                    // The character after an unknown escape is handled on the next pass, so "\q"
                    // stays "\q".
                    sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Reads exactly count hex digits from start; -1 if there are not that many.
     */
    private static int parseHex(String s, int start, int count) {
        // Checking the length first keeps charAt inside the string. Four digits give at most
        // 0xFFFF, which always fits in a char.
        if (start + count > s.length()) return -1;
        int value = 0;
        for (int i = start; i < start + count; i++) {
            // Upper and lower case hex letters both count; any non-hex character makes the whole
            // escape invalid.
            int d = Character.digit(s.charAt(i), 16);
            if (d < 0) return -1;
            value = value * 16 + d;
        }
        return value;
    }

    /**
     * True if the string has at least one character and all of its characters are digits.
     */
    public static boolean isAllDigits(String s) {
        // Null and "" give false.
        return org.apache.commons.lang3.StringUtils.isNumeric(s);
    }

    /**
     * True if the string is null, empty or only whitespace.
     */
    public static boolean isBlank(String s) {
        return org.apache.commons.lang3.StringUtils.isBlank(s);
    }

    public static boolean isNotBlank(String s) {
        return org.apache.commons.lang3.StringUtils.isNotBlank(s);
    }

    /**
     * True if the string is not null and all of its characters (none, for "") are whitespace.
     */
    public static boolean isWhitespace(String s) {
        return org.apache.commons.lang3.StringUtils.isWhitespace(s);
    }

    /**
     * True if the string has at least one character that is not whitespace.
     */
    public static boolean isNotWhitespace(String s) {
        // The null test is needed because isWhitespace(null) is false, so !isWhitespace alone
        // would report null as having content.
        return s != null && !isWhitespace(s);
    }

    /**
     * True if the value is not blank and is not the "- Please Specify -" placeholder; see
     * {@link StringValidation#isSpecified(String)}.
     */
    public static boolean isValueSpecified(String value) {
        return StringValidation.isSpecified(value);
    }

    public static boolean isValueNotSpecified(String value) {
        return !isValueSpecified(value);
    }

    /**
     * Joins the elements' string values with the separator; ("a","b") with "," gives "a,b". A null
     * element adds nothing between its separators.
     */
    public static String join(Object[] items, String separator) {
        return org.apache.commons.lang3.StringUtils.join(items, separator);
    }

    public static String join(String[] items, String separator) {
        return org.apache.commons.lang3.StringUtils.join(items, separator);
    }

    public static String join(List<String> items, String separator) {
        return org.apache.commons.lang3.StringUtils.join(items, separator);
    }

    /**
     * Substring that never throws: start and end are moved inside the string, so a start past the
     * end gives "" and an end past the end stops at the end.
     */
    public static String lenientSubstring(String s, int start) {
        // A null s throws NullPointerException here.
        return lenientSubstring(s, start, s.length());
    }

    /**
     * Substring from start (inclusive) to end (exclusive) that never throws; see
     * {@link #lenientSubstring(String, int)}. An end before start gives "".
     */
    public static String lenientSubstring(String s, int start, int end) {
        int len = s.length();
        // For "abc", a start of 5 becomes 3 and gives "", and a start of -2 becomes 0.
        int from = Math.max(0, Math.min(start, len));
        // An end below from is raised to from, so the substring is empty rather than an exception.
        int to = Math.max(from, Math.min(end, len));
        return s.substring(from, to);
    }

    /**
     * Joins the lines with "\n" between them.
     */
    public static String linesToString(List<String> lines) {
        return join(lines, "\n");
    }

    /**
     * Splits a string into lines as a BufferedReader reads them: "\r\n", "\n" and "\r" each end a
     * line, and a final line ending adds no empty line.
     */
    public static String[] stringToLines(String s) {
        // A trailing "\n" adds no empty last line, and "" gives an empty array.
        return s.lines().toArray(String[]::new);
    }

    /**
     * Removes every occurrence of the character.
     */
    public static String remove(String s, char c) {
        return org.apache.commons.lang3.StringUtils.remove(s, c);
    }

    /**
     * Replaces every occurrence of what (taken literally) with with.
     */
    public static String replace(String s, String what, String with) {
        return org.apache.commons.lang3.StringUtils.replace(s, what, with);
    }

    /**
     * Returns s repeated count times; a count of zero or less gives "".
     */
    public static String replicate(String s, int count) {
        return org.apache.commons.lang3.StringUtils.repeat(s, count);
    }

    /**
     * Splits on each occurrence of the separator, keeping empty tokens: "a,,b," gives "a", "",
     * "b", "". An empty string gives no tokens.
     */
    public static String[] split(String s, char separator) {
        // A null s gives null rather than an empty array.
        return org.apache.commons.lang3.StringUtils.splitPreserveAllTokens(s, separator);
    }

    /**
     * Splits on each occurrence of the separator string, keeping empty tokens: "a::b::" split on
     * "::" gives "a", "b", "". An empty string gives no tokens; an empty separator splits on
     * whitespace.
     */
    public static String[] split(String s, String separator) {
        return org.apache.commons.lang3.StringUtils.splitByWholeSeparatorPreserveAllTokens(s, separator);
    }

    /**
     * Splits into tokens where each character of separators is a delimiter, as StringTokenizer
     * does. With preserveEmptyTokens every delimiter ends a token, so "a,,b" on "," gives "a", "",
     * "b"; without it empty tokens are dropped, giving "a", "b". An empty string gives no tokens;
     * empty separators leave the string whole.
     */
    public static String[] splitTokens(String s, String separators, boolean preserveEmptyTokens) {
        // The two calls differ only in keeping empty tokens; for both, a null separators value
        // splits on whitespace.
        return preserveEmptyTokens
                ? org.apache.commons.lang3.StringUtils.splitPreserveAllTokens(s, separators)
                : org.apache.commons.lang3.StringUtils.split(s, separators);
    }

    /**
     * Removes leading whitespace.
     */
    public static String trimLeft(String s) {
        // A null set of strip characters means whitespace.
        return org.apache.commons.lang3.StringUtils.stripStart(s, null);
    }

    /**
     * Removes leading occurrences of the character, so "012" trimmed of '0' gives "12".
     */
    public static String trimLeft(String s, char c) {
        // Only c is stripped, not whitespace, so " 012" is unchanged.
        return org.apache.commons.lang3.StringUtils.stripStart(s, String.valueOf(c));
    }

    /**
     * Removes trailing whitespace.
     */
    public static String trimRight(String s) {
        return org.apache.commons.lang3.StringUtils.stripEnd(s, null);
    }

    /**
     * Splits a camel-case name into words and joins them with the separator in the given case:
     * "accountNumber" gives "Account Number", and "XMLFile" gives "XML File". Any of the
     * wordBreaks characters also ends a word and is dropped, so "from_data" with '_' gives
     * "From Data".
     */
    public static String processCamelizedString(String camelized, StringCase stringCase, char separator, char... wordBreaks) {
        List<String> words = new ArrayList<>();
        StringBuilder word = new StringBuilder();
        int len = camelized.length();
        for (int i = 0; i < len; i++) {
            char c = camelized.charAt(i);
            // A break character ends the current word and is dropped, so "from_data" gives "from"
            // and "data".
            if (isOneOf(c, wordBreaks)) {
                addWord(words, word);
                continue;
            }
            // A non-empty word means i is at least 1, so charAt(i - 1) stays in range. The
            // previous character is always part of the word, because a break empties it.
            if (Character.isUpperCase(c) && word.length() > 0) {
                // A capital starts a word after a non-capital, or ends a run of capitals when a
                // lower case letter follows it.
                boolean prevIsUpper = Character.isUpperCase(camelized.charAt(i - 1));
                // For "XMLFile", at 'L' the next character 'F' is not lower case, so there is no
                // split; at 'F' the next 'i' is, giving "XML" and "File".
                boolean nextIsLower = i + 1 < len && Character.isLowerCase(camelized.charAt(i + 1));
                if (!prevIsUpper || nextIsLower) addWord(words, word);
            }
            word.append(c);
        }
        // Flushes the last word, which has no break after it.
        addWord(words, word);

        StringBuilder sb = new StringBuilder();
        for (String w : words) {
            // The separator goes only between words, so leading, trailing or repeated breaks add
            // none and "" gives "".
            if (sb.length() > 0) sb.append(separator);
            sb.append(applyCase(w, stringCase));
        }
        return sb.toString();
    }

    private static boolean isOneOf(char c, char[] chars) {
        for (char x : chars) {
            if (x == c) return true;
        }
        return false;
    }

    /**
     * Empty words are skipped, so "a__b" with '_' gives two words, not three.
     */
    private static void addWord(List<String> words, StringBuilder word) {
        if (word.length() > 0) {
            words.add(word.toString());
            word.setLength(0);
        }
    }

    private static String applyCase(String word, StringCase stringCase) {
        switch (stringCase) {
            case TITLE:
            default:
                // The word is never empty, since addWord skips empty ones. Only the first
                // character changes, so "xml" gives "Xml".
                return Character.toUpperCase(word.charAt(0)) + word.substring(1);
        }
    }
}
