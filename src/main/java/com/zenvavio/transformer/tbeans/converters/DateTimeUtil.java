/*
 * Static helpers shared by the date, time and date/time converters: they parse fixed-layout text
 * into Calendar fields and format Calendar fields back into text. Each parsing step takes the
 * input and a current index and returns the index just past what it consumed. Callers chain the
 * steps (hours, separator, minutes, separator, seconds, then fraction and zone), and any step
 * throws BotConstructionException on a missing or out-of-range piece. Zone offsets travel as
 * strings of the form Z or +HH:mm and are converted to GMT-based TimeZone objects and back. Other
 * helpers build GMT or default-zone calendars and non-lenient SimpleDateFormats.
 */
package com.zenvavio.transformer.tbeans.converters;

import com.zenvavio.transformer.mom.BotConstructionException;
import com.zenvavio.transformer.mom.bots.TemporalValue;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

public class DateTimeUtil {

    // strings used in date parsing and logging
    public static final String NAME_TZ_LOCAL = "local";
    private static final String NAME_TZ_GMT = "GMT";
    /**
     * Picoseconds per millisecond (10^9); NANO_PICO_CVT below is picoseconds per nanosecond.
     */
    public static final long MILLI_PICO_CVT = 1000000000;
    public static final long NANO_PICO_CVT = 1000;
    public static final int PICO_DIGITS = 12;
    private static final int MILLI_MINUTE_CVT = 60 * 1000;

    protected static final String TIME = "time";
    protected static final String DATE = "date";
    protected static final String DATE_TIME = "date/time";
    private static final int MAX_MINUTES = 59;
    /**
     * Sixty is accepted as a seconds value, one more than MAX_MINUTES allows for minutes.
     */
    private static final int MAX_SECONDS = 60;
    protected static final int MAX_MONTHS = 12;
    protected static final int MAX_DAYS = 31;
    protected static final int MAX_TZ_HOURS = 14;
    protected static final String TOO_SHORT = "Insufficient characters in input value";

    public static final TimeZone GMT_ZONE = TimeZone.getTimeZone(NAME_TZ_GMT);
    /**
     * Read once when the class loads, so a later change to the JVM default zone is not reflected
     * here.
     */
    public static final TimeZone LOCAL_TIME_ZONE = TimeZone.getDefault();

    /*
     * Explicit zero offsets, kept verbatim by tzOffsetString.
     */
    public static final String PLUS_UTC = "+00:00";
    public static final String MINUS_UTC = "-00:00";

    /**
     * Protected rather than private so converter classes can subclass this holder of static
     * helpers.
     */
    protected DateTimeUtil() { }

    /**
     * Returns the index just after the separator, so the caller continues parsing from there; a
     * wrong character reports the type and expected format rather than the offending character.
     */
    protected static int parseSeparator(String input, int offset, char separator,
            String type, String format) throws BotConstructionException {
        // An offset at or past the end of input is reported as a BotConstructionException.
        if ((offset >= input.length()) || (input.charAt(offset) != separator)) {
            throw new BotConstructionException(makeErrorMessage(type, format));
        }
        return offset + 1;
    }

    /**
     * Reads exactly two digits at offset, checks them against max, stores them in the given
     * Calendar field and returns offset + 2.
     */
    protected static int parse2DigitField(String input, int offset, Calendar cal,
            int field, int max) throws BotConstructionException {
        int value = get2DigitInt(input, offset, fieldName(field), max);
        // Month and day have a lower bound of 1 in addition to the upper limit get2DigitInt
        // enforces, so "00" is rejected for them but allowed for hours, minutes and seconds.
        if (((field == Calendar.MONTH) || (field == Calendar.DATE)) && (value < 1)) {
            throw new BotConstructionException("Value " + value + " is below limit (1) for " + fieldName(field));
        }
        if (field == Calendar.MONTH) {
            // Calendar months are zero-based, so input "03" is stored as 2; getCalendarMonth adds
            // the 1 back when formatting.
            value--;
        }
        cal.set(field, value);
        return offset + 2;
    }

    protected static int parseSeparatedDigits(String input, int offset, char separator,
            Calendar cal, int field, int max, String type, String format)
                throws BotConstructionException {
        offset = parseSeparator(input, offset, separator, type, format);
        return parse2DigitField(input, offset, cal, field, max);
    }

    /**
     * Parses HH:mm:ss with hours limited by the caller's maxHours, minutes to 59 and seconds to
     * 60, returning the index after the seconds.
     */
    protected static int parseTime(String input, int offset, DateTimeCalendar cal, int maxHours,
            String type, String format) throws BotConstructionException {
        offset = parse2DigitField(input, offset, cal, Calendar.HOUR_OF_DAY, maxHours);
        offset = parseSeparatedDigits(input, offset, ':', cal, Calendar.MINUTE, MAX_MINUTES,
                type, format);
        return parseSeparatedDigits(input, offset, ':', cal, Calendar.SECOND, MAX_SECONDS,
                type, format);
    }

