/*
 * Converts decimals held in a fixed-width field without a decimal point: a separate specifier of
 * configured width, placed before or after the digits, tells how many decimal places are implied.
 * validateConfiguration checks the configuration, and setProperties must run before any conversion
 * because it sets the fill character, justification, specifier position and the widths both
 * directions rely on. Reading pads input to the field width, splits it, lets subclasses decode
 * specifier and digits, parses through the parent and shifts the point left. Writing strips
 * trailing zeros and joins the subclass-encoded specifier and value in the configured order.
 */
package com.zenvavio.transformer.tbeans.converters;

import com.zenvavio.transformer.configfiles.ConfigObject;
import com.zenvavio.transformer.dad.TBeanConfiguration;
import com.zenvavio.transformer.mom.BotConstructionException;
import com.zenvavio.transformer.tbeans.propertytypes.OptionPropertyValue;
import com.zenvavio.util.StringUtils;

import java.math.BigDecimal;
import java.util.Map;

public abstract class DynamicImpliedDecimalConverter extends GenericDecimalConverter {

    private char _fillChar;
    private boolean _leftJustify;

    /**
     * True places the specifier before the value; set to false only by the option value
     * "Trailing".
     */
    private boolean _decSpecLeading;
    private int _decSpecWidth;
    private int _fieldWidth;
    private int _valueWidth;    // = _fieldWidth - _decSpecWidth

    private static final String FILLCHAR_NAME = "FillChar";
    private static final String DEC_SPEC_POSITION_NAME = "DecimalSpecificationPosition";
    private static final String DEC_SPEC_WIDTH_NAME = "DecimalSpecificationWidth";

    /**
     * Result of decoding the specifier: how many places to shift the point left, and whether the
     * value is negative.
     */
    protected class DecSpecValues {
        public int _impliedPlaces;
        public boolean _isNegative;
    }

    /**
     * Returns 10^val for val >= 0 and 0 for a negative val.
     */
    private int pow10(int val) {
        int result;
        if (val < 0) {
            result = 0;
        } else if (val == 0) {
            result = 1;
        } else {
            result = 1;
            while (val-- > 0) {
                result *= 10;
            }
        }
        return result;
    }

    // The decimal specifier occupies its own width, either before or after the value.
    @Override
    public void validateConfiguration(ConfigObject owner, TBeanConfiguration configuration) {
        Normalizer.validateConfiguration(owner, configuration);
        Object o = configuration.getPropertyValue(FILLCHAR_NAME);
        if (o != null) {
            if (!(o instanceof String)) {
                configuration.setPropertyUnusable(FILLCHAR_NAME, "must be a string");
            } else {
                String es = StringUtils.interpEscapes((String)o);
                // Escapes are interpreted first, so a two-character escape sequence counts as one
                // character.
                if (es.length() != 1) {
                    configuration.setPropertyUnusable(FILLCHAR_NAME, "must evaluate to a single character");
                }
            }
        }
        int decimal = 0;
        o = configuration.getPropertyValue(DEC_SPEC_WIDTH_NAME);
        if (o != null) {
            decimal = (Integer)o;
            // When present, the specifier width must be at least 1; a bad value marks the whole
            // reference unusable, not just the property.
            if (decimal < 1) {
                String err = DEC_SPEC_WIDTH_NAME + " value must be positive";
                configuration.setReferenceUnusable(err);
                configuration.setPropertyUnusable(DEC_SPEC_WIDTH_NAME, err);
            }
        }
        int length = FixedWidthAssistant.validateMandatoryLength(configuration);
        if (length >= 0) {
            // The field width must exceed the specifier width so at least one character is left
            // for the value; an absent specifier width counts as 0 here.
            if (decimal >= length) {
                String err = "Width value must be greater than " + DEC_SPEC_WIDTH_NAME;
                configuration.setPropertyUnusable("Width", err);
                configuration.setPropertyUnusable(DEC_SPEC_WIDTH_NAME, err);
            }
        }
    }

    @Override
    public void setProperties(ConfigObject owner, Map properties, TBeanConfiguration configuration) {
        // account for defaults
        _norm = new Normalizer(properties);
        // Every field is reset to its default before the properties are read, so settings from an
        // earlier call do not carry over.
        _fillChar = ' ';
        _leftJustify = false;
        _decSpecLeading = true;
        _decSpecWidth = 0;
        _fieldWidth = 0;
        String propertyFillChar = (String)properties.get(FILLCHAR_NAME);
        if (propertyFillChar != null) {
            String f = StringUtils.interpEscapes(propertyFillChar);
            // validateConfiguration ensures the escaped string is one character, so only its first
            // character is used.
            _fillChar = f.charAt(0);
        }
        _leftJustify = FixedWidthAssistant.isLeftJustified(properties);
        OptionPropertyValue decSpecLeadOption = (OptionPropertyValue)properties.get(DEC_SPEC_POSITION_NAME);
        if (decSpecLeadOption != null) {
            String propertyLead = decSpecLeadOption.value;
            if ("Trailing".equalsIgnoreCase(propertyLead)) {
                _decSpecLeading = false;
            }
        }
        Integer propertyValue = (Integer)properties.get(DEC_SPEC_WIDTH_NAME);
        if (propertyValue != null) {
            _decSpecWidth = propertyValue;
        }
        // largest number of places the specifier width can express
        setDecimalPlaces(pow10(_decSpecWidth) - 1);
        _fieldWidth = FixedWidthAssistant.getLengthProperty(properties);
        // Characters left for the digits once the specifier width is removed.
        _valueWidth = _fieldWidth - _decSpecWidth;
    }

