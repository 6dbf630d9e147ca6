/*
 * Swaps the usual roles: the XML form of a date-time is written and parsed with the inherited
 * plain, configurable format, so XML text follows the configured pattern too.
 */
package com.zenvavio.transformer.w3c.xmlschema.converters;

import com.zenvavio.transformer.mom.BotConstructionException;
import com.zenvavio.transformer.tbeans.converters.GenericDateTimeConverter;

public class ConfigurableDateTimeConverter extends GenericDateTimeConverter
{
	public String xmlStringFromObject(Object dateTimeObject)
	{
		return super.stringFromObject(dateTimeObject);
	}

	public Object objectFromXmlString(String xmlsrc) throws BotConstructionException
	{
		return super.objectFromString(xmlsrc);
	}
}
