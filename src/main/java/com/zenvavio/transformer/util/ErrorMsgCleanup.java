/*
 * Shortens parse error messages that start with "Unexpected character" and contain a newline: when
 * both sides of the last newline match the patterns, the character code and source description are
 * cut out; any other message is returned unchanged.
 */
package com.zenvavio.transformer.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Utility to provide more concise parsing error messages
 */
public class ErrorMsgCleanup
{
    public static final Pattern ERROR_PATTERN_JSON1_PART1 = Pattern.compile("(^Unexpected character )\\(('.' )(?>\\(code [^:]+)(.+)"); //$NON-NLS-1$
    public static final Pattern ERROR_PATTERN_JSON1_PART2 = Pattern.compile("(^ at \\[)(?>Source: .+; )(line: \\d{1,5}, column: \\d{1,5}])$"); //$NON-NLS-1$

    public static String clean(String errorMsg)
    {
        if (errorMsg.startsWith("Unexpected character")) //$NON-NLS-1$
        {
            int index = errorMsg.lastIndexOf("\n"); //$NON-NLS-1$
            if (index >= 0)
            {
                String part1 = errorMsg.substring(0, index);
                String part2 = errorMsg.substring(index + 1);
                Matcher matcher1 = ERROR_PATTERN_JSON1_PART1.matcher(part1);
                Matcher matcher2 = ERROR_PATTERN_JSON1_PART2.matcher(part2);
                if (matcher1.matches() && matcher2.matches())
                {
                    // For example, "Unexpected character ('x' (code 120)): bad\n at [Source: s;
                    // line: 3, column: 7]" becomes "Unexpected character 'x' : bad at [line: 3,
                    // column: 7]".
                    return matcher1.group(1) + matcher1.group(2) + matcher1.group(3) + matcher2.group(1) + matcher2.group(2);
                }
            }
        }
        return errorMsg;
    }
}
