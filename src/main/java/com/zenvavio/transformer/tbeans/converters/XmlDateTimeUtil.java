/*
 * Converts between XML Schema date, time and date/time strings and DateWithoutTime,
 * TimeWithoutDate and DateTime values, using parse and format helpers inherited from DateTimeUtil.
 * Each parser passes a character offset through a chain of field parsers that fill one
 * DateTimeCalendar, and each step starts where the previous one stopped. After the time zone, any
 * characters still left make the input invalid. The formatters write date, 'T' and time parts into
 * one StringBuilder, then append either "Z" or the value's own zone string, depending on asZulu.
 * All members are static and the only constructor is private.
 */
package com.zenvavio.transformer.tbeans.converters;

import com.zenvavio.transformer.mom.BotConstructionException;
import com.zenvavio.transformer.mom.bots.DateTime;
import com.zenvavio.transformer.mom.bots.DateWithoutTime;
import com.zenvavio.transformer.mom.bots.TimeWithoutDate;

import java.util.Calendar;

public class XmlDateTimeUtil
        extends DateTimeUtil {

    private XmlDateTimeUtil() {} // to prevent instantiation

    // formats as per XMLSchema
    private static final String XML_TIME = "HH:mm:ss";
    private static final String XML_DATE = "yyyy-MM-dd";
    /**
     * The quoted 'T' stands for the literal separator that fromDateTimeString checks with
     * parseSeparator between the date and time parts.
     */
    private static final String XML_DATE_TIME = "yyyy-MM-dd'T'HH:mm:ss";
    /**
     * Hour limit given to parseTime, so an hour of 24 gets through parsing; parseXmlTime then
     * rejects anything past 24:00:00, such as 24:00:01.
     */
    private static final int MAX_24_HOURS = 24;

    //
    // Converter Properties
    //

    public static final String NAME_AS_ZULU = "outputAsZulu";


    //
    //  Unmarshalling methods
    //

    public static DateWithoutTime fromDateString(String s)
            throws BotConstructionException {

        // Any RuntimeException raised while parsing becomes the same format error as a malformed
        // field. For example, input "-" makes charAt run past the end right after the sign.
        try {
            DateTimeCalendar cal = new DateTimeCalendar();

            final String type = "date";
            final String format = XML_DATE;
            int offset = 0;
            offset = parseXmlDate(s, offset, cal, type, format);
            offset = parseXmlTimeZone(s, offset, cal, type, format);
            // Characters left after the optional zone mean the whole string did not match, for
            // example a date followed by a time.
            if (offset < s.length())
                throw new BotConstructionException(
                        makeErrorMessage(type, format));

            return new DateWithoutTime(cal);
        }
        catch (RuntimeException e) {
            throw new BotConstructionException(
                    makeErrorMessage("date", XML_DATE));
        }
    }

    public static TimeWithoutDate fromTimeString(String s)
            throws BotConstructionException {

        try {
            DateTimeCalendar cal = new DateTimeCalendar();

            final String type = "time";
            final String format = XML_TIME;
            int offset = 0;
            offset = parseXmlTime(s, offset, cal, type, format);
            offset = parseXmlTimeZone(s, offset, cal, type, format);
            // As for dates, leftover characters after the zone reject the input instead of being
            // ignored.
            if (offset < s.length())
                throw new BotConstructionException(
                        makeErrorMessage(type, format));

            return new TimeWithoutDate(cal);
        }
        catch (RuntimeException e) {
            throw new BotConstructionException(
                    makeErrorMessage("time", XML_TIME));
        }
    }

    public static DateTime fromDateTimeString(String s)
            throws BotConstructionException {
        try {
            DateTimeCalendar cal = new DateTimeCalendar();

            final String type = "date/time";
            final String format = XML_DATE_TIME;
            int offset = 0;
            offset = parseXmlDate(s, offset, cal, type, format);
            // Date and time must be joined by the 'T' checked at the offset where the date ended;
            // a space there fails.
            offset = parseSeparator(s, offset, 'T', type, format);
            offset = parseXmlTime(s, offset, cal, type, format);
            offset = parseXmlTimeZone(s, offset, cal, type, format);
            // A trailing check is needed because every field parser stops at the first character
            // it does not use rather than failing.
            if (offset < s.length())
                throw new BotConstructionException(
                        makeErrorMessage(type, format));

            return new DateTime(cal);
        }
        catch (RuntimeException e) {
            throw new BotConstructionException(
                    makeErrorMessage("date/time", XML_DATE_TIME));
        }
    }

    //
    //  Marshalling methods
    //

    public static String toDateString(DateWithoutTime dateValue) {
        return formatXmlDate(dateValue, false);
    }

    public static String toDateString(DateWithoutTime dateValue, boolean asZulu) {
        return formatXmlDate(dateValue, asZulu);
    }

    public static String toTimeString(TimeWithoutDate timeValue) {
        return formatXmlTime(timeValue, false);
    }

    public static String toTimeString(TimeWithoutDate timeValue, boolean asZulu) {
        return formatXmlTime(timeValue, asZulu);
    }

    public static String toDateTimeString(DateTime dateTimeValue) {
        return formatXmlDateTime(dateTimeValue, false);
    }

    public static String toDateTimeString(DateTime dateTimeValue, boolean asZulu) {
        return formatXmlDateTime(dateTimeValue, asZulu);
    }

    //
    //  private methods for XML handling
    //

    private static int parseXmlYear(String s,
                                    int offset,
                                    Calendar cal,
                                    String type,
                                    String format)
            throws BotConstructionException {
        // An offset at or past the end gets its own message before any charAt is tried, so empty
        // input is reported as too short rather than as a format mismatch.
        int limit = s.length();
        if (offset >= limit)
            throw new BotConstructionException( // there should be sufficient characters
                    "Insufficient characters in input value");

        int era = 1;
        // A leading '-' chooses era 0 and is skipped, so the digit loop below only ever sees
        // unsigned digits.
        if (s.charAt(offset) == '-') { // look for era
            era = 0; // "BC"
            offset++;
        }

        int start = offset;
        int year = 0;
        char ch = s.charAt(offset);
        boolean moreDigits = Character.isDigit(ch);
        // Reads decimal digits until a non-digit or the end of s, leaving offset on the first
        // non-digit. For example, "2024-03" gives year 2024 and offset 4.
        while (moreDigits) { // determines length and calculates year
            year *= 10;
            year += (ch - '0');
            if (++offset < limit) {
                ch = s.charAt(offset);
                moreDigits = Character.isDigit(ch);
            }
            else
                moreDigits = false;
        }

        // A year needs at least four digits, and may have more only if there is no leading zero.
        // So "0044" gives 44 and "12024" is allowed, while "012024" and "0000" are rejected and
        // "999" is too short.
        int len = offset - start;
        if (len > 4) {
            if (s.charAt(start) == '0') // leading zeroes
                throw new BotConstructionException(
                        makeErrorMessage(type, format));
        }
        else if (len < 4 || year == 0) // too few digits, or zero year
            throw new BotConstructionException(
                    makeErrorMessage(type, format));

        // "-0044" is stored as era 0 with year 44, not as a negative year.
        cal.set(Calendar.ERA, era);
        cal.set(Calendar.YEAR, year);
        return offset;
    }

    private static int parseXmlDate(String s,
                                    int offset,
                                    Calendar cal,
                                    String type,
                                    String format)
            throws BotConstructionException {
        // Month and day are each read after a '-' separator and checked against MAX_MONTHS and
        // MAX_DAYS. They go into Calendar.MONTH and Calendar.DATE of the same calendar as the
        // year.
        offset = parseXmlYear(s, offset, cal, type, format);
        offset = parseSeparatedDigits(s,
                                       offset,
                                       '-',
                                       cal,
                                       Calendar.MONTH,
                                       MAX_MONTHS,
                                       type,
                                       format);
        offset = parseSeparatedDigits(s,
                                       offset,
                                       '-',
                                       cal,
                                       Calendar.DATE,
                                       MAX_DAYS,
                                       type,
                                       format);
        return offset;
    }

    private static String formatXmlDate(DateWithoutTime dateValue,
                                        boolean asZulu) {

        // The calendar is built from the value's point on the time line for both settings of
        // asZulu; only the zone suffix differs. An untimezoned value gets no suffix even when
        // asZulu is true.
        Calendar gmt = makeDateOnlyCalendar(dateValue.getTimeOnTimeLine());
        String tzString;
        if (asZulu) // if as UTC, time zone info = 'Z' or blank
            tzString = (dateValue.isTimeZoned() ? "Z" : "");
        else // as local, time zone info from the value
            tzString = dateValue.getTimeZoneString();

        StringBuilder buf = new StringBuilder();
        bufferXmlDate(buf, gmt);
        buf.append(tzString);

        return buf.toString();
    }

    private static void bufferXmlDate(StringBuilder buf,
                                      Calendar gmt) {

        appendYear(buf, gmt);
        buf.append("-");
        append2DigitField(buf, getCalendarMonth(gmt));
        buf.append("-");
        append2DigitField(buf, getCalendarDay(gmt));
    }

    private static int parseXmlTime(String s,
                                    int offset,
                                    DateTimeCalendar cal,
                                    String type,
                                    String format)
            throws BotConstructionException {

        offset = parseTime(s,
                offset,
                cal,
                MAX_24_HOURS,
                type,
                format);

        // The fraction is read before the range check below, so the 24:00:00 check runs on the
        // time including any fraction digits.
        offset = parseFraction(s, offset, cal, -1);

        // check for values beyond 24:00:00
        if (cal.exceeds24HourTime())
            throw new BotConstructionException(
                    "Time value exceeds 24:00:00");
        return offset;
    }

    private static String formatXmlTime(TimeWithoutDate timeValue,
                                        boolean asZulu) {

        Calendar gmt;
        String tzString;
        if (asZulu) {// if as UTC, time zone info = 'Z' or blank
            // With asZulu the fields come from a UTC calendar; otherwise they are the value's
            // wall-clock fields with its zone string appended.
            gmt = makeUTCCalendar(timeValue);
            tzString = (timeValue.isTimeZoned() ? "Z" : "");
        }
        else {// as local, time zone info from the value
            gmt = makeWallClockCalendar(timeValue);
            tzString = timeValue.getTimeZoneString();
        }

        StringBuilder buf = new StringBuilder();
        // Seconds fractions come from the value as a string, not from the calendar, and appendTime
        // places them after the seconds.
        appendTime(buf, gmt, timeValue.getSecondFractionAsString());
        buf.append(tzString);

        return buf.toString();
    }

    private static String formatXmlDateTime(DateTime dateTimeValue,
                                            boolean asZulu) {

        Calendar cal;
        String tzString;
        if (asZulu) { // if as UTC, time zone info = 'Z' or blank
            cal = makeUTCCalendar(dateTimeValue);
            tzString = (dateTimeValue.isTimeZoned() ? "Z" : "");
        }
        else {
            // if as local time, time zone info from the value
            cal = makeWallClockCalendar(dateTimeValue);
            tzString = dateTimeValue.getTimeZoneString();
        }

        StringBuilder buf = new StringBuilder();
        // The same calendar feeds both date and time parts, so in UTC output the date written is
        // the UTC date. Near midnight this can differ from the local date.
        bufferXmlDate(buf, cal);
        buf.append("T");
        appendTime(buf, cal, dateTimeValue.getSecondFractionAsString());
        buf.append(tzString);

        return buf.toString();
    }

    private static int parseXmlTimeZone(String s,
                                        int offset,
                                        DateTimeCalendar cal,
                                        String type,
                                        String format)
            throws BotConstructionException {

        // The fixed true argument is all this wrapper adds. All three parsers call it, so they
        // accept the same zone forms.
        return parseTimeZone(s,
                offset,
                cal,
                true,
                type,
                format);
    }
}
