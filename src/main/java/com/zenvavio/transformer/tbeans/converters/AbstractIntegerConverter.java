package com.zenvavio.transformer.tbeans.converters;

import com.zenvavio.transformer.mom.BotConstructionException;
import com.zenvavio.transformer.tbeans.Converter;
import com.zenvavio.w3c.xmlschema.WhitespaceNormalization;

import java.math.BigInteger;

/**
 * This converter handles BigInteger values.
 */
public abstract class AbstractIntegerConverter
    extends Converter {
    /**
     * {@inheritDoc}
     *
     * @return {@inheritDoc}
     */
    public String getBOTName() {
        return "Integer";
    }

    /**
     * {@inheritDoc}
     *
     * @param value {@inheritDoc}
     * @return {@inheritDoc}
     * @throws BotConstructionException {@inheritDoc}
     */
    public Object objectFromString(String value)
        throws BotConstructionException {
        return encodeBigInteger(value);
    }

    /**
     * {@inheritDoc}
     *
     * @param value {@inheritDoc}
     * @return {@inheritDoc}
     * @throws BotConstructionException {@inheritDoc}
     */
    public Object objectFromXmlString(String value)
        throws BotConstructionException {
        return encodeBigInteger(value);
    }

    private Object encodeBigInteger(String value)
        throws BotConstructionException {
        try {
            // Only a sign followed by at least one more character is stripped here; a lone "+"
            // goes to BigInteger and is rejected as unparseable.
            if (value.length() > 1  &&  value.charAt(0) == '+') {
                // Strip an explicit leading plus sign
                return new BigInteger(value.substring(1));
            }
            return new BigInteger(value);
        }
        catch (NumberFormatException ignored) {
            // A null value is not caught here and fails with a NullPointerException from
            // value.length().
            throw new BotConstructionException("Unparseable Integer");
        }
    }


    /**
     * {@inheritDoc}
     *
     * @param value {@inheritDoc}
     * @return {@inheritDoc}
     */
    public String stringFromObject(Object value) {
        // No cast is made here, so any object's toString() is returned; a null value throws.
        return value.toString();
    }

    /**
     * {@inheritDoc}
     *
     * @param value {@inheritDoc}
     * @return {@inheritDoc}
     */
    public String xmlStringFromObject(Object value) {
        return value.toString();
    }

    /**
     * {@inheritDoc}
     *
     * @return {@inheritDoc}
     */
    public WhitespaceNormalization getXmlWhitespaceNormalization() {
        return WhitespaceNormalization.COLLAPSE;
    }
}
