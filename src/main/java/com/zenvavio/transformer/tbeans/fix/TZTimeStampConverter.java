/*
 * Converts FIX date-time strings to and from DateTime objects through FixDateTimeUtil, parsing
 * with its TZ date-time reader, and reports yyyyMMdd-HH:mm:ss as its date format.
 */
package com.zenvavio.transformer.tbeans.fix;

import com.zenvavio.transformer.dad.FormatSpecificationTraitKey;
import com.zenvavio.transformer.mom.BotConstructionException;
import com.zenvavio.transformer.mom.bots.DateTime;
import com.zenvavio.transformer.tbeans.converters.AbstractDateTimeConverter;
import com.zenvavio.transformer.tbeans.converters.FixDateTimeUtil;

public class TZTimeStampConverter extends AbstractDateTimeConverter {

	// Date Time java object to string conversions for the FIX protocol.

	@Override
	public String stringFromObject(Object o) {
		// The object must be a DateTime; other types fail the cast.
		return FixDateTimeUtil.toDateTimeString((DateTime)o);
	}

	@Override
	public Object objectFromString(String value) throws BotConstructionException {
		return FixDateTimeUtil.fromTZDateTime(value);
	}

	@Override
	public <T extends Object> T getFormatSpecificationTrait(FormatSpecificationTraitKey<T> key) {
		// Only DATE_FORMAT is answered; every other key gives null.
		if (key == FormatSpecificationTraitKey.DATE_FORMAT) {
			return (T) "yyyyMMdd-HH:mm:ss";
		} else {
			return null;
		}
	}
}
