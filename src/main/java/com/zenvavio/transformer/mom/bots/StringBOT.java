/*
 * Adapts string values between JDBC and the transformer, treating Clob contents as plain strings.
 * objectFromObject and both transformerFromSql methods share getSqlObject. That method reads a
 * whole Clob into a String and hands other non-null values to objectFromObject, while SQL nulls
 * stay null. On the write side CLOB parameters get a character stream and the other string types
 * go to the base adapter.
 */
package com.zenvavio.transformer.mom.bots;

import com.zenvavio.transformer.mom.BotConstructionException;
import com.zenvavio.transformer.mom.DataException;

import java.io.StringReader;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

public class StringBOT extends BOTValueAdapter
{
    private static final Class<?>[] SOURCE_CLASSES = {Clob.class};

    public Class<?>[] getSourceClasses()
    {
        return SOURCE_CLASSES;
    }

    public Class<?> getValueClass()
    {
        return String.class;
    }

    public Object objectFromObject(Object x)
    {
        if (x instanceof String) return x;
        if (x instanceof Clob)
        {
            try
            {
                // A SQLException from reading the Clob is rethrown as ClassCastException with the
                // original as cause, so callers see only the conversion contract.
                return getSqlObject(x);
            }
            catch (SQLException e)
            {
                ClassCastException cce = new ClassCastException("Cannot read String from "+x.getClass().getName());
                cce.initCause(e);
                throw cce;
            }
        }
        // This check works because instanceof is false for null, so a null argument falls past
        // both tests above to here.
        if (x == null) throw new IllegalArgumentException("objectFromObject called with Null parameter");
        throw new ClassCastException("Unsupported class, " + x.getClass().getName());
    }

    public int compareTo(Object o1, Object o2) throws ClassCastException
    {
		// Any two objects compare by the lexicographic order of their toString text; a null
		// operand throws NullPointerException.
		String s1 = o1.toString();
		String s2 = o2.toString();
		return s1.compareTo(s2);
    }

    private static final int[] SQL_TYPES = {Types.CHAR, Types.VARCHAR, Types.LONGVARCHAR, Types.CLOB, Types.NCHAR,
        Types.NVARCHAR, Types.LONGNVARCHAR};

    @Override
    public int[] getSqlTypes()
    {
        return SQL_TYPES;
    }

    public void sqlFromTransformer(PreparedStatement ps, int index, int sqlType, Object value) throws DataException,
        SQLException
    {
        if (sqlType == Types.CLOB)
        {
            String inputString = (String) value;
            // The whole string is streamed with its exact length, e.g. "abc" is sent with length
            // 3.
            ps.setCharacterStream(index, new StringReader(inputString), inputString.length());
        }
        else
        {
            super.sqlFromTransformer(ps, index, sqlType, value);
        }
    }

    public Object transformerFromSql(CallableStatement cs, int index)
        throws BotConstructionException, SQLException
    {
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
        else if (sqlObject instanceof Clob)
        {
            Clob c = (Clob) sqlObject;
            // Clob positions start at 1, and the length is cast to int, so the full content is
            // read only when it fits in an int.
            return c.getSubString(1, (int) c.length());
        }
        else
        {
            // Non-Clob values, such as a String read from a VARCHAR column, go back to
            // objectFromObject, which returns Strings unchanged and rejects other types.
            return objectFromObject(sqlObject);
        }

    }

}
