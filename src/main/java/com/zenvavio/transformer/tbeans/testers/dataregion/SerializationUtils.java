package com.zenvavio.transformer.tbeans.testers.dataregion;

import com.zenvavio.transformer.tbeans.testers.TraceTester;

import java.io.ByteArrayOutputStream;

public class SerializationUtils
{
    private SerializationUtils()
    {
        throw new UnsupportedOperationException("non-instantiable");
    }


    /**
     * Ensure End Of Lines are always <CR><LF>
     * @param data input plain text
     * @return plain text with each line having <CR> and <LF>
     */
    public static String normalizeEndOfLines(String data)
    {
        if (data == null || data.length() == 0)
        {
            return data;
        }
        StringBuilder sb = new StringBuilder();
        boolean seenCR = false;
        // A lone LF gets a CR inserted, so "a\nb" becomes "a\r\nb"; an existing CRLF is left as
        // is, and a lone CR is never given an LF.
        for (int i = 0; i < data.length(); i++)
        {
            char c = data.charAt(i);
            if (c == '\n' && !seenCR)
            {
                sb.append('\r');
            }
            sb.append(c);
            // Only the immediately preceding char counts, so "\r\r\n" keeps its single CR before
            // the LF.
            seenCR = (c == '\r');
        }
        return sb.toString();
    }


    /**
     * Ensure End Of Lines are always <CR><LF>
     * @param data input bytes
     * @return bytes with each line having <CR> and <LF>
     */
    public static byte[] normalizeEndOfLines(byte[] data)
    {
        // Null and empty arrays are returned as the same reference, not copied.
        if (data == null || data.length == 0)
        {
            return data;
        }
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        boolean seenCR = false;
        for (byte b : data)
        {
            // Compares bytes with '\n', so this only suits single-byte or ASCII-compatible
            // encodings where LF is the byte 10.
            if (b == '\n' && !seenCR)
            {
                stream.write('\r');
            }
            stream.write(b);
            seenCR = (b == '\r');
        }
        return stream.toByteArray();
    }

    /**
     * Dispatches on runtime type; null passes through, and any other type is rejected.
     */
    public static Object normalizeEndOfLines(Object data)
    {
        if (data instanceof String)
        {
            return normalizeEndOfLines((String)data);
        }
        if (data instanceof byte[])
        {
            return normalizeEndOfLines((byte[])data);
        }
        if (data == null)
        {
            return null;
        }
        throw new IllegalArgumentException("Must be String or byte[] not " + data.getClass().getName());
    }

    /**
     * Create an effective report from a series of strings (e.g. to display all Exceptions caught)
     * @param reportLines some line
     * @return some string with each element as a line
     */
    public static String combineReport(String... reportLines)
    {
        StringBuilder sb = new StringBuilder();
        for (String line : reportLines)
        {
            if (line != null)
            {
                sb.append(line);
                sb.append(TraceTester.getTestDataLineSeparator());
            }
        }

        // Normalised after joining so that separators and line breaks inside each line both end up
        // as CRLF.
        return SerializationUtils.normalizeEndOfLines(sb.toString());
    }

    public static String adjustAfterFormat(String data, SerializationProperties props)
    {
        // Only NORMALIZED properties trigger conversion; null properties leave the data untouched.
        return (props != null && props._eolType == SerializationProperties.EndOfLineType.NORMALIZED)
                ? normalizeEndOfLines(data) : data;
    }

    public static byte[] adjustAfterFormat(byte[] data, SerializationProperties props)
    {
        return (props != null && props._eolType == SerializationProperties.EndOfLineType.NORMALIZED)
                ? normalizeEndOfLines(data) : data;
    }
}
