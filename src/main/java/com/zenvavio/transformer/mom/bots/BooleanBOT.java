package com.zenvavio.transformer.mom.bots;

import java.sql.Types;

/**
 * Adapter whose transformer value is a Boolean; SQL BOOLEAN and BIT columns are read into it.
 */
public class BooleanBOT extends BOTValueAdapter
{
    /**
     * Only a Boolean is accepted. A String such as "true" is not parsed and throws
     * ClassCastException.
     */
    public Class getValueClass()
    {
        return Boolean.class;
    }

    public Object objectFromObject(Object x)
    {
        if (x instanceof Boolean) return x;
        // A null argument throws NullPointerException here.
        throw new ClassCastException("Cannot create Boolean from "+x.getClass().getName());
    }

    public int compareTo(Object o1, Object o2) throws ClassCastException
    {
        // false sorts before true.
        return ((Boolean) objectFromObject(o1)).compareTo((Boolean) objectFromObject(o2));
    }

    /**
     * BOOLEAN and BIT columns both map to this adapter. The same array is returned on every call,
     * so callers must not change it.
     */
    private static final int[] SQL_TYPES = {Types.BOOLEAN, Types.BIT};

    public int[] getSqlTypes()
    {
        return SQL_TYPES;
    }
}
