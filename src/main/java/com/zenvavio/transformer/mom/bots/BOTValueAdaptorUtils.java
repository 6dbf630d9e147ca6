package com.zenvavio.transformer.mom.bots;

/**
 * The shared adapter instances, found by value class or by SQL type. Adapters are compared by
 * identity, so callers use these instances.
 */
public class BOTValueAdaptorUtils
{
    /**
     * Accepts any simple value unchanged; values compare by their text.
     */
    public static final BOTValueAdapter ANY_SIMPLE_ADAPTER = new AnySimpleValueAdapter();
    /**
     * Returned by getBOTValueAdapterForSqlType when no adapter in ADAPTERS lists the type.
     */
    public static final BOTValueAdapter UNKNOWN_ADAPTER = new UnknownValueAdapter();

    // Searched in this order, so the first adapter listing a SQL type owns it.
    private static final BOTValueAdapter[] ADAPTERS = {new StringBOT(), new IntegerBOT(), new DecimalBOT(),
        new BooleanBOT(), new DateBOT(), new TimeBOT(), new DateTimeBOT(), new BinaryBOT()};

    private BOTValueAdaptorUtils()
    {
    }

    /**
     * The adapter whose value class is exactly the class, or null when there is none.
     */
    public static BOTValueAdapter getBOTValueAdapterForClass(Class<?> clazz)
    {
        for (BOTValueAdapter adapter : ADAPTERS)
        {
            // Matches the exact class only, not subclasses. ANY_SIMPLE_ADAPTER and UNKNOWN_ADAPTER
            // are not in ADAPTERS, so this never returns them.
            if (adapter.getValueClass().equals(clazz)) return adapter;
        }
        return null;
    }

    /**
     * The adapter reading the java.sql.Types value, or UNKNOWN_ADAPTER when there is none.
     */
    public static BOTValueAdapter getBOTValueAdapterForSqlType(int sqlType)
    {
        for (BOTValueAdapter adapter : ADAPTERS)
        {
            for (int type : adapter.getSqlTypes())
            {
                if (type == sqlType) return adapter;
            }
        }
        return UNKNOWN_ADAPTER;
    }

    private static class AnySimpleValueAdapter extends BOTValueAdapter
    {
        public Class getValueClass()
        {
            return Object.class;
        }

        public Object objectFromObject(Object x)
        {
            return x;
        }

        public int compareTo(Object o1, Object o2) throws ClassCastException
        {
            // Compares by text, so 10 sorts before 9 because "10" < "9". A null argument throws
            // NullPointerException.
            return o1.toString().compareTo(o2.toString());
        }
    }
}