    /**
     * Parses an optional '.' followed by digits; maxDigits > 0 stops after that many digits, while
     * 0 or less reads every following digit.
     */
    protected static int parseFraction(String input, int offset, DateTimeCalendar cal, int maxDigits)
            throws BotConstructionException {
        int limit = input.length();
        if ((offset < limit) && (input.charAt(offset) == '.')) {
            offset++;
            int len = 0;
            long fract = 0;
            long divisor = 1;
            char ch = offset < limit ? input.charAt(offset) : ' ';
            boolean moreDigits = Character.isDigit(ch);
            while (moreDigits) {
                // Only the first twelve digits (picosecond precision) are accumulated; further
                // digits are still consumed and counted but ignored.
                if (len++ < PICO_DIGITS) {
                    fract *= 10;
                    fract += ch - '0';
                    divisor *= 10;
                }
                offset++;
                if ((maxDigits > 0) && (len == maxDigits)) {
                    moreDigits = false;
                } else if (offset < limit) {
                    ch = input.charAt(offset);
                    moreDigits = Character.isDigit(ch);
                } else {
                    moreDigits = false;
                }
            }
            // A '.' with no digit after it is an error rather than a zero fraction.
            if (len == 0) {
                throw new BotConstructionException("Missing fraction digits following decimal");
            }
            /*
               * compute and store milliseconds
               */
            long millis = (fract * 1000) / divisor;
            // Example ".1234567": fract is 1234567 and divisor is 10^7, so millis = 1234567000 /
            // 10^7 = 123.
            cal.set(Calendar.MILLISECOND, (int) millis);
            // With more than three digits the fraction is scaled up to twelve digits and stored as
            // picoseconds; for ".1234567" it is multiplied by 10 five times, giving 123456700000.
            // With three or fewer digits the calendar's picosecond value is not set here.
            if (len > 3) {
                while (len++ < PICO_DIGITS) {
                    fract *= 10;
                }
                cal.setPicoSeconds(fract);
            }
        } else {
            // No fraction present, so milliseconds are cleared to zero.
            cal.set(Calendar.MILLISECOND, 0);
        }
        return offset;
    }

    /**
     * A zone is optional at the end of input, but any character present must begin a valid Z or
     * signed offset.
     */
    protected static int parseTimeZone(String input, int offset, DateTimeCalendar cal, boolean mandatoryMinutes,
            String type, String format) throws BotConstructionException {
        if (offset < input.length()) {
            int start = offset;
            offset = extractTimeZone(input, offset, mandatoryMinutes);
            // An unchanged index means the character was neither 'Z' nor a sign.
            if (offset == start) {
                throw new BotConstructionException(makeErrorMessage(type, format));
            }
            String tzString = input.substring(start, offset);
            // The calendar keeps both the GMT-based zone and the exact text, so "+00:00" and "Z"
            // can be written back as they were read.
            cal.setAppliedTimeZone(timeZoneFromOffsetString(tzString), tzString);
        }
        return offset;
    }

    protected static int getCalendarDay(Calendar cal) {
        return cal.get(Calendar.DATE);
    }

    protected static int getCalendarMonth(Calendar cal) {
        return cal.get(Calendar.MONTH) + 1;
    }

    protected static int getCalendarHour(Calendar cal) {
        return cal.get(Calendar.HOUR_OF_DAY);
    }

    protected static int getCalendarMinutes(Calendar cal) {
        return cal.get(Calendar.MINUTE);
    }

    protected static int getCalendarSeconds(Calendar cal) {
        return cal.get(Calendar.SECOND);
    }

    protected static void append2DigitField(StringBuilder buf, int value) {
        if (value < 10) {
            buf.append('0');
        }
        buf.append(value);
    }

    /**
     * Writes the year with a leading '-' for BC and zero-padded to at least four digits, e.g. year
     * 45 BC becomes "-0045" and year 12345 stays "12345".
     */
    protected static void appendYear(StringBuilder outputBuffer, Calendar cal) {
        int era = cal.get(Calendar.ERA);
        if (era == GregorianCalendar.BC) {
            outputBuffer.append('-');
        }
        int year = cal.get(Calendar.YEAR);
        String yearStr = String.valueOf(year);
        for (int i = yearStr.length(); i < 4; i++) {
            outputBuffer.append('0');
        }
        outputBuffer.append(yearStr);
    }

