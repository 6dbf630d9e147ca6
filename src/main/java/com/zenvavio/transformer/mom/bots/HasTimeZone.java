package com.zenvavio.transformer.mom.bots;

import java.util.TimeZone;

/**
 * A temporal value with an optional time zone. The changing methods return a new value of the
 * same type and leave this one as it was.
 */
public interface HasTimeZone<T>
{
    /**
     * Whether a zone is carried. Without one the value is read in local time, as
     * DateWithoutTime.expandToDateTime does.
     */
    boolean isTimeZoned();

    /**
     * The offset text of the zone, for example "+05:30" or "Z"; "" when the value has no zone.
     */
    String getTimeZoneString();

    /**
     * Same wall clock time in the given zone, so the instant on the time line changes.
     */
    T setTimeZone(TimeZone tz, String stipulatedTZString);

    /**
     * Same wall clock time without a zone.
     */
    T clearTimeZone();

    /**
     * Same instant expressed in the given zone, so the wall clock time changes.
     */
    T reExpressTimeZone(TimeZone tz, String stipulatedTZString);
}
