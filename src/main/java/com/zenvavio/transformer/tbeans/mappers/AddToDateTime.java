/*
 * Adds an amount of a configured unit to a DateTime, from milliseconds up to years. setProperties
 * fixes the unit once from the DurationUnits option. mapObject then reads a two-element array of
 * DateTime and BigInteger, applies Calendar.add with the matching field, and builds a new DateTime
 * from the resulting instant. The unit constants here are also used by AddToDate and AddToTime.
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

/**
 * Adds a number of duration units to a DateTime.
 */
public class AddToDateTime extends ObjectMapperFunction {
	/**
	 * Holds one of the constant spellings below; the mapping compares with equals, so case
	 * matters.
	 */
	private String _units;

	public void setProperties(ConfigObject owner, Map properties, TBeanConfiguration configuration) {
		OptionPropertyValue units = (OptionPropertyValue) configuration
				.getPropertyValue("DurationUnits");
		_units = units.toString();
	}

	/**
	 * These strings must equal the DurationUnits option values exactly, because the three add
	 * mappers compare them with equals.
	 */
	public static final String MILLI_SECONDS = "MilliSeconds";
	public static final String SECONDS = "Seconds";
	public static final String MINUTES = "Minutes";
	public static final String HOURS = "Hours";
	public static final String DAYS = "Days";
	public static final String MONTHS = "Months";
	public static final String YEARS = "Years";

	public Object mapObject(FunctionCall owner, Map properties, ActionRuntime runtime, Object input) {
		Object[] inputArray = (Object[]) input;
		DateTime dt = (DateTime) inputArray[0];
		BigInteger number = (BigInteger) inputArray[1];
		// Either input being null makes the result null.
		if (dt == null || number == null)
			return null;
		Calendar gmt = DateTimeUtil.makeDateOnlyCalendar(dt.getTimeOnTimeLine());
		// Lenient mode lets overflowing fields carry. For example, adding 90 minutes at 10:45
		// gives 12:15 on the same day.
		gmt.setLenient(true);
		// The first matching unit wins. An unrecognised unit skips every branch and returns the
		// original instant.
		if (_units.equals(MILLI_SECONDS)) {
			// intValue keeps only the low 32 bits, so a BigInteger beyond the int range wraps
			// before it is added.
			gmt.add(Calendar.MILLISECOND, number.intValue());
		} else if (_units.equals(SECONDS)) {
			gmt.add(Calendar.SECOND, number.intValue());
		} else if (_units.equals(MINUTES)) {
			gmt.add(Calendar.MINUTE, number.intValue());
		} else if (_units.equals(HOURS)) {
			gmt.add(Calendar.HOUR_OF_DAY, number.intValue());
		} else if (_units.equals(DAYS)) {
			gmt.add(Calendar.DAY_OF_MONTH, number.intValue());
		} else if (_units.equals(MONTHS)) {
			gmt.add(Calendar.MONTH, number.intValue());
		} else if (_units.equals(YEARS)) {
			gmt.add(Calendar.YEAR, number.intValue());
		}
		// Only the millisecond instant is passed on, so the result is built from the timeline
		// position alone.
		return new DateTime(gmt.getTimeInMillis());
	}
}
