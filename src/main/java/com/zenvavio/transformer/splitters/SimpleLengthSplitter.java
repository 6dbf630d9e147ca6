/*
 * Cuts a String or byte[] value into consecutive pieces of at most Length units and returns them
 * as a list. doWork reads the content and the Length, then passes the work to splitString or
 * splitBytes. A missing, zero or negative Length yields the content unsplit as a single item.
 */
package com.zenvavio.transformer.splitters;

import com.zenvavio.transformer.configfiles.ConfigObject;
import com.zenvavio.transformer.dad.ActionRuntime;
import com.zenvavio.transformer.dad.NodeSpec;
import com.zenvavio.transformer.dad.TBeanConfiguration;
import com.zenvavio.transformer.mom.ActionException;
import com.zenvavio.transformer.mom.ConfigurationRelatedActionException;
import com.zenvavio.transformer.mom.MomNodeException;
import com.zenvavio.transformer.mom.SkipAction;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

/** Splits a binary or string node into sequential pieces based on a given maximum length.
 * From an implementation point of view, always try to carve off length characters but
 * always keep one character in case it is the last. Continue until the whole input has
 * been consumed.
 */
public class SimpleLengthSplitter extends SplittingMapper
{
    private static final String NAME_LENGTH = "Length";

    @Override
    public void validateConfiguration(ConfigObject owner, TBeanConfiguration configuration)
    {
        super.validateConfiguration(owner, configuration);

        NodeSpec nsLength = (NodeSpec) configuration.getPropertyValue(NAME_LENGTH);
        if (nsLength != null && nsLength.getLiteral() != null)
        {
            String length = nsLength.getLiteral().toString();
            // Only a literal Length is checked here; a value supplied at run time is not, and
            // doWork treats zero or below as no split.
            if (Integer.parseInt(length) < 0)
            {
                configuration.setPropertyUnusable(NAME_LENGTH, "must be non-negative");
            }
        }
    }

    @Override
    protected Object[] makeInputArray(int inputCount)
    {
        return new Object[inputCount];
    }

    @Override
    protected List<?> doWork(Object input, Object destination, ActionRuntime runtime)
            throws MomNodeException, SkipAction, ActionException
    {
        Object[] inArray = (Object[]) input;

        Object content = inArray[0]; // can be a CNS or single object
        BigInteger strLength = (BigInteger) inArray[1];// single object
        // -1 stands for no Length supplied and leads to the unsplit path below.
        int splitLength = -1;

        if (strLength != null)
        {
            splitLength = strLength.intValue();
        }

        if ((content == null) || (content == "** absent node **"))
        {
            return null;
        }
        else
        {
            // Length 0 or absent returns [content] unchanged, whatever its type.
            if (splitLength <= 0)
            {
                ArrayList<Object> al = new ArrayList<Object>();
                al.add(content);
                return al;
            }
            else if (content instanceof String)
            {
                return splitString((String) content, splitLength);
            }
            else if (content instanceof byte[])
            {
                return splitBytes((byte[]) content, splitLength);
            }
            else
            {
                throw new ConfigurationRelatedActionException(
                        "Unexpected Content type: " + content.getClass());
            }
        }
    }

    List<String> splitString(String content, Integer splitLength)
    {
        List<String> l = new ArrayList<String>();
        // The remainder shrinks by splitLength on each pass and the last piece is whatever is
        // left: "abcdefg" with 3 gives "abc", "def", "g", while "abcdef" gives just "abc", "def";
        // an empty string gives one empty piece.
        String subStr = content;
        // LOOP splitting the string until what will be left is <= splitLength
        for (;;)
        {
            // LOOP ends
            if (subStr.length() <= splitLength)
            {
                l.add(subStr);
                break;
            }
            // Add section from substring
            l.add(subStr.substring(0, splitLength));
            subStr = subStr.substring(splitLength);
        }
        return l;
    }

    List<byte[]> splitBytes(byte[] content, Integer splitLength)
    {
        List<byte[]> msgs = new ArrayList<byte[]>();
        int totalLength = content.length;
        int i = 0;

        // The loop runs while more than splitLength bytes remain, so the final copy always takes
        // the rest: 7 bytes with length 3 give ranges 0-3, 3-6 and 6-7, and an empty array gives
        // one empty array.
        while ((totalLength - i) > splitLength)
        {
            msgs.add(copyOfRange(content, i, i + splitLength));
            i += splitLength;
        }
        msgs.add(copyOfRange(content, i, content.length));
        return msgs;
    }

    byte[] copyOfRange(byte[] original, int from, int to)
    {
        // A "to" below "from" raises IllegalArgumentException; a range running past the end yields
        // a copy padded with zero bytes, though the callers here always stay within the array.
        int newLength = to - from;
        if (newLength < 0)
        {
            throw new IllegalArgumentException(from + " > " + to);
        }
        byte[] copy = new byte[newLength];
        System.arraycopy(original, from, copy, 0, Math.min(original.length - from, newLength));
        return copy;
    }
}
