/*
 * Supplies date-time pattern strings, most with a matching DateTimeFormatter constant, plus static
 * helpers that build, adjust and compare java.util.Calendar values. The getCalendar overloads
 * start from a cleared default-zone Calendar, so any field they don't set keeps its epoch default.
 * The time-of-day setters and checks use each field's actual minimum or maximum rather than fixed
 * numbers. The set methods change the Calendar passed in, while the get methods and
 * subtractDaysFromCalendar return new instances, so a caller sharing a Calendar must clone it
 * before calling a setter.
 */
package com.zenvavio.util;

import java.time.format.DateTimeFormatter;
import java.util.Calendar;
import java.util.Date;

/**
 * WARNING: Calendar is MUTABLE and as such must be used with care.
 */
public class CalendarUtils {

    /**
     * Some patterns, such as this one, have no FORMATTER constant, so callers must build their own
     * formatter from the string.
     */
    public static final String PATTERN_DATE_YM = "yyyyMM";

    public static final String PATTERN_DATE_YMD = "yyyyMMdd";
    /**
     * DateTimeFormatter instances are immutable and thread-safe, so these shared constants can be
     * used from any thread without copying.
     */
    public static final DateTimeFormatter FORMATTER_DATE_YMD = DateTimeFormatter.ofPattern(PATTERN_DATE_YMD);

    public static final String PATTERN_DATE_YMD_TIME = "yyyyMMddHHmmss";
    public static final DateTimeFormatter FORMATTER_DATE_YMD_TIME = DateTimeFormatter.ofPattern(PATTERN_DATE_YMD_TIME);

    public static final String PATTERN_DATE_DMY_WITH_HYPHEN = "dd-MM-yyyy";
    public static final DateTimeFormatter FORMATTER_DATE_DMY_WITH_HYPHEN = DateTimeFormatter.ofPattern(PATTERN_DATE_DMY_WITH_HYPHEN);

    public static final String PATTERN_DATE_DMY_WITH_SLASH = "dd/MM/yyyy";
    public static final DateTimeFormatter FORMATTER_DATE_DMY_WITH_SLASH = DateTimeFormatter.ofPattern(PATTERN_DATE_DMY_WITH_SLASH);

    public static final String PATTERN_DATE_DMY_TIME_WITH_HYPHEN = "dd-MM-yyyy HH:mm:ss";

    /**
     * The pattern is private, so only the compiled formatter is exposed for this layout.
     */
    private static final String PATTERN_DATE_DMY_TIME_WITH_SLASH = "dd/MM/yyyy HH:mm:ss";
    public static final DateTimeFormatter FORMATTER_DATE_DMY_TIME_WITH_SLASH = DateTimeFormatter.ofPattern(PATTERN_DATE_DMY_TIME_WITH_SLASH);

    public static final String PATTERN_DATE_YMD_WITH_HYPHEN = "yyyy-MM-dd";

    public static final String PATTERN_DATE_YMD_TIME_WITH_HYPHEN_AND_T = "yyyy-MM-dd'T'HH:mm:ss";
    public static final DateTimeFormatter FORMATTER_DATE_YMD_TIME_WITH_HYPHEN_AND_T = DateTimeFormatter.ofPattern(PATTERN_DATE_YMD_TIME_WITH_HYPHEN_AND_T);

    private static final String PATTERN_DATE_YMD_TIME_WITH_SLASH = "yyyy/MM/dd HH:mm:ss";
    public static final DateTimeFormatter FORMATTER_DATE_YMD_TIME_WITH_SLASH = DateTimeFormatter.ofPattern(PATTERN_DATE_YMD_TIME_WITH_SLASH);

    public static final String PATTERN_TIME = "HHmmss";
    public static final DateTimeFormatter FORMATTER_TIME = DateTimeFormatter.ofPattern(PATTERN_TIME);

    public static final String PATTERN_TIME_WITH_SEPARATOR = "HH:mm:ss";
    public static final DateTimeFormatter FORMATTER_TIME_WITH_SEPARATOR = DateTimeFormatter.ofPattern(PATTERN_TIME_WITH_SEPARATOR);

