package com.zenvavio.transformer.mom.bots;

import java.sql.Timestamp;
import java.sql.Types;
import java.util.Date;

/**
 * Adapter whose transformer value is DateTime, accepting SQL Timestamp, with its nanoseconds, and
 * other Date values.
 */
public class DateTimeBOT extends BOTValueAdapter
{
    private static final Class[] SOURCE_CLASSES = {Timestamp.class, DateTime.class};

    public Class[] getSourceClasses()
    {
        return SOURCE_CLASSES;
    }

    public Class getValueClass()
    {
        return DateTime.class;
    }

    public Object objectFromObject(Object x)
    {
        if (x instanceof DateTime) return x;
        // Checked before Date, so the fraction beyond milliseconds is kept.
        if (x instanceof Timestamp)
        {
            Timestamp ts = (Timestamp) x;
            // getNanos is the whole fraction of the second, milliseconds included: 0.123456789 s
            // gives 123456789000 picoseconds.
            return new DateTime(ts.getTime(), ts.getNanos() * 1000L);
        }
        // A plain Date carries milliseconds only, so no picoseconds are set.
        if (x instanceof Date) return new DateTime(((Date) x).getTime());
        throw new ClassCastException("Cannot create DateTime from "+x.getClass().getName());
    }

    public int compareTo(Object o1, Object o2) throws ClassCastException
    {
        // Only the second argument is converted; the first must already be a DateTime.
        return ((DateTime)o1).compareTo((DateTime)objectFromObject(o2));
    }

    private static final int[] SQL_TYPES = {Types.TIMESTAMP};

    public int[] getSqlTypes()
    {
        return SQL_TYPES;
    }

    public Object sqlFromTransformer(Object transformerValue)
    {
        if (transformerValue == null) return null;
        // Anything but a DateTime throws ClassCastException.
        DateTime transformerDateTime = (DateTime) transformerValue;
        // The millisecond part set here is replaced by setNanos below, which sets the whole
        // fraction.
        Timestamp ts = new Timestamp(transformerDateTime.getTimeOnTimeLine());
        // The nanoseconds carry the whole second fraction; picoseconds beyond them are dropped.
        ts.setNanos(transformerDateTime.getNanoSeconds());
        return ts;
    }

}
