/*
 * Swaps the usual roles: the XML form of a date is written and parsed with the inherited plain,
 * configurable format, so XML text follows the same configured pattern as plain text.
 */
package com.zenvavio.transformer.w3c.xmlschema.converters;

import com.zenvavio.transformer.mom.BotConstructionException;
import com.zenvavio.transformer.tbeans.converters.GenericDateConverter;

public class ConfigurableDateConverter extends GenericDateConverter
{
	public String xmlStringFromObject(Object dateObject)
	{
		return super.stringFromObject(dateObject);
	}

	public Object objectFromXmlString(String xmlsrc) throws BotConstructionException
	{
		return super.objectFromString(xmlsrc);
	}
}
