/*
 * Substring helpers whose indices count Unicode code points and that clamp out-of-range indices
 * instead of throwing.
 */
package com.zenvavio.transformer.tbeans.unicodefrl;

public class UnicodeStringUtils {

    public static String lenientSubstring(String source, int beginIndex)
    {
        if (beginIndex < 0)
        {
            return source;
        }
        int len = source.codePointCount(0, source.length());
        if (beginIndex >= len) {
            return "";
        }
        // offsetByCodePoints turns the code-point index into a char index, so with a surrogate
        // pair first, begin 1 maps to char offset 2.
        int charOffset = source.offsetByCodePoints(0, beginIndex);
        return source.substring(charOffset);
    }

    public static String lenientSubstring(String source, int beginIndex, int endIndex)
    {
        int len = source.codePointCount(0, source.length());
        if (beginIndex >= len || beginIndex >= endIndex) {
            return "";
        }
        // A negative begin is clamped to zero only after the empty checks, so begin -3 with end 2
        // on a longer string yields its first two code points.
        if (beginIndex < 0) {
            beginIndex = 0;
        }
        if (endIndex >= len) {
            return lenientSubstring(source, beginIndex);
        }
        int beginningCharOffset = source.offsetByCodePoints(0, beginIndex);
        int endCharOffset = source.offsetByCodePoints(0, endIndex);
        return source.substring(beginningCharOffset, endCharOffset);
    }
}
