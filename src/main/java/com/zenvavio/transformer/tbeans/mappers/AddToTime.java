/*
 * Adds milliseconds, seconds, minutes or hours to a time of day. It reads the unit from the
 * DurationUnits option and a two-element input array of time and amount, then applies Calendar.add
 * on the time's instant. A new TimeWithoutDate is built from the resulting milliseconds.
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

/**
 * Adds a number of duration units to a time of day.
 */
public class AddToTime extends ObjectMapperFunction {
  private String _units;

  public void setProperties(ConfigObject owner, Map properties, TBeanConfiguration configuration) {
    OptionPropertyValue units = (OptionPropertyValue) configuration
        .getPropertyValue("DurationUnits");
    // Must be one of AddToDateTime's unit constants; only the four sub-day units have an effect
    // here.
    _units = units.toString();
  }

  public Object mapObject(FunctionCall owner, Map properties, ActionRuntime runtime, Object input) {
    Object[] inputArray = (Object[]) input;
    TimeWithoutDate twd = (TimeWithoutDate) inputArray[0];
    BigInteger number = (BigInteger) inputArray[1];
    // A missing time or amount gives null.
    if (twd == null || number == null) return null;
    Calendar gmt = DateTimeUtil.makeDateOnlyCalendar(twd.getTimeOnTimeLine());
    // With lenient mode on, for example 23:30 plus 45 minutes carries into 00:15, and the
    // calendar's date advances by one day.
    gmt.setLenient(true);
    // Days, Months and Years match no branch, so the time is returned unchanged.
    if (_units.equals(AddToDateTime.MILLI_SECONDS)) {
      // intValue keeps only the low 32 bits, so amounts beyond the int range wrap before they are
      // added.
      gmt.add(Calendar.MILLISECOND, number.intValue());
    } else if (_units.equals(AddToDateTime.SECONDS)) {
      gmt.add(Calendar.SECOND, number.intValue());
    } else if (_units.equals(AddToDateTime.MINUTES)) {
      gmt.add(Calendar.MINUTE, number.intValue());
    } else if (_units.equals(AddToDateTime.HOURS)) {
      gmt.add(Calendar.HOUR_OF_DAY, number.intValue());
    }
    // The full millisecond value, including any date carry, is handed to the TimeWithoutDate
    // constructor.
    return new TimeWithoutDate(gmt.getTimeInMillis());
  }
}