    private CalendarUtils() {
        // do nothing
    }

    /**
     * The month argument is 1-based while Calendar.MONTH is 0-based, so month 3 is stored as 2;
     * the time of day comes out as 00:00:00.000.
     */
    public static Calendar getCalendar(int day, int month, int year) {
        final Calendar cal = Calendar.getInstance();
        // Clearing drops the current time that getInstance filled in; without it the result would
        // carry today's hour, minute and millisecond.
        cal.clear();
        cal.set(Calendar.DAY_OF_MONTH, day);
        cal.set(Calendar.MONTH, month - 1);
        cal.set(Calendar.YEAR, year);
        return cal;
    }

    public static Calendar getCalendar(int day, int month, int year, int hour, int minutes, int seconds) {
        return getCalendar(day, month, year, hour, minutes, seconds, 0);
    }

    /**
     * The hour is set through HOUR_OF_DAY, so it is on a 0–23 clock, not split into AM and PM.
     */
    public static Calendar getCalendar(int day, int month, int year, int hour, int minutes, int seconds,
            int milliseconds) {
        final Calendar cal = Calendar.getInstance();
        cal.clear();
        cal.set(Calendar.DAY_OF_MONTH, day);
        cal.set(Calendar.MONTH, month - 1);
        cal.set(Calendar.YEAR, year);
        cal.set(Calendar.HOUR_OF_DAY, hour);
        cal.set(Calendar.MINUTE, minutes);
        cal.set(Calendar.SECOND, seconds);
        cal.set(Calendar.MILLISECOND, milliseconds);
        return cal;
    }

    /**
     * setTime fixes every field from the instant in d, in the default time zone.
     */
    public static Calendar getCalendar(Date d) {
        final Calendar cal = Calendar.getInstance();
        cal.clear();
        cal.setTime(d);
        return cal;
    }

    /**
     * Treats millis as milliseconds since the epoch and delegates through a Date.
     */
    public static Calendar getCalendar(long millis) {
        return getCalendar(new Date(millis));
    }

    /**
     * @return A new Calendar corresponding to the start of the day, at midnight.
     */
    public static Calendar getMidnightToday() {
        // setTimeInMillis fills every field with the current time, so the result matches
        // getBeginningOfDayToday even though clear is not called first.
        Calendar result = Calendar.getInstance();
        result.setTimeInMillis(System.currentTimeMillis());
        setMidnight(result);
        return result;
    }

    /**
     * @return A new Calendar corresponding to the end of day, at 23:59:59.999.
     */
    public static Calendar getEndOfDayToday() {
        // The result is 23:59:59.999 of the current day in the default zone.
        Calendar result = Calendar.getInstance();
        result.clear();
        result.setTimeInMillis(System.currentTimeMillis());
        setEndOfDay(result);
        return result;
    }

    /**
     * @return A new Calendar corresponding to the beginning of day, at midnight 00:00:00.000.
     */
    public static Calendar getBeginningOfDayToday() {
        Calendar result = Calendar.getInstance();
        result.clear();
        result.setTimeInMillis(System.currentTimeMillis());
        setBeginningOfDay(result);
        return result;
    }

    /**
     * @return A new Calendar corresponding to the beginning of day, at midnight 00:00:00:000
     */
    public static Calendar getStartOfDayToday() {
        return getBeginningOfDayToday();
    }

    /**
     * Alters the passed calendar to be the beginning of the day (00:00:00.000).
     */
    public static void setBeginningOfDay(Calendar calendar) {
        // For these fields the actual minimum is 0, so each time field becomes zero while the date
        // is kept.
        calendar.set(Calendar.HOUR_OF_DAY, calendar.getActualMinimum(Calendar.HOUR_OF_DAY));
        calendar.set(Calendar.MINUTE, calendar.getActualMinimum(Calendar.MINUTE));
        calendar.set(Calendar.SECOND, calendar.getActualMinimum(Calendar.SECOND));
        calendar.set(Calendar.MILLISECOND, calendar.getActualMinimum(Calendar.MILLISECOND));
    }

