/*
 * Provides the "Time" business object type by giving the inherited date-like logic a
 * GenericTimeConverter helper, the "Format" property name and GenericTimeConverter's forbidden
 * letters.
 */
package com.zenvavio.transformer.tbeans.cobol.converters;

import com.zenvavio.transformer.tbeans.Converter;
import com.zenvavio.transformer.tbeans.converters.GenericTimeConverter;

import java.util.regex.Pattern;

public class TimeConverter
	extends AbstractDateLikeConverter
{
	/** {@inheritDoc} */
	public String getBOTName()
	{
		return "Time";
	}

	/** {@inheritDoc} */
	protected Converter createHelper()
	{
		return new GenericTimeConverter();
	}

	/** {@inheritDoc} */
	protected String getFormatPropertyName()
	{
		return "Format";
	}
	
	/** {@inheritDoc} */
	protected Pattern getForbiddenLetters()
	{
		return GenericTimeConverter.FORBIDDEN_LETTERS;
	}
}
