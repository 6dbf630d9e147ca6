/*
 * Converts between JSON date strings and date-only values through JsonDateTimeUtil; formatting
 * returns null for any object that is not a date-only value.
 */
package com.ellaria.translator.tbeans.json.converters;

import com.zenvavio.transformer.mom.BotConstructionException;
import com.zenvavio.transformer.mom.bots.DateWithoutTime;
import com.zenvavio.transformer.tbeans.converters.AbstractDateConverter;

public class JsonDateConverter extends AbstractDateConverter
{

	@Override
	public Object objectFromString(
			String value)
			throws BotConstructionException
	{
	    // Malformed input, including text left after the day, ends in a BotConstructionException.
	    return JsonDateTimeUtil.fromDateString(
	            value);
	}

	@Override
	public String stringFromObject(
			Object o)
	{
	    if (o instanceof DateWithoutTime) {
	        return JsonDateTimeUtil.toDateString(
	                (DateWithoutTime)o);
	      }
	      else {
	        return null;
	      }
	}
}
