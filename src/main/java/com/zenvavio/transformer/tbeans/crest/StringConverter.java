/*
 * Applies the format's upper-case shift to CREST strings in both directions, for message text and
 * for XML text. It uses toUpper instead of calling String.toUpperCase on the whole value. For XML
 * input the shift is applied before the inherited conversion, and for XML output after it.
 */
package com.zenvavio.transformer.tbeans.crest;

import com.zenvavio.transformer.mom.BotConstructionException;

public class StringConverter extends com.zenvavio.transformer.tbeans.swift.StringConverter {

    @Override
    public Object objectFromString(String value) throws BotConstructionException
    {
        if (_format.shiftsToUpperCase())
            return toUpper(value);
        else return value;
    }

    @Override
    public Object objectFromXmlString(String value) throws BotConstructionException
    {
        if (_format.shiftsToUpperCase())
             value = toUpper(value);
        return super.objectFromXmlString(value);
    }


    @Override
    public String stringFromObject (Object o)
    {
        String value = o.toString();
        if (_format.shiftsToUpperCase())
            return toUpper(value);
        else
            return value;
    }

    @Override
    public String xmlStringFromObject(Object o)
    {
        String value = super.xmlStringFromObject(o);
        if (_format.shiftsToUpperCase())
            value = toUpper(value);
        return value;
    }

    /**
     * Upper-cases one UTF-16 char at a time using the default locale's rules. Excluding sharp s
     * keeps the length unchanged, because String.toUpperCase turns it into the two characters
     * 'SS'.
     */
    public String toUpper(String s)
    {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < s.length(); i++)
        {
            int cp = s.codePointAt(i);
            String sub = s.substring(i, i + 1);
            if (cp != 0x0192 && cp != 0x00B5 && cp != 0x00DF ) /* f with hook, micro sign and sharp s are kept as they are */
            {
                sb.append(sub.toUpperCase());
            }
            else
            {
                sb.append(sub);
            }
        }
        return sb.toString();
    }

}
