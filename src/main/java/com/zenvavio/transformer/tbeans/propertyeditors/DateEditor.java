/*
 * Turns date strings into DateWithoutTime values through XmlDateTimeUtil.fromDateString and
 * accepts only DateWithoutTime instances as valid.
 */
package com.zenvavio.transformer.tbeans.propertyeditors;

import com.zenvavio.transformer.mom.bots.DateWithoutTime;
import com.zenvavio.transformer.tbeans.converters.XmlDateTimeUtil;

public class DateEditor extends AbstractSimplePropertyEditor
{

    public Object makeFromString(String s) throws Exception
    {
        // Parse failures are not caught here and reach the caller.
        return XmlDateTimeUtil.fromDateString(s);
    }

    public boolean isInstance(Object obj)
    {
        return obj instanceof DateWithoutTime;

    }

    public String getErrorMessage(Object value)
    {
        if (value instanceof DateWithoutTime) return null;
        return "Object is not a valid Date";
    }
}
