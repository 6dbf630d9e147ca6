/*
 * Base for Boolean converters: the XML form is fixed to the lexical values "true", "false", "1"
 * and "0", while the plain string form is left to subclasses. XML whitespace is collapsed and
 * nodes are not validated.
 */
package com.zenvavio.transformer.tbeans.converters;

import com.zenvavio.transformer.mom.BotConstructionException;
import com.zenvavio.transformer.mom.ConverterConstraintException;
import com.zenvavio.transformer.mom.SimpleNode;
import com.zenvavio.transformer.tbeans.Converter;
import com.zenvavio.w3c.xmlschema.WhitespaceNormalization;

public abstract class AbstractBooleanConverter extends Converter {

    public String getBOTName() {
        return "Boolean";
    }

    public WhitespaceNormalization getXmlWhitespaceNormalization() {
        return WhitespaceNormalization.COLLAPSE;
    }

    public abstract Object objectFromString(String value) throws BotConstructionException;

    public Object objectFromObject(Object o) {
        return o;
    }

    public Object objectFromXmlString(String value) throws BotConstructionException {
        // Matching is exact and case sensitive, so "TRUE" or " 1" is rejected; a null value also
        // reaches the exception.
        if (ONE.equals(value) || TRUE.equals(value)) {
            return Boolean.TRUE;
        } else if (ZERO.equals(value) || FALSE.equals(value)) {
            return Boolean.FALSE;
        } else {
            throw new BotConstructionException("Not a valid XML representation must be one of: 1,0,true,false");
        }
    }

    public void validate(SimpleNode node) throws ConverterConstraintException {
        // no validation here
    }

    public String xmlStringFromObject(Object o) {
        Boolean b = (Boolean) o;
        // Output is always the word form, so an input of "1" is written back as "true".
        return b.booleanValue() ? TRUE : FALSE;
    }

    private final static String FALSE = "false";
    private final static String ZERO = "0";
    private final static String TRUE = "true";
    private final static String ONE = "1";
}
