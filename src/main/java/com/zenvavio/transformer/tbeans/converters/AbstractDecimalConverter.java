package com.zenvavio.transformer.tbeans.converters;

import com.zenvavio.transformer.mom.BotConstructionException;
import com.zenvavio.transformer.tbeans.Converter;
import com.zenvavio.w3c.xmlschema.WhitespaceNormalization;

import java.math.BigDecimal;

/**
 * This converter handles BigDecimal values.
 */
public abstract class AbstractDecimalConverter
    extends Converter {
    /**
     * {@inheritDoc}
     *
     * @return {@inheritDoc}
     */
    public String getBOTName() {
        return "Decimal";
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
        return encodeBigDecimal(value);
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
        return encodeBigDecimal(value);
    }

    /**
     * Converts a string to a BigDecimal value.
     *
     * @param value String to be converted
     * @return A BigDecimal version of this string
     * @throws BotConstructionException Thrown if string is not a valid 
     *                        decimal number format
     */
    private Object encodeBigDecimal(String value)
        throws BotConstructionException {
        try {
            // Plain and exponent forms are both accepted here, such as "1.50" or "1E+3"; the scale
            // of the input is kept, so "1.50" has scale 2.
            return new BigDecimal(value);
        }
        catch (NumberFormatException ignored) {
            // A null value is not caught here and fails with a NullPointerException from the
            // BigDecimal constructor.
            throw new BotConstructionException("Unparseable Decimal");
        }
    }

    /**
     * {@inheritDoc}
     *
     * @param value {@inheritDoc}
     * @return {@inheritDoc}
     */
    public String stringFromObject(Object value) {
        return toString((BigDecimal) value);
    }

    /**
     * {@inheritDoc}
     *
     * @param value {@inheritDoc}
     * @return {@inheritDoc}
     */
    public String xmlStringFromObject(Object value) {
        return xmlStringFromDecimal((BigDecimal) value, ".0");
    }

    /**
     * Uses the value's BigDecimal.toPlainString() so that the converted
     * String never uses scientific notation.
     * @param bd value being made into a string
     * @param intSuffix String to be output for integers if canonical strings are
     *        required. There are two legal lexical representations for XML
     *        decimal integers, so the caller must decide this.
     * @return xml decimal string representation of object
     */
    protected String xmlStringFromDecimal(BigDecimal bd, String intSuffix) {
        // Use current scale unless we are rolling our own canonicalization
        String s = toString(bd);
        // With the system property set, the value keeps its own scale, so 1.50 is written as
        // "1.50".
        if (USE_NONCANONICAL_STRING) {
            return s;
        }

        // Minimise for scale
        BigDecimal stripped = bd.stripTrailingZeros();
        // After stripping, 1.50 becomes 1.5, and 100 becomes 1E+2 with scale -2, which toString
        // writes in full as "100".
        s = toString(stripped);

        // Always use at least the decimal point (integer indicator) if needed.
        int scale = stripped.scale();
        // A scale of zero or less means there is no fraction, so "100" with the ".0" suffix
        // becomes "100.0".
        if (scale <= 0) {
            // Add the integer suffix
            int len = s.length();
            StringBuilder sb = new StringBuilder(len + 2);
            sb.append(s).append(intSuffix);
            return sb.toString();
        }

        // Also chop off any trailing zeros in the fraction that
        // stripTrailingZeros might have missed
        if (scale > 1) {
            // This loop looks only at the last scale-1 characters and never at the first fraction
            // digit. A value with scale above zero therefore always keeps at least one digit after
            // the point.
            int len = s.length();
            int i;
            for (i = len; 
                    i > len + 1 - scale  &&  s.charAt(i - 1) == '0'; 
                    i--) ;
            if (i < len)
                return s.substring(0, i);
        }
        return s;
    }

    /**
     * A plain string representation of a value.
     *
     * @param dval value to be turned into a String
     * @return String version of this value
     */
    public static String toString(BigDecimal dval) {
        // toString() gets us scientific notation when scale is -ve. Ugly!
        return dval.toPlainString();
    }

    /**
     * {@inheritDoc}
     *
     * @return {@inheritDoc}
     */
    public WhitespaceNormalization getXmlWhitespaceNormalization() {
        return WhitespaceNormalization.COLLAPSE;
    }
    // Static(s)
    private static final boolean USE_NONCANONICAL_STRING =
            (System.getProperty(
                "com.zenvavio.transformer.NONCANONICAL_XML_DECIMAL") != null);
}
