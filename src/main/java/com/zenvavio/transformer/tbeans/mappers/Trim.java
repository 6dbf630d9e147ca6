/*
 * Trims a string at both ends, either of whitespace or of repeated copies of a given text.
 * mapString unpacks a two-element input holding the string and the optional text to trim, then
 * passes them to doWork, which subclasses override to trim one side only. The static trimLeft and
 * trimRight helpers do the matching and are shared with those subclasses.
 */
package com.zenvavio.transformer.tbeans.mappers;

import com.zenvavio.transformer.dad.ActionRuntime;
import com.zenvavio.transformer.dad.FunctionCall;
import com.zenvavio.transformer.mom.ActionException;
import com.zenvavio.transformer.mom.MomNodeException;
import com.zenvavio.transformer.mom.SkipAction;
import com.zenvavio.transformer.tbeans.StringMapperFunction;

import java.util.Map;

public class Trim extends StringMapperFunction
{
    //-------------------------------------------------------------------------

    @Override
    public String mapString(FunctionCall owner,
                            Map properties,
                            ActionRuntime runtime,
                            Object input)
            throws MomNodeException,
                    ActionException,
                    SkipAction
    {
        //The input holds the string to trim and the optional text to trim off:

        Object [] inputs = (Object[]) input;

        // A null string yields null, and a null toTrim selects whitespace trimming.
        String inputStr = (String) inputs[0];
        String toTrim = (String) inputs[1];

        if (inputStr == null)
        {
            return null;
        }

        return doWork(inputStr, toTrim);
    }

    protected String doWork(String input, String toTrim)
    {
        if (toTrim == null)
        {
            // String.trim removes leading and trailing chars at or below space, the same rule the
            // whitespace helpers below use.
            return input.trim();
        }

        String rtn = trimLeft(input, toTrim);
        rtn = trimRight(rtn, toTrim);

        return rtn;
    }

    //-------------------------------------------------------------------------

    static public String trimLeft(String input, String toTrim)
    {
        if (toTrim == null)
        {
            return trimLeftWhiteSpace(input);
        }

        if (toTrim.isEmpty())
        {
            return input;
        }

        // Whole copies of toTrim are removed repeatedly from the front, so trimming "ab" from
        // "ababx" removes two copies and returns "x"; a partial copy stays.
        int count = 0;

        for ( ; count + toTrim.length() <= input.length(); )
        {
            if (input.subSequence(count, count + toTrim.length()).equals(toTrim))
            {
                count += toTrim.length();
            }
            else
            {
                break;
            }
        }

        return input.substring(count);
    }

    static public String trimRight(String input, String toTrim)
    {
        if (toTrim == null)
        {
            return trimRightWhiteSpace(input);
        }

        if (toTrim.isEmpty())
        {
            return input;
        }

        // count starts at the last possible copy and steps back one copy length per match. For
        // "xabab" with "ab", it matches at 3 and 1, stops at -1, and keeps substring(0, 1) = "x".
        // Input shorter than toTrim is returned whole.
        int count = input.length() - toTrim.length();

        for ( ; count >= 0; )
        {
            if (input.subSequence(count, count + toTrim.length()).equals(toTrim))
            {
                count -= toTrim.length();
            }
            else
            {
                break;
            }
        }

        return input.substring(0, count + toTrim.length());
    }

    public static String trimLeftWhiteSpace(String in)
    {
        int len = in.length();
        int start = 0;
        char[] chars = in.toCharArray();

        // Any char at or below space, including control chars, counts as whitespace.
        while (start < len && chars[start] <= ' ')
        {
            start++;
        }


        if (start > 0 || len < in.length())
        {
            return in.substring(start, len);
        }
        else
        {
            return in;
        }
    }


    public static String trimRightWhiteSpace(String in)
    {
        int len = in.length();
        int start = 0;

        char[] chars = in.toCharArray();

        // len moves back over trailing chars at or below space, so an all-whitespace string ends
        // at len 0 and yields the empty string.
        while (start < len && chars[len - 1] <= ' ')
        {
            len--;
        }

        if (start > 0 || len < in.length())
        {
            return in.substring(start, len);
        }
        else
        {
            return in;
        }
    }
}