    private void appendToBuffer(StringBuffer sb, char c, int count) {
        for (int x = 0; x < count; x++) {
            sb.append(c);
        }
    }

    /**
     * Strips fill characters from the padding side: trailing ones when left-justified, leading
     * ones otherwise, so "0012" with fill '0' right-justified becomes "12" and "000" becomes "".
     */
    protected String reTrim(String value, char fill) {
        StringBuilder sb = new StringBuilder(value);
        if (_leftJustify) {
            int x = sb.length();
            while (x-- > 0) {
                if (sb.charAt(x) == fill) {
                    sb.deleteCharAt(x);
                } else {
                    break;
                }
            }
        } else {
            while (sb.length() > 0) {
                if (sb.charAt(0) == fill) {
                    sb.deleteCharAt(0);
                } else {
                    break;
                }
            }
        }
        return sb.toString();
    }

    /**
     * Pads to width on the side opposite the justification; a value already at or past width is
     * returned unchanged.
     */
    protected String reFill(String value, int width, char fill) {
        int required = width - value.length();
        if (required <= 0) {
            return value;
        }
        StringBuffer sb = new StringBuffer(width);
        if (_leftJustify) {
            sb.append(value);
            appendToBuffer(sb, fill, required);
        } else {
            appendToBuffer(sb, fill, required);
            sb.append(value);
        }
        return sb.toString();
    }

    /**
     * Relies on the value having been padded to the field width, so the specifier sits at a fixed
     * position.
     */
    private String extractDecSpec(String value) {
        if (_decSpecLeading) {
            return value.substring(0, _decSpecWidth);
        }
        return value.substring(_valueWidth);
    }

    private String extractValue(String value) {
        if (_decSpecLeading) {
            return value.substring(_decSpecWidth);
        }
        return value.substring(0, _valueWidth);
    }

    /*
     * just what piece of the buffer is the specifier -- leading or trailing is
     * controlled by rules at a higher level
     */
    protected abstract DecSpecValues decodeDecimalSpecifier(String value, char fill)
    throws BotConstructionException;

    /**
     * Subclasses turn the raw digits into text the parent parser accepts, applying the sign
     * decoded from the specifier.
     */
    protected abstract String decodeValue(String value, char fill, boolean isNegative);

    @Override
    public Object objectFromString(String value) throws BotConstructionException {
        // an explicit decimal point is not allowed; places are implied by the specifier
        if (value.indexOf('.') != -1) {
            // Any '.' is rejected because the number of places comes only from the specifier.
            throw new BotConstructionException("Illegal characters in Decimal");
        }
        // pad to the full field width
        value = reFill(value, _fieldWidth, _fillChar);
        // find out how many decimal places we're to represent
        DecSpecValues decimal = decodeDecimalSpecifier(extractDecSpec(value), _fillChar);
        // The specifier is decoded first because its sign is needed to decode the value.
        value = decodeValue(extractValue(value), _fillChar, decimal._isNegative);
        // shift the decimal point by the implied places
        BigDecimal bd = (BigDecimal)super.objectFromString(value);
        // If the subclass decodes two implied places and the digits 1234, the parent returns 1234
        // and movePointLeft gives 12.34; zero places leaves it as parsed.
        if (decimal._impliedPlaces > 0) {
            return bd.movePointLeft(decimal._impliedPlaces);
        }
        return bd;
    }

    /*
     * Encode the decimal specifier within the given width
     */
    protected abstract String encodeDecimalSpecifier(BigDecimal value, int width, char fill);

    /**
     * Receives the value width left after the specifier; the subclass is responsible for fitting
     * the value to it.
     */
    protected abstract String encodeValue(BigDecimal value, int width, char fill);

    /*
     * trailing zeros are stripped so only significant places are encoded
     */
    @Override
    public String stringFromObject(Object o) {
        BigDecimal val = ((BigDecimal)o).stripTrailingZeros();
        // stripTrailingZeros can turn 1200 into 1.2E+3 with scale -2; resetting the scale to 0
        // restores 1200 so encoders never see a negative scale, while 12.50 simply becomes 12.5
        // with scale 1.
        if (val.scale() < 0) {
            val = val.setScale(0);
        }
        String decSpecString = encodeDecimalSpecifier(val, _decSpecWidth, _fillChar);
        String valueString = encodeValue(val, _valueWidth, _fillChar);
        // compile them
        StringBuilder sb = new StringBuilder(_fieldWidth);
        // The order follows the configured position and must match what extractDecSpec and
        // extractValue expect when reading.
        if (_decSpecLeading) {
            sb.append(decSpecString);
            sb.append(valueString);
        } else {
            sb.append(valueString);
            sb.append(decSpecString);
        }
        return sb.toString();
    }

}
