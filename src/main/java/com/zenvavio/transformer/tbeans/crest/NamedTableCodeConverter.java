/*
 * Makes the swift package's named table code converter honour the format's upper-case shift. When
 * the format asks for it, values are upper-cased before the table lookup in validate and in both
 * string conversions.
 */
package com.zenvavio.transformer.tbeans.crest;

import com.zenvavio.transformer.mom.BotConstructionException;
import com.zenvavio.transformer.mom.ConverterConstraintException;
import com.zenvavio.transformer.mom.SimpleNode;

public class NamedTableCodeConverter extends com.zenvavio.transformer.tbeans.swift.NamedTableCodeConverter
{
    @Override
    public void validate(SimpleNode node)
        throws ConverterConstraintException
    {
        // Upper-casing before the lookup lets 'abc' match a table key 'ABC' when the format shifts
        // case.
        String value = _format.getValidatedValue(node);
        if (_format.shiftsToUpperCase())
            value = value.toUpperCase();
        if (!getValidLookup().containsKey(value))
        {
            throw failedLookup(value);
        }
    }

    @Override
    public Object objectFromString(String value)
        throws BotConstructionException
    {
        if (_format.shiftsToUpperCase())
            return value.toUpperCase();
        else
            return value;
    }

    @Override
    public String stringFromObject(Object o)
    {
        String value = o.toString();
        if (_format.shiftsToUpperCase())
            return value.toUpperCase();
        return value;
    }

}
