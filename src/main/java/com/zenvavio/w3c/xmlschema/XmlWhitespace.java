package com.zenvavio.w3c.xmlschema;

/**
 * Functions and constants for XML whitespace.
 *
 */
public class XmlWhitespace {

    /**
     * NONE means no pending whitespace. SINGLE means exactly one plain space is pending, which can
     * be kept as is. COLLAPSE means the pending run cannot be kept verbatim.
     */
    private enum SpaceSeen {
        NONE, SINGLE, COLLAPSE
    }
    
    /**
     * Returns a <code>String</code> whose value is the string passed
     * in, but with spaces preserved, new lines and tabs replaced with
     * spaces, and multiple spaces replaced with a single space.
     * Leading and trailing whitespace is removed.
     */
    public static String collapse(CharSequence toCollapse) {
        // The builder stays null while the input can be returned unchanged or as a prefix, so
        // input that needs no change costs no copy.
        StringBuilder builder = null;
        int len = toCollapse.length();
        SpaceSeen lastSpaceSeen = SpaceSeen.NONE;
        int lastNonWSCharIdx = -1;
        char ch;
        for (int idx = 0; idx < len; idx++) {
            ch = toCollapse.charAt(idx);
            switch (ch) {
            case ' ':
                if (lastSpaceSeen == SpaceSeen.NONE)
                    lastSpaceSeen = SpaceSeen.SINGLE;
                else if (lastSpaceSeen == SpaceSeen.SINGLE)
                    lastSpaceSeen = SpaceSeen.COLLAPSE;
                break;
                
            case '\t':
            case '\n':
            case '\r':
                // A single tab or newline still forces a copy, because it must become a space.
                lastSpaceSeen = SpaceSeen.COLLAPSE;
                break;
                
            default:
                if (lastSpaceSeen != SpaceSeen.NONE) {
                    if (builder != null) {
                        builder.append(' ');
                    } else {
                        // leading whitespace is dropped; a run other than a single space forces a copy
                        if (lastNonWSCharIdx == -1) {
                            // Leading whitespace just before the first non-whitespace character
                            // starts a copy that drops it. For example, "  ab" becomes "ab".
                            builder = new StringBuilder(len);
                        } else if (lastSpaceSeen == SpaceSeen.COLLAPSE) {
                            builder = new StringBuilder(len);
                            // The copy so far ends at the last non-whitespace character, which
                            // drops the run, and one space takes its place. For example, "a  b"
                            // becomes "a b".
                            builder.append(toCollapse, 0,
                                           lastNonWSCharIdx + 1);
                            builder.append(' ');
                        }
                    }
                    lastSpaceSeen = SpaceSeen.NONE;
                }
                if (builder != null) {
                    builder.append(ch);
                } else {
                    // Without a builder, a single space between words is kept in place, so this
                    // index marks how far the input can be reused as is.
                    lastNonWSCharIdx = idx;
                }
                break;
            }
        }
        if (builder != null)
            return builder.toString();
        
        // With no copy made, only trailing whitespace can differ, so the prefix is returned. An
        // all-whitespace input has an index of -1 and gives "".
        if (lastNonWSCharIdx != len - 1) {
            return toCollapse.subSequence(0, lastNonWSCharIdx + 1)
                .toString();
        }
        return toCollapse.toString();
    }
    
    /**
     * Replaces tabs, line feeds and carriage returns with spaces.
     *
     * @param toReplace
     *            the string to be replaced
     * @return the replaced string, or the input string if no replace needed
     */
    public static String replace(CharSequence toReplace) {
        StringBuilder builder = null;
        int len = toReplace.length();
        int lastNonReplacedCharIdx = -1;
        char ch;
        for (int idx = 0; idx < len; idx++) {
            ch = toReplace.charAt(idx);
            switch (ch) {
            case '\n':
            case '\r':
            case '\t':
                // The first character to replace starts the copy with the unchanged prefix.
                // Everything after it is appended one character at a time.
                if (builder == null) {
                    builder = new StringBuilder(len);
                    builder.append(toReplace, 0, lastNonReplacedCharIdx + 1);
                }
                builder.append(' ');
                break;
            case ' ':
            default:
                if (builder != null) {
                    builder.append(ch);
                } else {
                    lastNonReplacedCharIdx = idx;
                }
                break;
            }
        }
        // When nothing was replaced, the input is returned as a String of the same content, with
        // no extra buffer.
        if (builder == null)
            return toReplace.toString();
        return builder.toString();
    }
}
