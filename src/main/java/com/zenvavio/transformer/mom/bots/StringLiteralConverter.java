/*
 * Maps text to and from the String BOT by identity in both plain and XML form. Objects are turned
 * back into text with toString, and XML whitespace is declared as preserved.
 */
package com.zenvavio.transformer.mom.bots;

import com.zenvavio.transformer.mom.SimpleNode;
import com.zenvavio.transformer.tbeans.Converter;
import com.zenvavio.w3c.xmlschema.WhitespaceNormalization;

/*
 * String Converter that passes values through unchanged.
 *
 * It does not perform any validation of values.
 */
public class StringLiteralConverter extends Converter
{
	public String getBOTName()
	{
		return "String";
	}

	public Object objectFromString(String stringValue)
	{
		return stringValue;
	}

	public Object objectFromXmlString(String stringValue)
	{
		return stringValue;
	}

	public void validate(SimpleNode node)
	{
		// nothing to do
	}

	public String stringFromObject(Object objectValue)
	{
		// objectValue must not be null, since toString is called on it directly.
		return objectValue.toString();
	}

	public String xmlStringFromObject(Object objectValue)
	{
		return objectValue.toString();
	}

	public byte[] bytesFromObject(Object o)
	{
		// No byte form is offered; callers get null.
		return null;
	}

	public WhitespaceNormalization getXmlWhitespaceNormalization()
	{
		// PRESERVE keeps XML whitespace exactly, matching the identity parsing in
		// objectFromXmlString.
		return WhitespaceNormalization.PRESERVE;
	}

}
