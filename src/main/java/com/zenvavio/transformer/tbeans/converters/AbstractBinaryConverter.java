/*
 * Base for converters whose value is a byte array: it reports the type name "Binary", collapses
 * whitespace in XML text, performs no node validation and passes raw bytes through as they are,
 * leaving both text forms to subclasses.
 */
package com.zenvavio.transformer.tbeans.converters;

import com.zenvavio.transformer.mom.BotConstructionException;
import com.zenvavio.transformer.mom.ConverterConstraintException;
import com.zenvavio.transformer.mom.SimpleNode;
import com.zenvavio.transformer.tbeans.Converter;
import com.zenvavio.w3c.xmlschema.WhitespaceNormalization;

public abstract class AbstractBinaryConverter extends Converter {

    public String getBOTName() {
        return "Binary";
    }

    public WhitespaceNormalization getXmlWhitespaceNormalization() {
        return WhitespaceNormalization.COLLAPSE;

    }

    public void validate(SimpleNode node) throws ConverterConstraintException {
        // ignored
    }

    public abstract Object objectFromString(String value) throws BotConstructionException;

    public abstract Object objectFromXmlString(String value) throws BotConstructionException;

    public Object objectFromBytes(byte[] bytes) throws BotConstructionException {
        // The caller's array itself is returned, with no copy made here.
        return bytes;
    }

    public abstract String stringFromObject(Object o);

    public abstract String xmlStringFromObject(Object o);

    public byte[] bytesFromObject(Object o) {
        // A null value is not a byte[] either, so it also ends in ClassCastException.
        if (o instanceof byte[]) {
            return (byte[]) o;
        } else {
            throw new ClassCastException("Object must be a byte array");
        }
    }
}
