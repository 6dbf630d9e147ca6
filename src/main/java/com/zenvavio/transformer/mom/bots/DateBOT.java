package com.zenvavio.transformer.mom.bots;

import java.sql.Types;
import java.util.Date;

/**
 * Adapter whose transformer value is DateWithoutTime, accepting SQL Date, DateTime and other Date
 * values.
 */
public class DateBOT extends BOTValueAdapter
{
    private static final Class[] SOURCE_CLASSES = {java.sql.Date.class, DateWithoutTime.class, DateTime.class};

    public Class[] getSourceClasses()
    {
        return SOURCE_CLASSES;
    }

    public Class getValueClass()
    {
        return DateWithoutTime.class;
    }

    /**
     * Any other class throws ClassCastException. A null argument throws NullPointerException,
     * because the message reads its class.
     */
    public Object objectFromObject(Object x)
    {
        if (x instanceof DateWithoutTime) return x;
        // A DateTime keeps its own zone; any other Date gives its local date.
        if (x instanceof DateTime) return ((DateTime) x).extractDate();
        if (x instanceof Date) return new DateWithoutTime(((Date) x).getTime());
        throw new ClassCastException("Cannot create Date from "+x.getClass().getName());
    }

    public int compareTo(Object o1, Object o2) throws ClassCastException
    {
        // Only the second argument is converted; the first must already be a DateWithoutTime.
        return ((DateWithoutTime)o1).compareTo((DateWithoutTime)objectFromObject(o2));
    }

    private static final int[] SQL_TYPES = {Types.DATE};

    public int[] getSqlTypes()
    {
        return SQL_TYPES;
    }

    public Object sqlFromTransformer(Object transformerValue)
    {
        // A null transformer value is passed through as SQL NULL.
        if (transformerValue == null) return null;
        // Anything but a DateWithoutTime, a DateTime included, throws ClassCastException here.
        DateWithoutTime transformerDate = (DateWithoutTime) transformerValue;
        // JDBC dates are local midnight of the date, which is how DateWithoutTime(long) reads them
        // back; the zone is dropped.
        return new java.sql.Date(transformerDate.clearTimeZone().expandToDateTime().getTimeOnTimeLine());
    }

}
