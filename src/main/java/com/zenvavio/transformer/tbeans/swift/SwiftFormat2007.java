package com.zenvavio.transformer.tbeans.swift;

/**
* Swift format pattern for SRU2007.
*
* @see SwiftFormat2007Editor for PropertyEditor for this class.
*/
public class SwiftFormat2007 extends SwiftFormat
{
	public SwiftFormat2007( String format )
	{
		// 8 is the z character set type bit.
		super( format, 8 );		// underscore allowed in the z character set
	}
}
