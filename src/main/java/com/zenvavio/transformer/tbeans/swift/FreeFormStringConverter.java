package com.zenvavio.transformer.tbeans.swift;

import com.zenvavio.transformer.tbeans.converters.GenericStringConverter;
import com.zenvavio.util.StringUtils;

/**
 * String converter for free-form text that keeps CrLf line breaks in the
 * message and plain line feeds in XML.
 */
public class FreeFormStringConverter extends GenericStringConverter 
{

    /**
     *  FreeFormStringConverter rejoins multi-line values with "\r\n".  
     */
	 @Override
	 public Object objectFromXmlString(String val)  
	 {        
        // Lines are rejoined with CrLf only when there is more than one line. A single-line value
        // is returned unchanged.
        String lines[] = StringUtils.stringToLines(val);
        if (lines.length > 1)        
		    return StringUtils.join(lines, "\r\n");   // Keep dos-ish control line breaks
        else
           return val;
     }


    /**
     * FreeFormStringConverter removes any '\r' in the value.
     */
	@Override
	public String xmlStringFromObject(Object o)	
	{
		// Removing every '\r' turns message CrLf into LF for XML, which objectFromXmlString
		// reverses.
		return StringUtils.remove(o.toString(), '\r');
	}

}
