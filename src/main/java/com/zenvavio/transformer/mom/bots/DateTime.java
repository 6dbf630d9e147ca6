package com.zenvavio.transformer.mom.bots;

import com.zenvavio.transformer.tbeans.converters.DateTimeCalendar;
import com.zenvavio.transformer.tbeans.converters.DateTimeUtil;
import com.zenvavio.transformer.tbeans.converters.XmlDateTimeUtil;

import java.util.TimeZone;

/**
 * Date and time of day held as an instant on the time line, so values in different zones compare
 * by instant.
 */
public class DateTime extends TemporalValue implements HasTimeZone<DateTime>, Comparable<DateTime>
{
    public DateTime(DateTimeCalendar xCal)
    {
        super(xCal);
    }

    /**
     * DateTimeBOT passes Timestamp nanoseconds times 1000, so picos is the fraction of the second
     * in picoseconds. It is null when only milliseconds are known.
     */
    public DateTime(long timeInMillis, Long picos)
    {
        super(timeInMillis, picos);
    }

    public DateTime(long timeInMillis)
    {
        super(timeInMillis, null);
    }


    public DateTime setTimeZone(TimeZone tz, String stipulatedTZString)
    {
        // Same wall clock time in a new zone; see TemporalValue.timeTravel.
        return new DateTime(timeTravel(tz, stipulatedTZString));
    }

    /**
     * Keeps the same wall clock time with no zone, so the instant may move.
     */
    public DateTime clearTimeZone()
    {
        return new DateTime(timeTravel(null, null));
    }

    public DateTime reExpressTimeZone(TimeZone tz, String stipulatedTZString)
    {
        // Same instant in a new zone; see TemporalValue.teleport.
        return new DateTime(teleport(tz, stipulatedTZString));
    }

    /**
     * The calendar date of the wall clock, keeping this value's zone.
     */
    public DateWithoutTime extractDate()
    {
        return new DateWithoutTime(DateTimeUtil.makeWallClockCalendar(this));
    }

    /**
     * The time of day of the wall clock with the second fraction, keeping this value's zone.
     */
    public TimeWithoutDate extractTime()
    {
        return new TimeWithoutDate(DateTimeUtil.makeWallClockCalendar(this));
    }


    public String toString()
    {
        return XmlDateTimeUtil.toDateTimeString(this);
    }


    /**
     * Compares by instant on the time line, so 10:00+01:00 equals 09:00Z.
     */
    public int compareTo(DateTime o)
    {
        return temporalCompare(o);
    }
}
