package com.zenvavio.transformer.mom.bots;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.Types;

/**
 * Adapter whose transformer value is always a BigDecimal; integral and floating point numbers are
 * taken in through their decimal text.
 */
public class DecimalBOT extends BOTValueAdapter
{
    private static final Class[] SOURCE_CLASSES = {BigInteger.class, Integer.class, Long.class, Double.class,
        Float.class};

    public Class[] getSourceClasses()
    {
        return SOURCE_CLASSES;
    }

    public Class getValueClass()
    {
        return BigDecimal.class;
    }

    /**
     * Returns the argument itself when it is already a BigDecimal, keeping its scale.
     */
    public Object objectFromObject(Object x)
    {
        if (x instanceof BigDecimal) return x;
        // The decimal text keeps a double such as 0.1 as 0.1 rather than its binary expansion; NaN
        // and the infinities throw NumberFormatException, a null argument NullPointerException.
        if ((x instanceof BigInteger) || (x instanceof Integer) || (x instanceof Long) || (x instanceof Short)
            || (x instanceof Double) || (x instanceof Float)) {
            // Float.toString is used, so 0.1f gives 0.1 rather than the wider value it has as a
            // double.
            return new BigDecimal(x.toString());
        }
        throw new ClassCastException("Cannot create BigDecimal from "+x.getClass().getName());
    }

    /**
     * Both arguments are converted, so an Integer and a BigDecimal compare. A null throws
     * NullPointerException.
     */
    public int compareTo(Object o1, Object o2) throws ClassCastException
    {
        // Compares by value, so 1.0 and 1.00 are equal.
        BigDecimal bd1 = (BigDecimal) objectFromObject(o1);
        BigDecimal bd2 = (BigDecimal) objectFromObject(o2);
        return bd1.compareTo(bd2);
    }

    private static final int[] SQL_TYPES = {Types.DECIMAL, Types.NUMERIC, Types.DOUBLE, Types.FLOAT, Types.REAL};

    public int[] getSqlTypes()
    {
        return SQL_TYPES;
    }
}
