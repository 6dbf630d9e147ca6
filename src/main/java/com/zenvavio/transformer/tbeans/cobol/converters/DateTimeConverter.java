/*
 * Specialises the date-like COBOL converter for date-times, pairing a GenericDateTimeConverter
 * helper with the "Format" property and that converter's forbidden pattern letters.
 */
package com.zenvavio.transformer.tbeans.cobol.converters;

import com.zenvavio.transformer.tbeans.Converter;
import com.zenvavio.transformer.tbeans.converters.GenericDateTimeConverter;

import java.util.regex.Pattern;

public class DateTimeConverter extends AbstractDateLikeConverter {
    
    @Override
    public String getBOTName() {
        return "DateTime";
    }

    @Override
    protected Converter createHelper() {return new GenericDateTimeConverter(); }

    @Override
    protected String getFormatPropertyName() { return "Format"; }

    @Override
    protected Pattern getForbiddenLetters() { return GenericDateTimeConverter.FORBIDDEN_LETTERS; }
}
