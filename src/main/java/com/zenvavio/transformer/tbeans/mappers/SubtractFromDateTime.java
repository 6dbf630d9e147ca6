/*
 * Moves a date-time back by a count of milliseconds, seconds, minutes, hours, days, months or
 * years. The unit is the DurationUnits option read once in setProperties; mapObject takes the
 * date-time and the count as its two inputs and returns a new DateTime built from the shifted
 * calendar.
 */
package com.zenvavio.transformer.tbeans.mappers;

import com.zenvavio.transformer.configfiles.ConfigObject;
import com.zenvavio.transformer.dad.ActionRuntime;
import com.zenvavio.transformer.dad.FunctionCall;
import com.zenvavio.transformer.dad.TBeanConfiguration;
import com.zenvavio.transformer.mom.bots.DateTime;
import com.zenvavio.transformer.tbeans.ObjectMapperFunction;
import com.zenvavio.transformer.tbeans.converters.DateTimeUtil;
import com.zenvavio.transformer.tbeans.propertytypes.OptionPropertyValue;

import java.math.BigInteger;
import java.util.Calendar;
import java.util.Map;

public class SubtractFromDateTime extends ObjectMapperFunction {

	public SubtractFromDateTime() {
		super();
	}

	/**
	 * Unit name set by setProperties; mapObject compares it against fixed option strings.
	 */
	private String _units;

	public void setProperties(ConfigObject owner, Map properties, TBeanConfiguration configuration) {
		OptionPropertyValue units = (OptionPropertyValue) configuration.getPropertyValue("DurationUnits");
		_units = units.toString();
	}

	public Object mapObject(FunctionCall owner, Map properties, ActionRuntime runtime, Object input) {
		Object[] inputArray = (Object[]) input;
		DateTime dt = (DateTime) inputArray[0];
		BigInteger number = (BigInteger) inputArray[1];

		if (dt == null || number == null)
			return null;

		// A null date-time or count gives null; the calendar is built from its position on the
		// timeline.
		Calendar gmt = DateTimeUtil.makeDateOnlyCalendar(dt.getTimeOnTimeLine());
		gmt.setLenient(true);

		// Each branch negates the count for Calendar.add, so Hours with 3 moves the calendar back
		// three hours, carrying into the previous day when needed; an unrecognised unit returns
		// the time unchanged.
		if (_units.equals("MilliSeconds"))
			gmt.add(Calendar.MILLISECOND, -1 * number.intValue());
		else if (_units.equals("Seconds"))
			gmt.add(Calendar.SECOND, -1 * number.intValue());
		else if (_units.equals("Minutes"))
			gmt.add(Calendar.MINUTE, -1 * number.intValue());
		else if (_units.equals("Hours"))
			gmt.add(Calendar.HOUR_OF_DAY, -1 * number.intValue());
		else if (_units.equals("Days"))
			gmt.add(Calendar.DAY_OF_MONTH, -1 * number.intValue());
		else if (_units.equals("Months"))
			gmt.add(Calendar.MONTH, -1 * number.intValue());
		else if (_units.equals("Years"))
			gmt.add(Calendar.YEAR, -1 * number.intValue());

		// Only the millisecond instant is passed on, so the result carries no separate time zone.
		return new DateTime(gmt.getTimeInMillis());
	}
}
