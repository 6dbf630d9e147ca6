/*
 * Moves a time without date back by a count of milliseconds, seconds, minutes or hours, with the
 * unit taken from the DurationUnits option in setProperties and the count from the second input.
 */
package com.zenvavio.transformer.tbeans.mappers;

import com.zenvavio.transformer.configfiles.ConfigObject;
import com.zenvavio.transformer.dad.ActionRuntime;
import com.zenvavio.transformer.dad.FunctionCall;
import com.zenvavio.transformer.dad.TBeanConfiguration;
import com.zenvavio.transformer.mom.bots.TimeWithoutDate;
import com.zenvavio.transformer.tbeans.ObjectMapperFunction;
import com.zenvavio.transformer.tbeans.converters.DateTimeUtil;
import com.zenvavio.transformer.tbeans.propertytypes.OptionPropertyValue;

import java.math.BigInteger;
import java.util.Calendar;
import java.util.Map;

public class SubtractFromTime extends ObjectMapperFunction {

	public SubtractFromTime() {
		super();
	}

	/**
	 * Set by setProperties; mapObject needs it set before it runs.
	 */
	private String _units;

	public void setProperties(ConfigObject owner, Map properties, TBeanConfiguration configuration) {
		OptionPropertyValue units = (OptionPropertyValue) configuration.getPropertyValue("DurationUnits");
		_units = units.toString();
	}

	public Object mapObject(FunctionCall owner, Map properties, ActionRuntime runtime, Object input) {
		Object[] inputArray = (Object[]) input;
		TimeWithoutDate twd = (TimeWithoutDate) inputArray[0];
		BigInteger number = (BigInteger) inputArray[1];

		// Either input missing gives null.
		if (twd == null || number == null) {
			return null;
		}
		Calendar gmt = DateTimeUtil.makeDateOnlyCalendar(twd.getTimeOnTimeLine());
		gmt.setLenient(true);

		// Only these four units are handled; any other option leaves the time as it was. E.g.
		// Minutes with 90 moves the calendar back one hour and thirty minutes.
		if (_units.equals("MilliSeconds"))
			gmt.add(Calendar.MILLISECOND, -1 * number.intValue());
		else if (_units.equals("Seconds"))
			gmt.add(Calendar.SECOND, -1 * number.intValue());
		else if (_units.equals("Minutes"))
			gmt.add(Calendar.MINUTE, -1 * number.intValue());
		else if (_units.equals("Hours"))
			gmt.add(Calendar.HOUR_OF_DAY, -1 * number.intValue());

		// Should never get any days, since TimeWithoutDate objects don't support days
		return new TimeWithoutDate(gmt.getTimeInMillis());
	}

}
