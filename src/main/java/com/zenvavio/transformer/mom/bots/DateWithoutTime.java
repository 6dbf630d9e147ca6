package com.zenvavio.transformer.mom.bots;

import com.zenvavio.transformer.tbeans.converters.DateTimeCalendar;
import com.zenvavio.transformer.tbeans.converters.DateTimeUtil;
import com.zenvavio.transformer.tbeans.converters.XmlDateTimeUtil;

import java.util.Calendar;
import java.util.TimeZone;

/**
 * Calendar date held as midnight GMT of that date, whatever its zone, so the date fields read
 * back from a GMT calendar (DateTimeUtil.makeDateOnlyCalendar). The zone, when there is one, is
 * kept beside it and says where the day begins.
 */
public class DateWithoutTime extends TemporalValue implements HasTimeZone<DateWithoutTime>, Comparable<DateWithoutTime>
{
    /**
     * Takes year, month and day of the calendar's fields and its applied zone.
     */
    public DateWithoutTime(DateTimeCalendar xCal)
    {
        // The calendar's applied zone and its offset text go with the date. Its time fields are
        // dropped.
        this(xCal, xCal.getAppliedTimeZone(), xCal.getTzString());
    }

    /**
     * Takes year, month and day of the calendar's fields; the zone is rebuilt from its offset
     * text, "" giving no zone.
     */
    public DateWithoutTime(Calendar cal, String tzString)
    {
        // A null tzString throws NullPointerException.
        this(cal, tzString.isEmpty() ? null : DateTimeUtil.timeZoneFromOffsetString(tzString), tzString);
    }

    /**
     * The local date of the instant, without a zone.
     */
    public DateWithoutTime(long timeInMillis)
    {
        // An instant at 23:30 local time on 1 March keeps 1 March, held as midnight GMT of that
        // day.
        super(midnightGMT(DateTimeUtil.makeNoTimeZoneCalendar(timeInMillis)), null);
    }

    private DateWithoutTime(Calendar cal, TimeZone tz, String tzString)
    {
        super(asDate(cal, tz, tzString));
    }


    public DateWithoutTime setTimeZone(TimeZone tz, String stipulatedTZString)
    {
        // Same date in a new zone.
        String tzString = DateTimeUtil.tzOffsetString(tz, stipulatedTZString, getTimeOnTimeLine());
        return new DateWithoutTime(getDateCalendar(), tz, tzString);
    }

    public DateWithoutTime clearTimeZone()
    {
        return new DateWithoutTime(getDateCalendar(), null, null);
    }

    public DateWithoutTime reExpressTimeZone(TimeZone tz, String stipulatedTZString)
    { // The date on which the start of this day falls in the stipulated time zone
        return expandToDateTime().reExpressTimeZone(tz, stipulatedTZString).extractDate();
    }

    /**
     * The start of this day in its zone, or local midnight when it has none.
     */
    public DateTime expandToDateTime()
    {
        DateTimeCalendar cal = new DateTimeCalendar(getTimeZone(), getTimeZoneString());
        // clear() first zeroes the time fields, so the result is the start of the day.
        cal.clear();
        setDate(cal);
        return new DateTime(cal);
    }

    /**
     * This date at the wall clock time of the given time, in the time's zone, or in this date's
     * zone when the time has none.
     */
    public DateTime combineWithTime(TimeWithoutDate time)
    {
        DateTimeCalendar cal = time.isTimeZoned() ? new DateTimeCalendar(time.getTimeZone(), time.getTimeZoneString())
            : new DateTimeCalendar(getTimeZone(), getTimeZoneString());
        // The time's wall clock and picoseconds are copied first. setDate then overwrites only the
        // date fields.
        cal.copyWallClock(DateTimeUtil.makeWallClockCalendar(time), time.getPicoSeconds());
        setDate(cal);
        return new DateTime(cal);
    }

    public int getYear()
    {
        return getDateCalendar().get(Calendar.YEAR);
    }


    public String toString()
    {
        return XmlDateTimeUtil.toDateString(this);
    }


    /**
     * Dates in one zone compare by date; across zones they compare by the instant their days
     * begin.
     */
    public int compareTo(DateWithoutTime o)
    {
        return expandToDateTime().compareTo(o.expandToDateTime());
    }

    private Calendar getDateCalendar()
    {
        // The value is held as midnight GMT, so reading the fields in GMT gives the stored date
        // whatever the zone.
        return DateTimeUtil.makeDateOnlyCalendar(getTimeOnTimeLine());
    }

    /**
     * Puts this date into the calendar's date fields, keeping its time fields.
     */
    private void setDate(DateTimeCalendar cal)
    {
        Calendar gmt = getDateCalendar();
        // ERA is needed because YEAR alone cannot tell a BC year from the AD year with the same
        // number.
        cal.set(Calendar.ERA, gmt.get(Calendar.ERA));
        cal.copyDate(gmt);
    }

    private static DateTimeCalendar asDate(Calendar cal, TimeZone tz, String tzString)
    {
        // The zone only rides along. The instant is always midnight GMT of the date.
        long time = midnightGMT(cal);
        DateTimeCalendar dateCal = new DateTimeCalendar(tz, tzString);
        dateCal.setTimeInMillis(time);
        return dateCal;
    }

    private static long midnightGMT(Calendar cal)
    {
        Calendar gmt = DateTimeUtil.makeDateOnlyCalendar(0);
        // clear() drops every time field, so the result is exactly midnight GMT: 1 March 2020
        // gives 1583020800000.
        gmt.clear();
        gmt.set(Calendar.ERA, cal.get(Calendar.ERA));
        gmt.set(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DATE));
        return gmt.getTimeInMillis();
    }
}
