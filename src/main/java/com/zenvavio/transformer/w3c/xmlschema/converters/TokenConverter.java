package com.zenvavio.transformer.w3c.xmlschema.converters;

import com.zenvavio.transformer.mom.ConverterConstraintException;

/**
 * Accepts single spaces only between non-space runs. For example, "a b" passes, while " a", "a
 * b", "a " and "a\tb" fail.
 */
public class TokenConverter extends PatternStringConverter
{

	/**
	 * Does the actual checking of the supplied String. Any errors are
	 * reported by calling the <code>invalidate</code> method.
	 */
	@Override
	protected void validatePattern(String toValidate) throws ConverterConstraintException
	{
		int n = toValidate.length();
		boolean endsWithSpace = false;
		for(int i=0; i<n; i++)
		{
			char c = toValidate.charAt(i);
			switch(c)
			{
				case	0x9: //TAB-HT
				case	0xA: //LF
				case	0xD: //CR
					//never valid
					invalidate(toValidate);
					// Only the switch is left here, so checking goes on to later characters after
					// invalidate returns.
					break;
				default:
					// Other whitespace, such as a space, counts as a separator and must sit
					// between two non-space characters.
					if(Character.isWhitespace(c))
					{
						if(i==0)
						{
							//always start with a non-space
							invalidate(toValidate);
						}
						else if(endsWithSpace)
						{
							//may not have doublebarreled spaces
							invalidate(toValidate);
						}
						else
						{
							endsWithSpace = true;
						}
					}
					else
					{
						endsWithSpace = false;
					}
			}
		}
		// A trailing space is caught only here, since the loop accepts one space before the end.
		if (endsWithSpace)
		{
			invalidate(toValidate);
		}
	}

	@Override
	protected String patternAsRegex()
	{
		return "([^ \\t\\r\\n]+ )*[^ \\t\\r\\n]+";
	}

}
