package com.zenvavio.transformer.tbeans.converters;

import com.zenvavio.transformer.mom.BotConstructionException;

import java.math.BigDecimal;

/**
 * Custom Bloomberg-specific decimal string converter.
 * <p>
 * Refer to superclass javadoc for details.
 * </p>
 */
public class BloombergDecimalConverter
    extends DynamicImpliedDecimalConverter {
    /**
     * {@inheritDoc}
     *
     * @param fullSpec {@inheritDoc}
     * @param filler {@inheritDoc}
     * @return {@inheritDoc}
     * @throws BotConstructionException {@inheritDoc}
     */
    protected DecSpecValues decodeDecimalSpecifier(String fullSpec, char filler)
            throws BotConstructionException {
        // Ignore trailing filler
        String spec = reTrim(fullSpec, filler);
        // A specifier made only of filler trims to empty and is rejected here.
        if (spec.length() == 0) {
            throw new BotConstructionException(
                "Missing Fractional Indicator Value");
        }
        DecSpecValues hand = new DecSpecValues();
        // Ignore Negative indicators
        hand._isNegative = false;
        try {
            hand._impliedPlaces = Integer.parseInt(spec);
            if (hand._impliedPlaces < 0) {
                throw new BotConstructionException(
                    "Illegal negative Fractional Indicator Value: '"
                        + fullSpec + '\'');
            }
        }
        catch (NumberFormatException e) {
            throw new BotConstructionException(
                "Illegal Fractional Indicator Value: '" + fullSpec	+ '\'');
        }
        return hand;
    }

    /**
     * Use the passed string, less its filler, as the mantissa.
     * {@inheritDoc}
     *
     * @param value {@inheritDoc}
     * @param filler {@inheritDoc}
     * @param isNegative {@inheritDoc}
     * @return {@inheritDoc}
     */
    protected String decodeValue(String value, char filler, boolean isNegative) {
        // The sign flag is ignored
        // Ignore trailing filler
        return reTrim(value, filler);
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
        // The specifier is the scale, for example 12.345 gives "3", padded to maxWidth.
        return reFill(Integer.toString(value.scale()), maxWidth, filler);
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
        String mantissa;
        if (value.scale() > 0) {
            // 12.345 with scale 3 becomes 12345, and the specifier carries the 3.
            BigDecimal unscaled = value.movePointRight(value.scale());
            mantissa = stringFromDecimal(unscaled, 0);
        }
        else {
            // With a scale of zero or less, 1E+2 is written in full as "100", and the specifier
            // becomes the negative scale, for example "-2".
            mantissa = stringFromDecimal(value, 0);
        }
        return reFill(mantissa, maxWidth, filler);
    }
}
