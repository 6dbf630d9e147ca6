/*
 * Adds a whole number of days, months or years to a date without time. The unit is read once from
 * the DurationUnits option, and each call reads a two-element input array of date and amount. The
 * result keeps the input's time zone string.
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

public class AddToDate extends ObjectMapperFunction {
  private String _units;

  public void setProperties(ConfigObject owner, Map properties, TBeanConfiguration configuration) {
    OptionPropertyValue units = (OptionPropertyValue) configuration
        .getPropertyValue("DurationUnits");
    // The unit strings are shared with AddToDateTime's constants, so the option values must match
    // those spellings exactly.
    _units = units.toString();
  }

  public Object mapObject(FunctionCall owner, Map properties, ActionRuntime runtime, Object input) {
    Object[] inputArray = (Object[]) input;
    DateWithoutTime inDate = (DateWithoutTime) inputArray[0];
    BigInteger number = (BigInteger) inputArray[1];
    // A missing date or amount yields null instead of an error.
    if (inDate == null || number == null) return null;
    Calendar gmt = DateTimeUtil.makeDateOnlyCalendar(inDate.getTimeOnTimeLine());
    // Lenient mode lets field arithmetic roll over month and year boundaries.
    gmt.setLenient(true);
    // For example, 40 days from the 1st of January lands on the 10th of February. A negative
    // amount moves backwards.
    if (_units.equals(AddToDateTime.DAYS)) {
      gmt.add(Calendar.DAY_OF_MONTH, number.intValue());
    } else if (_units.equals(AddToDateTime.MONTHS)) {
      // Calendar.add clamps the day to the target month's length, so adding 1 month to the 31st of
      // January gives the 28th or 29th of February.
      gmt.add(Calendar.MONTH, number.intValue());
    }else if (_units.equals(AddToDateTime.YEARS)) {
    	// A unit matching none of the three branches, such as Hours, leaves the date unchanged.
    	gmt.add(Calendar.YEAR, number.intValue());
    }
    // intValue keeps only the low 32 bits, so amounts beyond the int range wrap before they are
    // added.
    return new DateWithoutTime(gmt, inDate.getTimeZoneString());

  }
}
