/*
 * Converts between FIX-style time and date-time strings and the TimeWithoutDate and DateTime
 * objects. Parsing fills a DateTimeCalendar in a fixed order: for date-times a year, month and
 * day, then a '-' separator; then time, up to three fraction digits and, for the TZ variants, a
 * zone suffix. Any characters left over after these steps are rejected. The format text given to
 * each parser is the layout quoted in error messages. Formatting renders the value through a
 * calendar from makeUTCCalendar and adds "Z" to zoned values.
 */
package com.zenvavio.transformer.tbeans.converters;

import com.zenvavio.transformer.mom.BotConstructionException;
import com.zenvavio.transformer.mom.bots.DateTime;
import com.zenvavio.transformer.mom.bots.TemporalValue;
import com.zenvavio.transformer.mom.bots.TimeWithoutDate;

import java.util.Calendar;

/**
 * DateTimeUtil specialisation for Fix-specific data formats.
 */
public class FixDateTimeUtil extends DateTimeUtil {
    /**
     * Passed to parseTime as the highest hour accepted, for both time and date-time input.
     */
    private static final int MAX_23_HOURS = 23;

    /**
     * Only static methods are offered, so no instance is ever created.
     */
    private FixDateTimeUtil() {
    }

    /**
     * Convert a FIX time string to corresponding time object.
     *
     * @param input Time value as formatted string in local time (no timezone).
     * @return Corresponding time object without date.
     * @throws BotConstructionException Invalid input string.
     */
    public static TimeWithoutDate fromTime(String input)
            throws BotConstructionException {
        // No zone is parsed here, so input such as "13:45:30Z" leaves the "Z" unread and fails the
        // trailing-character check.
        return fromFixTime(input, false, "HH:MM:ss[.SSS]");
    }
    public static TimeWithoutDate fromTZTime(String input)
            throws BotConstructionException {
        // Same as fromTime, but a zone suffix is parsed after the optional fraction.
        return fromFixTime(input, true, "HH:MM:ss[.SSS][Z|[+|-hh[:mm]]]");
    }
    /**
     * Convert a FIX date-time string to corresponding DateTime object.
     *
     * @param input FIX format date and time value.
     * @return Corresponding DateTime object.
     * @throws BotConstructionException Invalid input string.
     */
    public static DateTime fromDateTime(String input)
            throws BotConstructionException {
        // Rejects any zone suffix as trailing text, as fromTime does.
        return fromFixDateTime(input, false, "YYYYMMDD-HH:MM:ss[.SSS]");
    }
    public static DateTime fromTZDateTime(String input)
            throws BotConstructionException {
        return fromFixDateTime(input, true,
                               "YYYYMMDD-HH:MM:ss[.SSS][Z|[+|-hh[:mm]]]");
    }

