/*
 * A time of day whose date is pinned to 1 January of year 1 AD, so instants and comparisons
 * reflect the time alone. Every constructor passes through setAsTime, and each zone operation
 * returns a new instance built from TemporalValue's timeTravel or teleport.
 */
package com.zenvavio.transformer.mom.bots;

import com.zenvavio.transformer.tbeans.converters.DateTimeCalendar;
import com.zenvavio.transformer.tbeans.converters.DateTimeUtil;
import com.zenvavio.transformer.tbeans.converters.XmlDateTimeUtil;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

public class TimeWithoutDate extends TemporalValue implements HasTimeZone<TimeWithoutDate>, Comparable<TimeWithoutDate>
{
    public TimeWithoutDate(DateTimeCalendar xCal)
	{
        // setAsTime changes the given calendar in place, so the caller's calendar also has its
        // date pinned.
        super((DateTimeCalendar) setAsTime(xCal));
	}

    public TimeWithoutDate(long timeInMillis, Long picos)
    {
        // Picoseconds are kept as given, and null leaves them to be derived from the milliseconds.
        super(stripDate(timeInMillis), picos);
    }

    public TimeWithoutDate(long timeInMillis)
    {
        super(stripDate(timeInMillis), null);
    }


    public TimeWithoutDate setTimeZone(TimeZone tz, String stipulatedTZString)
    {
        return new TimeWithoutDate(timeTravel(tz, stipulatedTZString));
    }

    public TimeWithoutDate clearTimeZone()
    {
        // A null zone keeps the wall-clock time and leaves the result without a zone.
        return new TimeWithoutDate(timeTravel(null, null));
    }

    public TimeWithoutDate reExpressTimeZone(TimeZone tz, String stipulatedTZString)
    { // Convert from current time zone to the stipulated time zone
        return new TimeWithoutDate(teleport(tz, stipulatedTZString));
    }


    public String toString()
    {
        return XmlDateTimeUtil.toTimeString(this);
    }


    public int compareTo(TimeWithoutDate o)
    {
        return temporalCompare(o);
    }

    private static long stripDate(long timeInMillis)
    { Calendar cal = DateTimeUtil.makeNoTimeZoneCalendar(timeInMillis);
      setAsTime(cal);
      return cal.getTimeInMillis();
    }

    private static Calendar setAsTime(Calendar cal)
    {
        // Only era, year, month and day are set, e.g. 2020-05-03 14:30 becomes 0001-01-01 14:30.
        cal.set(Calendar.ERA, GregorianCalendar.AD);
        cal.set(Calendar.YEAR, 1);
        cal.set(Calendar.MONTH, Calendar.JANUARY);
        cal.set(Calendar.DATE, 1);
        return cal;
    }
}
