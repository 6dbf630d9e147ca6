/*
 * NMTOKEN converter: a value is rejected if any character fails XmlNameUtils.isNameChar, and the
 * error cites the pattern "\c+".
 */
package com.zenvavio.transformer.w3c.xmlschema.converters;

import com.zenvavio.transformer.mom.ConverterConstraintException;
import com.zenvavio.w3c.xmlschema.XmlNameUtils;

public class NMTOKENConverter extends PatternStringConverter
{
	protected void validatePattern(String value) throws ConverterConstraintException
	{
		char[] chars = value.toCharArray();
		for (char c : chars)
		{
			// invalidate throws, so the first bad character ends the scan; empty values never get
			// here because the base validate skips them.
			if (!XmlNameUtils.isNameChar(c))
				invalidate(value);
		}
	}

	protected String patternAsRegex()
	{
		return "\\c+";
	}
}