    /**
     * Writes HH:mm:ss, then '.' and the caller-supplied fraction text only when that text is
     * non-empty.
     */
    protected static void appendTime(StringBuilder outputBuffer, Calendar cal, String fractionString) {
        append2DigitField(outputBuffer, getCalendarHour(cal));
        outputBuffer.append(":");
        append2DigitField(outputBuffer, getCalendarMinutes(cal));
        outputBuffer.append(":");
        append2DigitField(outputBuffer, getCalendarSeconds(cal));

        if (fractionString.length() > 0) {
            outputBuffer.append('.');
            outputBuffer.append(fractionString);
        }
    }

    /**
     * GMT-based, non-lenient format so dates parse and print without local offset shifts and
     * out-of-range fields are rejected.
     */
    public static SimpleDateFormat makeIODateOnlyFormat(String format) {
        SimpleDateFormat df = new SimpleDateFormat(format);
        df.setTimeZone(GMT_ZONE);
        df.setLenient(false);
        return df;
    }

    /**
     * Non-lenient like makeIODateOnlyFormat, but it keeps SimpleDateFormat's default time zone.
     */
    public static SimpleDateFormat makeLocalDateTimeFormat(String format) {
        SimpleDateFormat df = new SimpleDateFormat(format);
        df.setLenient(false);
        return df;
    }

    /**
     * Interprets the instant in GMT so the date fields do not move with the local zone.
     */
    public static Calendar makeDateOnlyCalendar(long time) {
        Calendar cal = new GregorianCalendar(GMT_ZONE);
        cal.setTimeInMillis(time);
        return cal;
    }

    public static Calendar makeNoTimeZoneCalendar(long time) {
        Calendar cal = new GregorianCalendar(LOCAL_TIME_ZONE);
        cal.setTimeInMillis(time);
        return cal;
    }

    /**
     * Uses the value's own zone and zone text when it has one, otherwise the no-argument
     * constructor, and carries over both the millisecond instant and the picoseconds.
     */
    public static DateTimeCalendar makeWallClockCalendar(TemporalValue value) {
        DateTimeCalendar cal = value.isTimeZoned() ? new DateTimeCalendar(value.getTimeZone(), value.getTimeZoneString())
            : new DateTimeCalendar();
        cal.setTimeInMillis(value.getTimeOnTimeLine());
        cal.setPicoSeconds(value.getPicoSeconds());
        return cal;
    }

    /**
     * Same as makeWallClockCalendar but always uses the no-argument DateTimeCalendar constructor,
     * whatever the value's zone.
     */
    public static DateTimeCalendar makeLocalCalendar(TemporalValue value) {
        DateTimeCalendar cal = new DateTimeCalendar();
        cal.setTimeInMillis(value.getTimeOnTimeLine());
        cal.setPicoSeconds(value.getPicoSeconds());
        return cal;
    }

    /**
     * Zoned values are viewed in GMT and unzoned ones in the default zone captured at class load;
     * picoseconds are not carried.
     */
    public static Calendar makeUTCCalendar(TemporalValue value) {
        Calendar cal = new GregorianCalendar(value.isTimeZoned() ? GMT_ZONE : LOCAL_TIME_ZONE);
        cal.setTimeInMillis(value.getTimeOnTimeLine());
        return cal;
    }

    /**
     * Returns "" for no zone, the given text when it is an explicit "+00:00" or "-00:00", "Z" for
     * any other zero offset on that date, and otherwise a signed offset such as "-05:00" for
     * -18000000 ms.
     */
    public static String tzOffsetString(TimeZone tz, String stipulatedTZString, long date) {
        String tzString;
        if (tz == null) {
            tzString = "";
        } else if (PLUS_UTC.equals(stipulatedTZString) || MINUS_UTC.equals(stipulatedTZString)) {
            tzString = stipulatedTZString;
        } else {
            int milliOffset = tz.getOffset(date);
            tzString = (milliOffset == 0 ? "Z" : offsetToString(milliOffset));
        }
        return tzString;
    }

    /**
     * True only for Z or a sign with both hours and minutes that spans the whole string: "Z" and
     * "+05:30" pass, "+05" throws and so returns false, "Z1" leaves a character unconsumed.
     */
    public static boolean isValidTZOffset(String tzString) {
        if ((tzString == null) || (tzString.length() == 0)) {
            return false;
        }
        try {
            int length = extractTimeZone(tzString, 0, true);
            if (length == tzString.length()) {
                return true;
            }
        } catch (BotConstructionException ignored) {
        }
        return false;
    }

    /**
     * "Z" maps to plain "GMT"; any other text is appended, so "+05:30" becomes the ID "GMT+05:30".
     */
    public static TimeZone timeZoneFromOffsetString(String offset) {
        String id = DateTimeUtil.NAME_TZ_GMT;
        if (!"Z".equals(offset)) {
            id = id + offset;
        }
        return TimeZone.getTimeZone(id);

    }

