package com.zenvavio.transformer.tbeans.swift;

import com.zenvavio.transformer.mom.ParseException;

/**
* Exception raised when Swift content does not match its format.
*
* @see SwiftFormat2006
* @see SwiftFormat2007
*/
public class SwiftParseException extends ParseException implements HasFormatException
{
	private FormatMatchStatus _id;
	
	public SwiftParseException( FormatMatchStatus id )
	{
		// The message comes from the status, and no cause is attached.
		super( id.getDefaultMessage(),null );
		_id  = id;
	}

	@Override
	public FormatMatchStatus getFormatException()
		{ return _id; }
}
