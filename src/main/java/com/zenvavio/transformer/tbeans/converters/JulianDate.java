package com.zenvavio.transformer.tbeans.converters;

public class JulianDate
{
	/**
	 * Julian date of the Unix epoch (1970-01-01 00:00 UTC), so millisecond zero maps to 2440587.5.
	 */
	private static final double EPOCH_OFFSET = 2440587.5;
	private static final double MILLIS_PER_DAY = 86400000;
	private static final double RJD_OFFSET = 2400000.0;
	private static final double MJD_OFFSET = 2400000.5;

	//===========================================================================
	// methods
	//===========================================================================

	/**
	 * Returns the julian date for the given time in milliseconds.
	 *
	 * @param	timeInMillis	a time in milliseconds.
	 *
	 * @return	a real number (double) representing the date.
	 */
	public static double toJulianDate(long timeInMillis)
	{
		// Example: 86400000 ms is one day after the epoch, giving 2440588.5.
		return EPOCH_OFFSET + (double) timeInMillis / MILLIS_PER_DAY;
	}

	/**
	 * Returns the time in milliseconds for the given julian date.
	 *
	 * @param	jd	a real number representing a julian date.
	 *
	 * @return	the time in milliseconds.
	 */
	public static long fromJulianDate(double jd)
	{
		// Rounds to the nearest millisecond, so a value a tiny fraction below a whole
		// millisecond still maps back to that millisecond.
		return Math.round(MILLIS_PER_DAY * (jd - EPOCH_OFFSET));
	}

	/**
	 * Returns the julian day number for this julian date.
	 *
	 * @param	timeInMillis	a time in milliseconds.
	 *
	 * @return	the julian day number for this time in milliseconds.
	 */
	public static long toJulianDayNumber(long timeInMillis)
	{
		// Floor rather than a cast, so a negative Julian date still rounds down to the earlier
		// day.
		return (long) Math.floor(toJulianDate(timeInMillis));
	}

	/**
	 * Returns the reduced julian date for the given time in milliseconds.
	 *
	 * @param	timeInMillis	a time in milliseconds.
	 *
	 * @return	a real number (double) representing the reduced julian date.
	 */
	public static double toReducedJulianDate(long timeInMillis)
	{
		// Example: the epoch gives 2440587.5 - 2400000.0 = 40587.5.
		return (toJulianDate(timeInMillis) - RJD_OFFSET);
	}

	/**
	 * Returns the time in milliseconds for the given reduced julian date.
	 *
	 * @param	rjd	a reduced julian date.
	 *
	 * @return	the time in milliseconds.
	 */
	public static long fromReducedJulianDate(double rjd)
	{
		return (fromJulianDate(rjd + RJD_OFFSET));
	}

	/**
	 * Returns the modified julian date for the given time in milliseconds.
	 *
	 * @param	timeInMillis	a time in milliseconds.
	 *
	 * @return	a real number (double) representing the date.
	 */
	public static double toModifiedJulianDate(long timeInMillis)
	{
		// Example: the epoch gives 40587.0, so modified dates start at midnight rather than noon.
		return (toJulianDate(timeInMillis) - MJD_OFFSET);
	}

	/**
	 * Returns the time in milliseconds for the given modified julian date.
	 *
	 * @param	mjd	a real number representing a modified julian date.
	 *
	 * @return	the time in milliseconds.
	 */
	public static long fromModifiedJulianDate(double mjd)
	{
		return (fromJulianDate(mjd + MJD_OFFSET));
	}

	/**
	 * Returns the given time in milliseconds as a calendar with GMT timezone.
	 *
	 * @param	timeInMillis	a time in milliseconds.
	 *
	 * @return	a calendar object for the given time.
	 */
	public static DateTimeCalendar asCalendar(long timeInMillis)
	{
		// The calendar is fixed to GMT so field values match the UTC instant.
		DateTimeCalendar cal =
		new DateTimeCalendar(DateTimeUtil.GMT_ZONE, "+00:00");
		cal.setTimeInMillis(timeInMillis);
		return cal;
	}



}