    /**
     * Formats with the value's own fraction string rather than the calendar's milliseconds, so the
     * written precision follows the value.
     */
    public static String toTimeString(TimeWithoutDate value) {
        Calendar cal = makeUTCCalendar(value);
        StringBuilder buf = new StringBuilder();
        formatFixTime(buf, cal, value);
        // Unzoned times are written with no zone designator, so they read back as local times.
        if (value.isTimeZoned()) {
            buf.append("Z");
        }
        return buf.toString();
    }
    /**
     * Convert a DateTime object to corresponding FIX date-time string.
     *
     * @param value Timestamp to convert.
     * @return Corresponding formatted string value.
     */
    public static String toDateTimeString(DateTime value) {
        Calendar cal = makeUTCCalendar(value);
        StringBuilder buf = new StringBuilder();
        formatFixDateTime(buf, cal, value);
        if (value.isTimeZoned()) {
            buf.append("Z");
        }
        return buf.toString();
    }
    private static DateTime fromFixDateTime(String input, boolean allowTimeZone,
                                            String format)
            throws BotConstructionException {
        try {
            DateTimeCalendar cal = new DateTimeCalendar();
            int offset = 0;
            // The offset is threaded through each step; every parser returns the index just past
            // what it consumed.
            offset = parseFixDate(input, offset, cal, "date/time", format);
            offset = parseSeparator(input, offset, '-', "date/time", format);
            offset = parseTime(input, offset, cal, MAX_23_HOURS, "date/time",
                               format);
            offset = getMillis(input, offset, cal);
            if (allowTimeZone) {
                offset = parseFixTimeZone(input, offset, cal,
                                               "date/time", format);
            }
            // Trailing text is an error, so a valid prefix followed by junk never yields a value.
            if (offset < input.length()) {
                throw new BotConstructionException(makeErrorMessage("date/time", format));
            }
            return new DateTime(cal);
        } catch (RuntimeException ignored) {
            // Runtime failures raised while reading, such as an index past the end of a short
            // input, become the same format error as any other bad input.
            throw new BotConstructionException(makeErrorMessage("date/time",
                    format));
        }
    }
    /**
     * Reads the year as decimal digits until the offset reaches 4 and rejects year zero: "0815"
     * gives 815, "0000" is refused. A non-digit in those places is refused.
     */
    private static int parseFixYear(String input, int offset, Calendar cal,
                                    String type, String format)
            throws BotConstructionException {
        int limit = input.length();
        if (offset >= limit) {
            throw new BotConstructionException
                    ("Insufficient characters in input value");
        }
        // No sign is read from the input, so the era is always set to 1.
        int era = 1;
        int start = offset;
        int year = 0;
        char ch = input.charAt(offset);
        // The bound is the absolute offset, not a digit count, so this relies on the year starting
        // at offset 0.
        while (offset < 4) {
            if (ch < '0' || ch > '9') {
                throw new BotConstructionException(makeErrorMessage(type, format));
            }
            year *= 10;
            year += ch - '0';
            // The next character is read only while in range, which keeps charAt from going past
            // the end.
            if (++offset < limit) {
                ch = input.charAt(offset);
            }
        }
        int len = offset - start;
        if (len > 4) {
            // Zero not allowed at start of year with more than 4 digits
            if (input.charAt(start) == '0') {
                throw new BotConstructionException(makeErrorMessage(type, format));
            }
        } else if (len < 4 || year == 0) {
            // Not enough digits, or year zero
            throw new BotConstructionException(makeErrorMessage(type, format));
        }
        cal.set(Calendar.ERA, era);
        cal.set(Calendar.YEAR, year);

        return offset;
    }
    /**
     * No separators between fields: four-digit year, then two-digit month and day, each checked
     * against MAX_MONTHS and MAX_DAYS.
     */
    private static int parseFixDate(String input, int offset, Calendar cal,
                                    String type, String format)
            throws BotConstructionException {
        offset = parseFixYear(input, offset, cal, type, format);
        offset = parse2DigitField(input, offset, cal, Calendar.MONTH, MAX_MONTHS);
        return parse2DigitField(input, offset, cal, Calendar.DAY_OF_MONTH, MAX_DAYS);
    }
    /**
     * Writes the same year, month, day layout that parseFixDate reads.
     */
    private static void formatFixDate(StringBuilder outputBuffer, Calendar cal) {
        appendYear(outputBuffer, cal);
        append2DigitField(outputBuffer, getCalendarMonth(cal));
        append2DigitField(outputBuffer, getCalendarDay(cal));
    }
    /**
     * Same pipeline as fromFixDateTime without the date and separator, with the same trailing-text
     * rejection and conversion of runtime failures.
     */
    private static TimeWithoutDate fromFixTime(String input,
                                               boolean allowTimeZone,
                                               String format)
        throws BotConstructionException {
        try {
            DateTimeCalendar cal = new DateTimeCalendar();
            int offset = 0;
            offset = parseTime(input, offset, cal, MAX_23_HOURS,
                               "time", format);
            offset = getMillis(input, offset, cal);
            if (allowTimeZone) {
                offset = parseFixTimeZone(input, offset, cal,
                                               "time", format);
            }
            if (offset < input.length()) {
                throw new BotConstructionException(makeErrorMessage("time", format));
            }
            return new TimeWithoutDate(cal);
        } catch (RuntimeException ignored) {
            throw new BotConstructionException(makeErrorMessage("time", format));
        }
    }
    /**
     * Passes 3 to parseFraction, matching the three-digit fraction shown as [.SSS] in the format
     * text.
     */
    private static int getMillis(String input, int offset,
                                 DateTimeCalendar cal)
        throws BotConstructionException {
        return parseFraction(input, offset, cal, 3);
    }
    private static void formatFixTime(StringBuilder buf, Calendar cal,
                                      TemporalValue value) {
        appendTime(buf, cal, value.getSecondFractionAsString());
    }
    /**
     * The '-' here matches the separator that parseSeparator requires on input.
     */
    private static void formatFixDateTime(StringBuilder buf, Calendar cal,
                                          TemporalValue value) {
        formatFixDate(buf, cal);
        buf.append("-");
        appendTime(buf, cal, value.getSecondFractionAsString());
    }
    private static int parseFixTimeZone(String input, int offset,
                                        DateTimeCalendar cal, String type,
                                        String format)
        throws BotConstructionException {
        // Always passes false as the parseTimeZone flag for FIX input.
        return parseTimeZone(input, offset, cal, false, type, format);
    }
}
