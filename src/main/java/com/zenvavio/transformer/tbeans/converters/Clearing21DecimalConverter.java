package com.zenvavio.transformer.tbeans.converters;

import com.zenvavio.transformer.mom.BotConstructionException;

import java.math.BigDecimal;

/**
 * Custom decimal string converter for Clearing21 messaging, using numeric
 * and alphabetic fraction indicators to carry the number of implied
 * decimal places and the sign.
 */
public class Clearing21DecimalConverter
    extends DynamicImpliedDecimalConverter {

    /**
     * Decodes the fraction indicator: '0'-'9' give the implied places of a
     * positive value, 'A'-'J' those of a negative value.
     * {@inheritDoc}
     *
     * @param spec {@inheritDoc}
     * @param filler {@inheritDoc}
     * @return {@inheritDoc}
     * @throws BotConstructionException {@inheritDoc}
     */
    protected DecSpecValues decodeDecimalSpecifier(String spec, char filler)
            throws BotConstructionException {
        // Clearing21: Fraction uses alpha for -ve
        char decimalCode = spec.charAt(0);
        DecSpecValues hand = new DecSpecValues();
        if (Character.isDigit(decimalCode)) {
            // No Negative indicators
            hand._isNegative = false;
            hand._impliedPlaces = decimalCode - '0';
        }
        else if (Character.isUpperCase(decimalCode)
                && decimalCode <= 'J') {
            // Clearing21: Fraction uses alpha for -ve
            hand._isNegative = true;
            // For example, 'C' means a negative value with 2 implied places.
            hand._impliedPlaces = decimalCode - 'A';
        }
        else {
            throw new BotConstructionException(
                    "Illegal Fractional Indicator Value: '" 
                    + spec + '\'');
        }
        return hand;
    }

    /**
     * {@inheritDoc}
     *
     * @param value {@inheritDoc}
     * @param filler {@inheritDoc}
     * @param isNegative {@inheritDoc}
     * @return {@inheritDoc}
     */
    protected String decodeValue(String value, char filler, boolean isNegative) {
        // Trim zero padding
        StringBuilder buf = new StringBuilder(reTrim(value, '0'));
        // Ensure we didn't delete more than intended
        if (buf.length() == 0) {
            // An all-zero field trims to empty, so it is restored to "0" before the sign is
            // applied.
            buf.append('0');
        }

        // Apply the sign taken from the fraction indicator
        _norm.restoreSign(buf, isNegative);
        return buf.toString();
    }

    /**
     * {@inheritDoc}
     *
     * @param value {@inheritDoc}
     * @param maxWidth {@inheritDoc}
     * @param filler {@inheritDoc}
     * @return {@inheritDoc}
     */
    protected String encodeDecimalSpecifier(BigDecimal value, int maxWidth,
                                            char filler) {
        // Clearing21: Fraction uses alpha for -ve
        char[] t = new char[1];
        if (value.signum() == -1) {
            // 'A' denotes zero places for a negative value
            t[0] = (char) ('A' + value.scale());
        }
        else {
            t[0] = (char) ('0' + value.scale());
        }
        return new String(t);
    }

    /**
     * {@inheritDoc}
     *
     * @param value {@inheritDoc}
     * @param maxWidth {@inheritDoc}
     * @param filler {@inheritDoc}
     * @return {@inheritDoc}
     */
    protected String encodeValue(BigDecimal value, int maxWidth, char filler) {
        // The sign is carried by the fraction indicator, so the
        // value is always written as positive
        if (value.signum() == -1) {
            // The sign is kept in the specifier from the original value, so only the mantissa is
            // made positive here.
            value = value.abs();
        }
        String mantissa;
        if (value.scale() > 0) {
            // For example, -1.25 becomes 125 with specifier 'C'.
            BigDecimal unscaled = value.movePointRight(value.scale());
            mantissa = stringFromDecimal(unscaled, 0);
        }
        else {
            mantissa = stringFromDecimal(value, 0);
        }
        // filler for Clearing21 is always '0'
        return reFill(mantissa, maxWidth, '0');
    }
}
