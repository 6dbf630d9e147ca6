/*
 * Adapts time-of-day values. objectFromObject turns TimeWithoutDate, DateTime and java.util.Date,
 * including java.sql.Time, into TimeWithoutDate. sqlFromTransformer writes them back as
 * java.sql.Time for the single TIME column type.
 */
package com.zenvavio.transformer.mom.bots;

import java.sql.Time;
import java.sql.Types;
import java.util.Date;

public class TimeBOT extends BOTValueAdapter
{
    private static final Class[] SOURCE_CLASSES = {Time.class, TimeWithoutDate.class, DateTime.class};

    public Class[] getSourceClasses()
    {
        return SOURCE_CLASSES;
    }

    public Class getValueClass()
    {
        return TimeWithoutDate.class;
    }

    public Object objectFromObject(Object x)
    {
        if (x instanceof TimeWithoutDate) return x;
        if (x instanceof DateTime) return ((DateTime) x).extractTime();
        // java.sql.Time extends Date, so it is handled here; the constructor pins the date and
        // drops anything below the millisecond.
        if (x instanceof Date) return new TimeWithoutDate(((Date) x).getTime());
		throw new ClassCastException("Cannot create Time from "+x.getClass().getName());
    }

    public int compareTo(Object o1, Object o2) throws ClassCastException
    {
        // Only the second operand is converted; the first must already be a TimeWithoutDate or the
        // cast fails.
        return ((TimeWithoutDate)o1).compareTo((TimeWithoutDate)objectFromObject(o2));
    }

    private static final int[] SQL_TYPES = {Types.TIME};

    public int[] getSqlTypes()
    {
        return SQL_TYPES;
    }

    public Object sqlFromTransformer(Object transformerValue)
    {
        if (transformerValue == null) return null;
        TimeWithoutDate transformerTime = (TimeWithoutDate) transformerValue;
        // The milliseconds carry the pinned date of year 1, and any picoseconds beyond the
        // millisecond are not passed to Time.
        return new Time(transformerTime.getTimeOnTimeLine());
    }

}