    /**
     * Alters the passed calendar to be the beginning of the day (00:00:00.000).
     */
    public static void setStartOfDay(Calendar calendar) {
        setBeginningOfDay(calendar);
    }

    /**
     * Alters the passed calendar to be midnight at the start of its day (00:00:00.000).
     */
    public static void setMidnight(Calendar calendar) {
        setBeginningOfDay(calendar);
    }

    /**
     * Alters the passed calendar to be the end of day time, e.g. 23:59:59.999.
     */
    public static void setEndOfDay(Calendar calendar) {
        // The actual maxima are 23, 59, 59 and 999, which gives the last millisecond of the same
        // date.
        calendar.set(Calendar.HOUR_OF_DAY, calendar.getActualMaximum(Calendar.HOUR_OF_DAY));
        calendar.set(Calendar.MINUTE, calendar.getActualMaximum(Calendar.MINUTE));
        calendar.set(Calendar.SECOND, calendar.getActualMaximum(Calendar.SECOND));
        calendar.set(Calendar.MILLISECOND, calendar.getActualMaximum(Calendar.MILLISECOND));
    }

    /**
     * Counts whole elapsed 24-hour blocks between the two instants, not calendar-date changes;
     * division truncates toward zero, so 36 hours gives 1 and minus 36 hours gives -1.
     */
    public static int getDifferenceInDays(Calendar from, Calendar to) {
        final long fromMillis = from.getTimeInMillis();
        final long toMillis = to.getTimeInMillis();
        final long diff = toMillis - fromMillis;
        // 86,400,000 is computed in int arithmetic, which fits without overflow before widening to
        // long.
        final long MILLIS_IN_DAY = 1000 * 60 * 60 * 24;
        final long amountInDays = diff / MILLIS_IN_DAY;
        return (int) amountInDays;
    }

    /**
     * @return True if the time of day is set to the first millisecond of the day, i.e. 00:00:00.000
     */
    public static boolean isStartOfDay(Calendar calendar) {
        // Checks only the four time fields; the date part plays no role in the result.
        return calendar.get(Calendar.HOUR_OF_DAY) == calendar.getActualMinimum(Calendar.HOUR_OF_DAY)
                && calendar.get(Calendar.MINUTE) == calendar.getActualMinimum(Calendar.MINUTE)
                && calendar.get(Calendar.SECOND) == calendar.getActualMinimum(Calendar.SECOND)
                && calendar.get(Calendar.MILLISECOND) == calendar.getActualMinimum(Calendar.MILLISECOND);
    }

    /**
     * @return True if the time of day is set to the first millisecond of the day, i.e. 00:00:00.000
     */
    public static boolean isBeginningOfDay(Calendar calendar) {
        return isStartOfDay(calendar);
    }

    /**
     * Holds only at exactly 23:59:59.999; any earlier millisecond returns false.
     */
    public static boolean isEndOfDay(Calendar calendar) {
        return calendar.get(Calendar.HOUR_OF_DAY) == calendar.getActualMaximum(Calendar.HOUR_OF_DAY)
                && calendar.get(Calendar.MINUTE) == calendar.getActualMaximum(Calendar.MINUTE)
                && calendar.get(Calendar.SECOND) == calendar.getActualMaximum(Calendar.SECOND)
                && calendar.get(Calendar.MILLISECOND) == calendar.getActualMaximum(Calendar.MILLISECOND);
    }

    /**
     * Cloning leaves the caller's Calendar untouched; adding to DAY_OF_YEAR carries across month
     * and year ends, and a negative days moves the date forward.
     */
    public static Calendar subtractDaysFromCalendar(Calendar cal, int days) {
        final Calendar result = (Calendar) cal.clone();
        result.add(Calendar.DAY_OF_YEAR, -days);
        return result;
    }

}
