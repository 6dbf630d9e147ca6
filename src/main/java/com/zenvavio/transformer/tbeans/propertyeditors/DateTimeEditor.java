/*
 * Edits DateTime property values and also accepts the literal string "- NONE -" as a value of its
 * own.
 */
package com.zenvavio.transformer.tbeans.propertyeditors;

import com.zenvavio.transformer.mom.bots.DateTime;
import com.zenvavio.transformer.tbeans.converters.XmlDateTimeUtil;

public class DateTimeEditor extends AbstractSimplePropertyEditor
{

    public Object makeFromString(String s) throws Exception
    {
        // The "- NONE -" string is returned unchanged, and text that cannot be parsed yields null
        // instead of an exception.
        if ("- NONE -".equals(s)) return s;
        try
        {
            return XmlDateTimeUtil.fromDateTimeString(s);
        }
        catch (Exception e)
        {
            return null;
        }
    }

    public boolean isInstance(Object obj)
    {
        if ("- NONE -".equals(obj)) return true;
        return obj instanceof DateTime;

    }

    public String getErrorMessage(Object value)
    {
        if (value instanceof DateTime) return null;
        if (value instanceof String && "- NONE -".equals(value)) return null;
        try
        {
            // A non-String value fails the cast inside the try block, so it also gets the error
            // message.
            XmlDateTimeUtil.fromDateTimeString((String)value);
            return null;

        }
        catch (Exception e)
        {
            return "Object is not a valid DateTime: " + e.getMessage();
        }
    }
}
