/*
 * Moves a date without time back by a count of days, months or years; the unit comes from the
 * DurationUnits option captured in setProperties, which must run before mapObject, and the count
 * is the second input.
 */
package com.zenvavio.transformer.tbeans.mappers;

import com.zenvavio.transformer.configfiles.ConfigObject;
import com.zenvavio.transformer.dad.ActionRuntime;
import com.zenvavio.transformer.dad.FunctionCall;
import com.zenvavio.transformer.dad.TBeanConfiguration;
import com.zenvavio.transformer.mom.bots.DateWithoutTime;
import com.zenvavio.transformer.tbeans.ObjectMapperFunction;
import com.zenvavio.transformer.tbeans.converters.DateTimeUtil;
import com.zenvavio.transformer.tbeans.propertytypes.OptionPropertyValue;

import java.math.BigInteger;
import java.util.Calendar;
import java.util.Map;

public class SubtractFromDate extends ObjectMapperFunction {

	public SubtractFromDate() {
		super();
	}

	private String _units;

	public void setProperties(ConfigObject owner, Map properties, TBeanConfiguration configuration) {
		OptionPropertyValue units = (OptionPropertyValue) configuration.getPropertyValue("DurationUnits");
		_units = units.toString();
	}

	public Object mapObject(FunctionCall owner, Map properties, ActionRuntime runtime, Object input) {
		Object[] inputArray = (Object[]) input;
		DateWithoutTime inDate = (DateWithoutTime) inputArray[0];
		// A missing date or count yields null instead of a date.
		if (inDate == null || inputArray[1] == null)
			return null;
		BigInteger number = (BigInteger) inputArray[1];

		Calendar gmt = DateTimeUtil.makeDateOnlyCalendar(inDate.getTimeOnTimeLine());
		gmt.setLenient(true);

		// The count is negated and passed to Calendar.add, which carries into larger fields, so 5
		// days before 3 March lands in February; any other unit leaves the date unchanged.
		if (_units.equals("Days"))
			gmt.add(Calendar.DAY_OF_MONTH, -1 * number.intValue());
		else if (_units.equals("Months"))
			gmt.add(Calendar.MONTH, -1 * number.intValue());
		else if (_units.equals("Years"))
			gmt.add(Calendar.YEAR, -1 * number.intValue());

		// The result keeps the input's time zone string.
		return new DateWithoutTime(gmt, inDate.getTimeZoneString());
	}

}
