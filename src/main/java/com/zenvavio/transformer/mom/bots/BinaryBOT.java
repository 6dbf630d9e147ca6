package com.zenvavio.transformer.mom.bots;

import com.zenvavio.transformer.mom.BotConstructionException;
import com.zenvavio.transformer.mom.DataException;

import java.io.ByteArrayInputStream;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Arrays;

/**
 * Adapter whose transformer value is a byte array; BLOB columns are read in full and written as a
 * binary stream.
 */
public class BinaryBOT extends BOTValueAdapter
{
    /**
     * Blob is taken as a source so that BLOB column values convert to byte arrays.
     */
    private static final Class<?>[] SOURCE_CLASSES = {Blob.class};

    public Class<?>[] getSourceClasses()
    {
        return SOURCE_CLASSES;
    }

    public Class<?> getValueClass()
    {
        return byte[].class;
    }

    public boolean isBinary()
    {
        return true;
    }

    public Object objectFromObject(Object x)
    {
        if (x instanceof byte[]) return x;
        if (x instanceof Blob)
        {
            try
            {
                return getSqlObject(x);
            }
            catch (SQLException e)
            {
                // objectFromObject declares no checked exception, so the SQLException is wrapped
                // in a ClassCastException and kept as its cause.
                ClassCastException cce = new ClassCastException("Cannot read byte[] from "+x.getClass().getName());
                cce.initCause(e);
                throw cce;
            }
        }
        // A null argument throws NullPointerException here.
        throw new ClassCastException("Cannot create byte[] from "+x.getClass().getName());
    }

    public int compareTo(Object o1, Object o2) throws ClassCastException
    {
        // Bytes compare unsigned, so the order is that of their hex text; a prefix sorts first.
        return Arrays.compareUnsigned((byte[]) objectFromObject(o1), (byte[]) objectFromObject(o2));
    }

    /**
     * BINARY comes first, so it is the default type for parameters. BinaryBOT is last in ADAPTERS,
     * so it owns these types only when no earlier adapter lists them.
     */
    private static final int[] SQL_TYPES = {Types.BINARY, Types.VARBINARY, Types.LONGVARBINARY, Types.BLOB};

    @Override
    public int[] getSqlTypes()
    {
        return SQL_TYPES;
    }

    public void sqlFromTransformer(PreparedStatement ps, int index, int sqlType, Object value) throws DataException,
        SQLException
    {
        // BLOB gets a binary stream sized by the array length; a null value throws
        // NullPointerException here.
        if (sqlType == Types.BLOB)
        {
            byte[] bytes = (byte[]) value;
            ps.setBinaryStream(index, new ByteArrayInputStream(bytes), bytes.length);
        }
        else
        {
            // Other binary types bind the array through setObject with that SQL type.
            super.sqlFromTransformer(ps, index, sqlType, value);
        }
    }

    public Object transformerFromSql(CallableStatement cs, int index)
        throws BotConstructionException, SQLException
    {
        // Overrides the base so that a Blob is read in full. SQL NULL still gives null.
        return getSqlObject(cs.getObject(index));
    }

    public Object transformerFromSql(ResultSet rs, int index)
        throws BotConstructionException, SQLException
    {
        return getSqlObject(rs.getObject(index));
    }

    private Object getSqlObject(Object sqlObject) throws SQLException
    {
        if (sqlObject == null)
        {
            return null;
        }
        else if (sqlObject instanceof Blob)
        {
            Blob b = (Blob) sqlObject;
            // Blob positions are 1-based; the length is cast to int, so only BLOBs up to
            // Integer.MAX_VALUE bytes are read whole.
            return b.getBytes(1, (int) b.length());
        }
        else
        {
            // A byte[] from a BINARY or VARBINARY column passes through unchanged; any other class
            // throws ClassCastException.
            return objectFromObject(sqlObject);
        }
    }
}
