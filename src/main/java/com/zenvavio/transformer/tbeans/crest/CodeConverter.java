/*
 * Checks code values against a lookup inherited from BaseSwiftCodeConverter, and converts them to
 * and from strings. When the format shifts to upper case, validation and both conversions fold the
 * value, so stored values and lookup keys agree.
 */
package com.zenvavio.transformer.tbeans.crest;

import com.zenvavio.transformer.mom.BotConstructionException;
import com.zenvavio.transformer.mom.ConverterConstraintException;
import com.zenvavio.transformer.mom.SimpleNode;
import com.zenvavio.transformer.tbeans.swift.BaseSwiftCodeConverter;

public class CodeConverter
        extends BaseSwiftCodeConverter {

    @Override
    public void validate(
            SimpleNode node)
            throws ConverterConstraintException {

        String value = _format.getValidatedValue(node);

        // With no real lookup entries, any value the format accepts passes. Otherwise the case
        // fold happens first, so "abc" matches the key "ABC" when the format shifts case.
        if (_realEntryCount == 0)
            return; // no lookup information

        if (_format.shiftsToUpperCase())
            value = value.toUpperCase();

        if (!getValidLookup().containsKey(value))
            throw failedLookup(value);
    }

    @Override
    public Object objectFromString(String value)
            throws BotConstructionException {

        if (_format.shiftsToUpperCase())
            return value.toUpperCase();
        else
            return value;
    }

    @Override
    public String stringFromObject(Object value) {
        String stringValue = value.toString();
        if (_format.shiftsToUpperCase())
            stringValue = stringValue.toUpperCase();
        return stringValue;
    }
}
