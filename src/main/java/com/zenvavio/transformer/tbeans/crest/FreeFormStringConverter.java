/*
 * Normalises multi-line text between XML and message form. Reading from XML rejoins the lines with
 * \r\n, and writing XML strips every carriage return.
 */
package com.zenvavio.transformer.tbeans.crest;

import com.zenvavio.transformer.tbeans.converters.GenericStringConverter;
import com.zenvavio.util.StringUtils;

public class FreeFormStringConverter extends GenericStringConverter
{

    @Override
    public Object objectFromXmlString(String value)
    {
        String[] lines = StringUtils.stringToLines(value);
        // A value that yields a single line is returned exactly as given.
        if (lines.length > 1) /* this will have removed \r\n */
        {
            return StringUtils.join(lines, "\r\n");
        }
        else
        {
            return value;
        }
    }

    @Override
    public String xmlStringFromObject(Object o)
    {
        return StringUtils.remove(o.toString(), '\r');
    }

}
