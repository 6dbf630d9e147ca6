package com.zenvavio.transformer.tbeans.swift;

/**
* Swift format pattern for SRU2006
*
* This version does not allow z values to contain underscore characters.
*
* @see SwiftFormat2006Editor for PropertyEditor for this class.
*/
public class SwiftFormat2006 extends SwiftFormat
{
	public SwiftFormat2006( String format )
	{
		// Zero means the underscore is allowed in no character set.
		super( format, 0 );
	}
}
