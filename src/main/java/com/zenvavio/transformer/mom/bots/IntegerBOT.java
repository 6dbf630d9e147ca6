/*
 * Adapts integer values to BigInteger for the transformer and back to JDBC integer types.
 * objectFromObject turns Integer, Long, Short or BigInteger input into a BigInteger, and compareTo
 * runs both operands through it before comparing. sqlFromTransformer narrows a BigInteger to
 * Integer or Long according to the target SQL type, and its one-argument form always targets
 * BIGINT.
 */
package com.zenvavio.transformer.mom.bots;

import com.zenvavio.transformer.mom.DataException;

import java.math.BigInteger;
import java.sql.Types;

public class IntegerBOT extends BOTValueAdapter
{
    private static final Class[] SOURCE_CLASSES = {Integer.class, Long.class};

    public Class[] getSourceClasses()
    {
        return SOURCE_CLASSES;
    }

    public Class getValueClass()
    {
        return BigInteger.class;
    }

    public Object objectFromObject(Object x)
    {
        if (x instanceof BigInteger) return x;
        if ((x instanceof Integer) || (x instanceof Long) || (x instanceof Short)) {
            // Conversion goes through the decimal text, so every accepted boxed type maps exactly,
            // e.g. Long 42 becomes "42" and then BigInteger 42.
            return new BigInteger(x.toString());
        }
		throw new ClassCastException("Cannot create BigInteger from "+x.getClass().getName());
    }

    public int compareTo(Object o1, Object o2) throws ClassCastException
    {
        BigInteger bi1 = (BigInteger) objectFromObject(o1);
        BigInteger bi2 = (BigInteger) objectFromObject(o2);
        return bi1.compareTo(bi2);
    }

    private static final int[] SQL_TYPES = {Types.TINYINT, Types.SMALLINT, Types.INTEGER, Types.BIGINT};

    public int[] getSqlTypes()
    {
        return SQL_TYPES;
    }

    public Object sqlFromTransformer(Object transformerValue) throws DataException
    {
        return sqlFromTransformer(Types.BIGINT, transformerValue);
    }

    public Object sqlFromTransformer(int sqlType, Object transformerValue) throws DataException
    {
        // A null transformer value passes through as SQL null before the cast.
        if (transformerValue == null) return null;
        BigInteger bigInt = (BigInteger) transformerValue;
        try
        {
            switch (sqlType)
            {
                case Types.INTEGER:
                case Types.TINYINT:
                case Types.SMALLINT:
                    // TINYINT and SMALLINT share the Integer path, so only the int range is
                    // checked here; text above 2147483647 makes valueOf throw
                    // NumberFormatException.
                    return Integer.valueOf(bigInt.toString());
                case Types.BIGINT:
                    return Long.valueOf(bigInt.toString());
                default:
                    // An unsupported type code throws IllegalArgumentException, which the catch
                    // below does not intercept.
                    throw new IllegalArgumentException("Unexpected sql type "+sqlType);
            }
        }
        catch (NumberFormatException ignore)
        {
            // Overflow from either narrowing ends here as a DataException carrying the value's
            // text, e.g. 3000000000 sent to INTEGER.
            throw new DataException("Value  '"+bigInt.toString()+"' is too big for sql type INTEGER");
        }
    }
}
