/*
 * Converters whose transformer type is DateTime, one for each external time class. Toward the
 * external object, the DateTime's timeline value becomes a Date or a Timestamp. In the other
 * direction the Date or Timestamp itself is returned, without building a DateTime.
 */
package com.zenvavio.transformer.externalobjects.socs;

import com.zenvavio.transformer.mom.DataException;
import com.zenvavio.transformer.mom.bots.DateTime;

import java.sql.Timestamp;
import java.util.Date;

public abstract class DateTimeBOT<E> extends SOCImplementingTBean<DateTime,E>
{
    public DateTimeBOT()
    {
        
    }

    @Override
    public Class<DateTime> getBotClass() {
        return DateTime.class;
    }

    public static class ToJavaUtilDate extends DateTimeBOT<Date>
    {

        @Override
        public Class<Date> getExternalObjectClass() {
            return Date.class;
        }

        @Override
        public Object transformerFromExternalObject(Date externalObject) {
            return externalObject;
        }

        @Override
        public Date externalObjectFromTransformer(DateTime transformerObject) {
            // Null maps to null; otherwise getTimeOnTimeLine() is handed to the Date constructor
            // as milliseconds since the epoch.
            return transformerObject == null ? null : 
                new Date(transformerObject.getTimeOnTimeLine());
        }
    }
    
    public static class ToSqlTimestamp extends DateTimeBOT<Timestamp>
    {
        @Override
        public Class<Timestamp> getExternalObjectClass() {
            return Timestamp.class;
        }

        @Override
        public Object transformerFromExternalObject(Timestamp externalObject) {
            return externalObject;
        }

        @Override
        public Timestamp externalObjectFromTransformer(DateTime transformerObject) throws DataException {
            try
            {
                Timestamp ts = new Timestamp(transformerObject.getTimeOnTimeLine());
                // setNanos replaces the whole fractional second, including the milliseconds set by
                // the constructor, so the sub-second part comes from getNanoSeconds alone.
                ts.setNanos(transformerObject.getNanoSeconds());
                return ts;
            }
            catch (Exception ex)
            {
                // Any failure, such as setNanos rejecting a value outside 0 to 999999999, is
                // rethrown as DataException carrying only the original message.
                throw new DataException(ex.getMessage());
            }
        }
    }
}
