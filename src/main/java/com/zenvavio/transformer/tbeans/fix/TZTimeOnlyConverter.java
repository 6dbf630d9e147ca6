/*
 * Converts times of day without a date to and from FIX strings through FixDateTimeUtil, parsing
 * with its TZ time reader, and reports HH:mm:ss as its date format.
 */
package com.zenvavio.transformer.tbeans.fix;

import com.zenvavio.transformer.dad.FormatSpecificationTraitKey;
import com.zenvavio.transformer.mom.BotConstructionException;
import com.zenvavio.transformer.mom.bots.TimeWithoutDate;
import com.zenvavio.transformer.tbeans.converters.AbstractTimeConverter;
import com.zenvavio.transformer.tbeans.converters.FixDateTimeUtil;

public class TZTimeOnlyConverter extends AbstractTimeConverter {

	// Time java object to string conversions for the FIX protocol.

	@Override
	public String stringFromObject(Object o) {
		// The object must be a TimeWithoutDate; other types fail the cast.
		return FixDateTimeUtil.toTimeString((TimeWithoutDate) o);
	}

	@Override
	public Object objectFromString(String value) throws BotConstructionException {
		return FixDateTimeUtil.fromTZTime(value);
	}

	@Override
	public <T extends Object> T getFormatSpecificationTrait(FormatSpecificationTraitKey<T> key) {
		// Only DATE_FORMAT is answered; every other key gives null.
		if (key == FormatSpecificationTraitKey.DATE_FORMAT) {
			return (T) "HH:mm:ss";
		} else {
			return null;
		}
	}
}
