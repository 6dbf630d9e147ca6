/*
 * String converter that differs from StringConverter only in reporting the BOT name "Code".
 */
package com.zenvavio.transformer.w3c.xmlschema.converters;

public class CodeConverter extends StringConverter
{
	public String getBOTName()
	{
		return "Code";
	}

}
