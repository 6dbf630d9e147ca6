/*
 * Parses and writes JSON date, time and date/time strings using a DateTimeCalendar and field
 * helpers inherited from DateTimeUtil. Each public parser walks the input with an offset that
 * every helper advances and returns, and it rejects any characters left over at the end. Runtime
 * errors raised while parsing are replaced by a BotConstructionException that names the expected
 * format. The writers build text field by field in a StringBuilder, and a value with no time zone
 * string is written with Z.
 */
package com.ellaria.translator.tbeans.json.converters;

import com.zenvavio.transformer.mom.BotConstructionException;
import com.zenvavio.transformer.mom.bots.DateTime;
import com.zenvavio.transformer.mom.bots.DateWithoutTime;
import com.zenvavio.transformer.mom.bots.TemporalValue;
import com.zenvavio.transformer.mom.bots.TimeWithoutDate;
import com.zenvavio.transformer.tbeans.converters.DateTimeCalendar;
import com.zenvavio.transformer.tbeans.converters.DateTimeUtil;

import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 ** Parses and formats JSON date, time and date/time strings.
 **
 ** <p>A date string is in the format <tt>yyyy-MM-dd</tt>.
 **
 ** <p>A time string is in the format <tt>HH:mm:ss</tt>, optionally followed by
 ** a fraction of a second, and then by a required time zone: either <tt>Z</tt>,
 ** <tt>+HH:mm</tt> or <tt>-HH:mm</tt>.
 **
 ** <p>A date/time string is a date and a time separated by <tt>T</tt> or a space.
 **
 ** <p>When formatting, a value without a time zone string is written with <tt>Z</tt>.
 */