    /**
     * Counts every character except single quotes, so "yyyy'T'HH" gives 7.
     */
    public static int workingFormatLength(String format) {
        int working = 0;
        for (int x = 0; x < format.length(); x++) {
            char ch = format.charAt(x);
            if (ch != '\'') {
                working++;
            }
        }
        return working;
    }

    /**
     * Drops quoted text together with its quotes, so "yyyy'T'HH" becomes "yyyyHH".
     */
    public static String removeLiterals(String format) {
        StringBuilder sb = new StringBuilder();
        boolean inLiteral = false;
        for (int x = 0; x < format.length(); x++) {
            char ch = format.charAt(x);
            /*
             * Single quotes toggle quoted literal text; quoted characters are dropped.
             */
            if (ch == '\'') {
                inLiteral = !inLiteral;
            } else if (!inLiteral) {
                sb.append(ch);
            }
        }
        return sb.toString();
    }

    /**
     * For type "date" and format "yyyy-MM-dd" this yields: Not a valid date in format
     * "yyyy-MM-dd".
     */
    public static String makeErrorMessage(String type, String allowedFormat) {
        StringBuilder sb = new StringBuilder("Not a valid ");
        sb.append(type);
        sb.append(" in format \"");
        sb.append(allowedFormat);
        sb.append("\".");
        return sb.toString();
    }

    /*
     * Return a readable name for the specified Calendar field ID.
     */
    protected static String fieldName(int idx) {
        String name;
        switch (idx) {
            case Calendar.MONTH:
                name = "Month";
                break;
            case Calendar.DATE:
                name = "Day";
                break;
            case Calendar.YEAR:
                name = "Year";
                break;
            case Calendar.HOUR_OF_DAY:
            // Both hour fields share one label for error messages.
            case Calendar.HOUR:
                name = "Hours";
                break;
            case Calendar.MINUTE:
                name = "Minutes";
                break;
            case Calendar.SECOND:
                name = "Seconds";
                break;
            default:
                name = "unknown";
                break;
        }
        return name;
    }

    /**
     * This sub-field comes in one of two forms.
     *  <p>
     *  (Z|(+|-)HH:mm)
     * @return index one past the last character matched
     */
    private static int extractTimeZone(String input, int offset, boolean mandatoryMinutes)
    throws BotConstructionException {
        // Any character other than 'Z', '+' or '-' leaves the index unchanged, which callers
        // detect as a missing zone.
        char ch = input.charAt(offset);
        switch (ch) {
            case 'Z':
                offset++;
                break;
            case '+':
            case '-':
                // either sign is accepted
                offset++; // sign
                // The hours and minutes are only range-checked here; the caller rebuilds the zone
                // from the matched text.
                get2DigitInt(input, offset, "Timezone Hours", MAX_TZ_HOURS);
                offset += 2;
                if ((offset < input.length()) && (input.charAt(offset) == ':')) {
                    offset++;   // colon
                    get2DigitInt(input, offset, "TimeZone Minutes", MAX_MINUTES);
                    offset += 2;
                } else if (mandatoryMinutes) {
                    throw new BotConstructionException("Missing mandatory Timezone Minutes");
                }
            default:
                break;
        }
        return offset;
    }

    private static String offsetToString(int milliOffset) {
        StringBuilder sb = new StringBuilder();
        // Integer division drops leftover seconds; 19800000 ms is 330 minutes, written as
        // "+05:30".
        int minutes = (milliOffset / MILLI_MINUTE_CVT);
        if (minutes < 0) {
            sb.append('-');
            minutes *= -1;
        } else {
            // we have no context indicating the "correct" polarity of
            // zero minutes, so we lean toward "+00:00" instead of "-00:00"
            sb.append('+');
        }
        append2DigitField(sb, minutes / 60);
        sb.append(':');
        append2DigitField(sb, minutes % 60);
        return sb.toString();
    }

    /**
     * Requires two characters at offset, both digits, with a value no greater than max; there is
     * no lower bound here.
     */
    private static int get2DigitInt(String input, int offset, String fieldName, int max)
            throws BotConstructionException {
        if (input.length() < (offset + 2)) {
            throw new BotConstructionException(TOO_SHORT);
        }
        char ch1 = input.charAt(offset);
        char ch2 = input.charAt(offset + 1);
        if (!Character.isDigit(ch1) || !Character.isDigit(ch2)) {
            throw new BotConstructionException("Non-numeric value in " + fieldName);
        }
        int value = ch1 - '0';
        value *= 10;
        value += ch2 - '0';
        if (value > max) {
            throw new BotConstructionException("Value " + value + " exceeds limit (" + max + ") for " + fieldName);
        }
        return value;
    }
}
