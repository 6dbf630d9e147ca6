/*
 * Name converter: validation relies on XmlNameUtils.isName, and failures cite the schema pattern
 * "\i\c*", a name-start character followed by name characters.
 */
package com.zenvavio.transformer.w3c.xmlschema.converters;

import com.zenvavio.transformer.mom.ConverterConstraintException;
import com.zenvavio.w3c.xmlschema.XmlNameUtils;

public class NameConverter extends PatternStringConverter
{
	protected void validatePattern(String value) throws ConverterConstraintException
	{
		if (!XmlNameUtils.isName(value))
			invalidate(value);
	}

	protected String patternAsRegex()
	{
		return "\\i\\c*";
	}
}