public class JsonDateTimeUtil
  extends DateTimeUtil
{
  private static final String JSON_TIME = "HH:mm:ss[.S*](Z|([+-]HH:mm))";
  private static final String JSON_DATE = "yyyy-MM-dd";
  private static final String JSON_DATE_TIME = "yyyy-MM-dd[T ]'HH:mm:ss[.S*](Z|([+-]HH:mm))";

  public static DateWithoutTime fromDateString(
		    String input) throws BotConstructionException
  {
    try {
      DateTimeCalendar  cal = new DateTimeCalendar();
      int                       offset = 0;
      // The year, month and day are read in order, and each step starts where the previous one
      // stopped.
      offset = parseJsonDate(input, offset, cal, "date", JSON_DATE);
      // Input that ends right after the day leaves the offset equal to the length; a trailing time
      // part leaves it short and fails.
      if (offset < input.length()) {
        throw new BotConstructionException(makeErrorMessage("date", JSON_DATE));
      }
      return new DateWithoutTime(cal);
    }
    catch (RuntimeException e) {
    }
    // Reached only after a runtime error was caught above. That exception is dropped and replaced
    // by the format message.
    throw new BotConstructionException(makeErrorMessage("date", JSON_DATE));
  }

  public static String toDateString(
		    DateWithoutTime value)
  {
    Calendar         cal;
    StringBuilder    buf;

    // Builds a date-only calendar from the value's time on the time line and writes the date with
    // no zone.
    cal = makeDateOnlyCalendar(value.getTimeOnTimeLine());
    buf = new StringBuilder();
    bufferDate(
      buf,
      cal);
    return buf.toString();
  }

  public static TimeWithoutDate fromTimeString(
		    String input) throws BotConstructionException
  {
    // Upper-cased before the try block, so the parsing helpers see only upper-case letters.
    input = input.toUpperCase();
    try {
      DateTimeCalendar  cal = new DateTimeCalendar();
      int                       offset = 0;
      offset = parseJsonTimeAndTimeZone(input, offset, cal, "time", JSON_TIME);
      // Rejects any text after the mandatory time zone.
      if (offset < input.length()) {
        throw new BotConstructionException(makeErrorMessage("time", JSON_TIME));
      }
      return new TimeWithoutDate(cal);
    }
    catch (RuntimeException e) {
    }
    throw new BotConstructionException(makeErrorMessage("time", JSON_TIME));
  }

  public static DateTime fromDateTimeString(
		    String input) throws BotConstructionException
  {
	// Upper-casing lets a lowercase t separator pass the check below.
	input = input.toUpperCase();
    try {
      DateTimeCalendar  cal = new DateTimeCalendar();
      int                       offset = 0;
      offset = parseJsonDate(input, offset, cal, "date/time", JSON_DATE_TIME);
      // Date and time must be joined by exactly one T or space. If the input ends right after the
      // date, charAt throws, and the catch below turns that into the format error.
      if (input.charAt(offset) != 'T' && input.charAt(offset) != ' ') {
        throw new BotConstructionException(makeErrorMessage("date/time", JSON_DATE_TIME));
      }
      offset++;
      // The time and its mandatory zone are read starting one character past the separator.
      offset = parseJsonTimeAndTimeZone(input, offset, cal, "date/time", JSON_DATE_TIME);
      if (offset < input.length()) {
        throw new BotConstructionException(makeErrorMessage("date/time", JSON_DATE_TIME));
      }
      return new DateTime(cal);
    }
    catch (RuntimeException e) {
    }
    throw new BotConstructionException(makeErrorMessage("date/time", JSON_DATE_TIME));
  }

  public static String toTimeString(
		    TimeWithoutDate value)
  {
    Calendar         cal;
    StringBuilder    buf;

    cal = makeWallClockCalendar(value);
    buf = new StringBuilder();
    // Writes the time fields and the value's fraction, then its zone string, or Z when it has
    // none.
    bufferTime(
      buf,
      cal,
      value);
    return buf.toString();
  }

  public static String toDateTimeString(
		    DateTime value)
  {
    Calendar         cal;
    StringBuilder    buf;

    cal = makeWallClockCalendar(value);
    buf = new StringBuilder();
    bufferDate(
      buf,
      cal);
    // Output always uses T, although parsing also accepts a space.
    buf.append("T");
    bufferTime(
      buf,
      cal,
      value);
    return buf.toString();
  }

  private static int parseJsonDate(
    String                  input,
    int                     offset,
    Calendar                cal,
    String                  type,
    String                  format) throws BotConstructionException
  {
    // The year comes first; month and day each follow a '-' separator, with 12 and 31 passed as
    // their limits.
    offset = parseJsonYear(input, offset, cal, type, format);
    offset = parseSeparatedDigits(input, offset, '-', cal,
                                  Calendar.MONTH, 12, type, format);
    return parseSeparatedDigits(input, offset, '-', cal,
                                Calendar.DAY_OF_MONTH, 31, type, format);
  }

  private static int parseJsonYear(
		  String input,
		  int offset,
		  Calendar cal,
		  String type,
		  String format) throws BotConstructionException
  {
	  int                   limit;
	  int                   year;
	  int                   len;
	  int                   start;
	
	  limit = input.length();
	  // Empty input, or an offset already at the end, fails before any digit is read.
	  if (offset >= limit) {
		  throw new BotConstructionException("Insufficient characters in input value");
	  }
	  start = offset;
	  year = 0;
	  // Digits are added left to right, so 0042 gives 42 after four steps; the loop stops at the
	  // first non-digit.
	  while (offset < limit && Character.isDigit(input.charAt(offset))) {
		  year *= 10;
		  year += input.charAt(offset) - '0';
		  offset++;
	  }
	  len = offset - start;
	  // Exactly four digits are required, so a three- or five-digit year fails even when the
	  // number itself would be valid.
	  if (len != 4) {
		  throw new BotConstructionException(makeErrorMessage(type, format));
	  }
	  // The AD era is set explicitly, so the parsed number is taken as a year of that era.
	  cal.set(Calendar.ERA, GregorianCalendar.AD);
	  cal.set(Calendar.YEAR, year);
	  return offset;
	}

	private static void bufferDate(
			StringBuilder buf, 
			Calendar cal)
	{
		appendYear(buf, cal);
		buf.append("-");
		// Month and day are padded to two digits by the inherited append2DigitField helper.
		append2DigitField(buf, getCalendarMonth(cal));
		buf.append("-");
		append2DigitField(buf, getCalendarDay(cal));
	}

  private static int parseJsonTime(
    String input,
    int offset,
    DateTimeCalendar cal,
    String type, String format) throws BotConstructionException
  {
    // The hour is read with 23 as its limit, and any fraction of a second directly follows the
    // seconds.
    offset = parseTime(input, offset, cal, 23, type, format);
    offset = parseFraction(input, offset, cal, -1);
    return offset;
  }
	  
	private static int parseJsonTimeAndTimeZone(
		    String input,
		    int offset, 
		    DateTimeCalendar cal, 
		    String type, String format) throws BotConstructionException
	{
	    offset = parseJsonTime(input, offset, cal, type, format);
	    // Example: for 12:00:00 the zone parser consumes nothing, so tzOffset equals offset and
	    // parsing fails; for 12:00:00Z it returns one past the Z.
	    int tzOffset = parseTimeZone(input, offset, cal, true, type, format);
	    // the time zone is mandatory
	    if (offset == tzOffset) {
	        throw new BotConstructionException(makeErrorMessage(type, format));
	    }
	    return tzOffset;
	}

  private static void bufferTime(
    StringBuilder buf, 
    Calendar cal, 
    TemporalValue value)
  {
  	String tzString = value.getTimeZoneString();
  	// An empty zone string is written as Z, so output always carries a zone.
  	if (tzString.isEmpty()) {
  		tzString = "Z";
    }
    appendTime(
      buf,
      cal,
      value.getSecondFractionAsString());
    buf.append(tzString);
  }

}
