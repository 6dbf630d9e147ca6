/*
 * Specialises the date-like COBOL converter for dates, pairing a GenericDateConverter helper with
 * the "Format" property and that converter's forbidden pattern letters.
 */
package com.zenvavio.transformer.tbeans.cobol.converters;

import com.zenvavio.transformer.tbeans.Converter;
import com.zenvavio.transformer.tbeans.converters.GenericDateConverter;

import java.util.regex.Pattern;

public class DateConverter extends AbstractDateLikeConverter {
    @Override
    public String getBOTName() {
        return "Date";
    }

    @Override
    protected Converter createHelper() {return new GenericDateConverter(); }

    @Override
    protected String getFormatPropertyName() { return "Format"; }

    @Override
    protected Pattern getForbiddenLetters() { return GenericDateConverter.FORBIDDEN_LETTERS; }
}
