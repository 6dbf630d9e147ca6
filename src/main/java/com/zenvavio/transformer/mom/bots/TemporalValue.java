/*
 * Base for temporal values. Each stores an instant in milliseconds, a second fraction in
 * picoseconds and an optional time zone with its offset text. When no picoseconds are supplied,
 * they are derived lazily from the millisecond field. Subclasses build new values through
 * timeTravel, which keeps the wall-clock time, or teleport, which keeps the instant, and order
 * values with temporalCompare.
 */
package com.zenvavio.transformer.mom.bots;

import com.zenvavio.transformer.tbeans.converters.DateTimeCalendar;
import com.zenvavio.transformer.tbeans.converters.DateTimeUtil;

import java.util.Calendar;
import java.util.TimeZone;

public class TemporalValue
{
    private final long _timeOnTimeLine;
    /**
     * Null means not yet known; the first getPicoSeconds call fills it, and it is the only field
     * that changes after construction.
     */
    private Long _picoSeconds;
    private final TimeZone _tz;
    private final String _tzOffsetString;

    protected TemporalValue(long time, Long picos)
    { _timeOnTimeLine = time;
      _picoSeconds = picos;
      // The plain constructor leaves the zone null and the offset text empty, so isTimeZoned is
      // false.
      _tzOffsetString = "";
      _tz = null;
    }

    protected TemporalValue(DateTimeCalendar cal)
    { _timeOnTimeLine = cal.getTimeInMillis();
      _picoSeconds = cal.getPicoSeconds();
      _tzOffsetString = cal.getTzString();
      _tz = cal.getAppliedTimeZone();
    }

    public long getTimeOnTimeLine()
    {
        return _timeOnTimeLine;
    }

    public long getWholeSecondTimeLineTime()
    { Calendar gc = DateTimeUtil.makeUTCCalendar(this);
      gc.setTimeInMillis(_timeOnTimeLine);
      // Drops the millisecond field, e.g. 12:00:00.750 becomes 12:00:00.000.
      gc.set(Calendar.MILLISECOND, 0);
      return gc.getTimeInMillis();
    }

    public long getPicoSeconds()
    {
        if (_picoSeconds == null)
        { Calendar gc = DateTimeUtil.makeNoTimeZoneCalendar(_timeOnTimeLine);
          long millis = gc.get(Calendar.MILLISECOND);
          // Each millisecond is 10^9 picoseconds, e.g. 750 ms gives 750000000000 ps, and the
          // result is cached.
          _picoSeconds = millis * 1000000000L;
        }
        return _picoSeconds;
    }

    public int getNanoSeconds()
    {
        // Dividing by 1000 gives nanoseconds, e.g. 750000000000 ps gives 750000000 ns; a fraction
        // below one second fits in an int.
        return (int) (getPicoSeconds() / 1000L);
    }

    public String getSecondFractionAsString(int length)
    {
        if (length <= 0) return "";
        StringBuilder sb = getPicosAsString();
        // The padded digits number at least 12, so longer lengths return them all; e.g. 750 ms
        // with length 3 gives "750".
        if (length > 12) return sb.toString();
        return sb.substring(0, length);
    }

    public String getSecondFractionAsString()
    {
        StringBuilder sb = getPicosAsString();
        int x = sb.length();
        while ((x-- > 0) && (sb.charAt(x) == '0'));
        return sb.substring(0, x + 1);
    }

    public boolean isTimeZoned()
    {
        return (_tz != null);
    }

    public String getTimeZoneString()
    {
        return _tzOffsetString;
    }

    public TimeZone getTimeZone()
    {
        return _tz;
    }

    protected DateTimeCalendar timeTravel(TimeZone tz, String stipulatedTZString)
    { Calendar wall = DateTimeUtil.makeWallClockCalendar(this); // wall clock time of this value
      String offsetString = DateTimeUtil.tzOffsetString(tz, stipulatedTZString, _timeOnTimeLine);
      DateTimeCalendar cal = new DateTimeCalendar(tz, offsetString);
      // The wall-clock digits are kept in the new zone, so 10:00 stays 10:00 and the instant
      // itself moves.
      cal.copyWallClock(wall, getPicoSeconds()); // set it in the new time zone but same wall clock time
      return cal;
    }

    protected DateTimeCalendar teleport(TimeZone tz, String stipulatedTZString)
    { DateTimeCalendar cal = new DateTimeCalendar(_tz, _tzOffsetString);
      cal.setTimeInMillis(_timeOnTimeLine);
      cal.setPicoSeconds(getPicoSeconds());
      // The offset is worked out at this value's instant, so daylight-saving rules apply as of
      // that moment.
      String offsetString = DateTimeUtil.tzOffsetString(tz, stipulatedTZString, _timeOnTimeLine);
      cal.setAppliedTimeZone(tz, offsetString);
      // Unlike timeTravel, the instant is kept and only the zone it is shown in changes;
      // makeConsistent brings the calendar's fields into line with it.
      cal.makeConsistent();
      return cal;
    }

    private StringBuilder getPicosAsString()
    { StringBuilder sb = new StringBuilder(Long.toString(getPicoSeconds()));
      while (sb.length() < 12) sb.insert(0, '0');
      return sb;
    }


    protected int temporalCompare(TemporalValue o)
    { // if the same instant in time, the smallest picos sorts first
      // The instant decides first and picoseconds break ties; the sign is then reduced to -1, 0 or
      // 1.
      long cmp = _timeOnTimeLine - o._timeOnTimeLine;
      if (cmp == 0) cmp = getPicoSeconds() - o.getPicoSeconds();
      if (cmp == 0) return 0;
      return (cmp < 0) ? -1 : 1;
    }

}
