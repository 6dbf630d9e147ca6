package com.zenvavio.transformer.tbeans.converters;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

/**
 * Knows how to use our timezone logic and handle extra conditions including
 * picos and the 24:00 time.
 */
public class DateTimeCalendar extends GregorianCalendar {
    private Long _picos;
    private boolean _tzSet;
    private String _tzString;

    /**
     * Construct a default timezone instance.
     */
    public DateTimeCalendar() {
        this(DateTimeUtil.LOCAL_TIME_ZONE, "");
    }

    /**
     * Construct a calendar using the given timezone.
     * @param tz the timezone to apply, or null for the local timezone
     * @param tzs the offset string for the timezone; null or empty means
     *            no timezone has been applied
     */
    public DateTimeCalendar(TimeZone tz, String tzs) {
        // Strict mode rejects out-of-range fields later. makeConsistent turns leniency on briefly
        // to normalise the fields.
        super(tz == null? DateTimeUtil.LOCAL_TIME_ZONE : tz);

        // Try to leave calendar in usable state.
        this.setLenient(false);

        // No picoseconds until explicitly set.
        _picos = null;

        _tzString = (tzs == null)? "" : tzs;
        // The applied-zone flag follows the string: an empty string means the zone in use is the
        // default and getAppliedTimeZone returns null.
        _tzSet = (_tzString.length() > 0);
    }

    /**
     * Copies the date part in and then makes the calendar consistent.
     * @param cal Date source
     */
    public void copyDate(Calendar cal) {
        copyInDate(cal);
        makeConsistent();
    }

    /**
     * Copies an extracted "wall-clock" in and then makes the calendar
     * consistent.
     * @param wall the "wall-clock" to copy
     * @param picos the picoseconds part
     */
    public void copyWallClock(Calendar wall, long picos) {
        copyInDate(wall);
        // Copy in externally understood wall clock
        set(Calendar.HOUR_OF_DAY, wall.get(Calendar.HOUR_OF_DAY));
        set(Calendar.MINUTE, wall.get(Calendar.MINUTE));
        set(Calendar.SECOND, wall.get(Calendar.SECOND));
        set(Calendar.MILLISECOND, wall.get(Calendar.MILLISECOND));
        setPicoSeconds(picos);
        makeConsistent();
    }

    /**
     * Check time to see if it exceeds 24:00:00. A time of exactly
     * 24:00:00 is not an excess; the calendar is then made consistent.
     *
     * @return true if hour is 24 and any later field is non-zero
     */
    public boolean exceeds24HourTime() {
        // This reads the raw fields array, so it sees an hour of 24 before the calendar has
        // normalised it to the next day.
        if (fields[Calendar.HOUR_OF_DAY] == 24) {
            if (fields[Calendar.MINUTE] != 0
                || fields[Calendar.SECOND] != 0
                || (_picos != null  &&  _picos != 0)) {
                return true;
            }
            // Ensure calendar is no longer "ahead"
            makeConsistent();
        }
        return false;
    }

    /**
     * Set fractional second part.
     *
     * @param picos Picosecond part.
     */
    public void setPicoSeconds(long picos) {
        _picos = picos;
    }

    /**
     * Get Full picoseconds.
     *
     * @return Picoseconds, or null if never set
     */
    public Long getPicoSeconds() {
        return _picos;
    }

    /**
     * Set the timezone and its offset string.
     * @param tz TimeZone object or null for the local timezone
     * @param tzString offset string; must be given if and only if tz is not null
     */
    public void setAppliedTimeZone(TimeZone tz, String tzString) {
        if (tz == null) {
            setTimeZone(DateTimeUtil.LOCAL_TIME_ZONE);
            _tzSet = false;
            // The zone is reset before the check, so the calendar reverts to the local zone even
            // when this throws.
            if (tzString != null  &&  !"".equals(tzString)) {
                throw new IllegalArgumentException(
                    "tzString cannot be specified if tz is null");
            }
            _tzString = "";
        }
        else {
            setTimeZone(tz);
            _tzSet = true;
            // The string is kept as given; it may differ from tz.getID()
            if (tzString == null  ||  "".equals(tzString)) {
                // The zone has already been set before this throws, but _tzString still holds its
                // previous value.
                throw new IllegalArgumentException(
                    "tzString must be specified if tz is not null");
            }
            _tzString = tzString;
        }
    }

    /**
     * Obtain the applied timezone.
     * @return the timezone to apply or null if none was applied
     */
    public TimeZone getAppliedTimeZone() {
        return _tzSet? getTimeZone() : null;
    }

    /**
     * Get the offset string of the applied timezone, or "" if none.
     * @return the value configured by setAppliedTimeZone()
     */
    public String getTzString() {
        return _tzString;
    }

    /**
     * Recompute all calendar fields leniently so that they are coherent,
     * then restore strict mode.
     */
    public void makeConsistent() {
        // complete() with leniency on rolls values over, for example hour 24 into the next day,
        // instead of failing; strict mode is restored afterwards.
        setLenient(true);
        complete();
        setLenient(false);
    }

    /**
     * Only year, month and day are copied; the time fields are left as they were.
     */
    private void copyInDate(Calendar cal) {
        set(Calendar.YEAR, cal.get(Calendar.YEAR));
        set(Calendar.MONTH, cal.get(Calendar.MONTH));
        set(Calendar.DAY_OF_MONTH, cal.get(Calendar.DAY_OF_MONTH));
    }
}
