/*
 * Placeholder adapter whose value class is the adapter itself. Both objectFromObject and compareTo
 * throw UnsupportedOperationException, so values of this kind can be neither converted nor
 * compared.
 */
package com.zenvavio.transformer.mom.bots;

class UnknownValueAdapter extends BOTValueAdapter
{
    public int compareTo(Object o1, Object o2) throws ClassCastException
    {
        throw new UnsupportedOperationException();
    }

    public Class getValueClass()
    {
        return UnknownValueAdapter.class;
    }

    public Object objectFromObject(Object x)
    {
        throw new UnsupportedOperationException();
    }
}
