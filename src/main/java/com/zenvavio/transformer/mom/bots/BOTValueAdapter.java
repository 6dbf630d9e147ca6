package com.zenvavio.transformer.mom.bots;

import com.zenvavio.transformer.mom.BotConstructionException;
import com.zenvavio.transformer.mom.DataException;

import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Base of the business object type adapters. Each holds its values as one value class, converts
 * values of other classes to it, compares them, and moves them to and from JDBC.
 */
public abstract class BOTValueAdapter
{
    /**
     * Zero-length, so the one shared instance can be returned to every caller without being
     * altered.
     */
    private static final Class[] NO_SOURCE_CLASSES = {};
    private static final int[] NO_SQL_TYPES = {};

    /**
     * The class of every value this adapter holds.
     */
    public abstract Class getValueClass();

    /**
     * Classes besides the value class whose instances objectFromObject accepts.
     */
    public Class[] getSourceClasses()
    {
        return NO_SOURCE_CLASSES;
    }

    /**
     * Converts x to the value class; an unsupported class throws ClassCastException.
     */
    public abstract Object objectFromObject(Object x);

    public abstract int compareTo(Object o1, Object o2) throws ClassCastException;

    /**
     * Whether values of the class can be taken in: the value class, a source class, or a subclass
     * of either.
     */
    public boolean isInputConsistent(Class<?> clazz)
    {
        // Takes clazz when it is a subclass of the value class. For example, with value class
        // Number, Integer is accepted.
        if (getValueClass().isAssignableFrom(clazz)) return true;
        for (Class<?> source : getSourceClasses())
        {
            if (source.isAssignableFrom(clazz)) return true;
        }
        return false;
    }

    /**
     * Whether the values held can be given out as the class, that is the class is the value class
     * or one of its supertypes.
     */
    public boolean isOutputConsistent(Class<?> clazz)
    {
        // The check runs the other way from isInputConsistent. With value class Integer, Number
        // and Object pass here, but Number fails there unless a source class covers it.
        return clazz.isAssignableFrom(getValueClass());
    }

    /**
     * The java.sql.Types read into this adapter; the first is the default for parameters.
     */
    public int[] getSqlTypes()
    {
        // Empty by default, so getBOTValueAdapterForSqlType never picks an adapter that does not
        // override this.
        return NO_SQL_TYPES;
    }

    public boolean isBinary()
    {
        return false;
    }

    /**
     * The JDBC object for a transformer value; by default the value itself.
     */
    public Object sqlFromTransformer(Object transformerValue) throws DataException
    {
        return transformerValue;
    }

    /**
     * The JDBC object for a transformer value bound as the given SQL type.
     */
    public Object sqlFromTransformer(int sqlType, Object transformerValue) throws DataException
    {
        return sqlFromTransformer(transformerValue);
    }

    /**
     * Binds the value at the 1-based index as the given SQL type; serves callable statements too.
     */
    public void sqlFromTransformer(PreparedStatement ps, int index, int sqlType, Object value) throws DataException,
        SQLException
    {
        // The SQL type is passed as the target type of setObject, so the driver converts to it.
        ps.setObject(index, sqlFromTransformer(sqlType, value), sqlType);
    }

    public Object transformerFromSql(CallableStatement cs, int index)
        throws BotConstructionException, SQLException
    {
        // Goes through transformerFromSqlObject, so SQL NULL gives null rather than reaching
        // objectFromObject.
        return transformerFromSqlObject(cs.getObject(index));
    }

    public Object transformerFromSql(ResultSet rs, int index)
        throws BotConstructionException, SQLException
    {
        return transformerFromSqlObject(rs.getObject(index));
    }

    private Object transformerFromSqlObject(Object sqlObject)
    {
        // SQL NULL stays null.
        return (sqlObject == null) ? null : objectFromObject(sqlObject);
    }
}
