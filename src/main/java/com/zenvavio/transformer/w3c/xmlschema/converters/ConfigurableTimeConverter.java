/*
 * Swaps the usual roles: the XML form of a time is written and parsed with the inherited plain,
 * configurable format, so XML text follows the same configured pattern.
 */
package com.zenvavio.transformer.w3c.xmlschema.converters;

import com.zenvavio.transformer.mom.BotConstructionException;
import com.zenvavio.transformer.tbeans.converters.GenericTimeConverter;

public class ConfigurableTimeConverter extends GenericTimeConverter
{
	public String xmlStringFromObject(Object timeObject)
	{
		return super.stringFromObject(timeObject);
	}

	public Object objectFromXmlString(String xmlsrc) throws BotConstructionException
	{
		return super.objectFromString(xmlsrc);
	}
}
