/*
 * Converts between BigInteger and text with an optional trailing minus sign. The sign is moved to
 * the front before the superclass parses and back to the end after it formats, with left zero
 * padding to the format's fixed digit count. validate only applies the SIC format check.
 * setProperties must run before validate, formatting or facet lookup because it sets _format. ZERO
 * is protected so that subclasses such as the day converter can compare against it.
 */
package com.zenvavio.transformer.tbeans.sic;

import com.zenvavio.transformer.configfiles.ConfigObject;
import com.zenvavio.transformer.dad.FormatSpecifications;
import com.zenvavio.transformer.dad.Property;
import com.zenvavio.transformer.dad.TBeanConfiguration;
import com.zenvavio.transformer.mom.BotConstructionException;
import com.zenvavio.transformer.mom.ConverterConstraintException;
import com.zenvavio.transformer.mom.SimpleNode;
import com.zenvavio.transformer.tbeans.converters.AbstractIntegerConverter;
import com.zenvavio.w3c.xmlschema.ConstrainingFacet;

import java.math.BigInteger;
import java.util.Collection;
import java.util.Map;

/**
 * Converter for integer values with an optional trailing minus sign.
 *
 *
 */
public class IntegerConverter extends AbstractIntegerConverter {

    // Format Property
    private SicFormat           _format;

    /**
     * zero
     **/
    static protected final BigInteger ZERO               = BigInteger.ZERO;

    @Override
    public void validateConfiguration(ConfigObject objectFile,
            TBeanConfiguration config) {
        // A null format passes; only a parsed format that fails isValidIntegerFormat marks the
        // property unusable.
        SicFormat fmt = SicFormat.validateFormat(config);
        if (fmt != null && !fmt.isValidIntegerFormat()) {
            config.setPropertyUnusable("Format",
                    "Integer converter requires single pattern with type character 'n'");
        }
    }

    @SuppressWarnings("rawtypes")
    @Override
    public void setProperties(ConfigObject objectFile, Map properties,
            TBeanConfiguration config) {
        _format = SicFormat.getFormatProperty(properties);
    }

    @Override
    public void validate(SimpleNode val) throws ConverterConstraintException {
        _format.getValidatedValue(val);
    }

    @Override
    public Object objectFromString(String string)
            throws BotConstructionException {
        int len = string.length();
        // handle trailing negative sign
        if (len > 0 && string.charAt(len - 1) == '-') {
            BigInteger result = (BigInteger) super.objectFromString("-"
                    + string.substring(0, len - 1));
            if (result.equals(ZERO)) {
                throw new BotConstructionException("Negative zero");
            }
            return result;
        }
        return super.objectFromString(string);
    }

    
    @Override
    public String stringFromObject(Object obj) {
        String strVal = super.stringFromObject(obj);

        // Remove sign and add to end of string if applies
        int significantLen;
        // "-42" becomes "42-" with significantLen 2, so the sign is not counted as a digit.
        if (strVal.startsWith("-")) {
            strVal = strVal.substring(1) + '-';
            significantLen = strVal.length() - 1;
        } else {
            significantLen = strVal.length();
        }

        int requiredDigits = _format.getTrailingSignFixedLength();

        // A negative length means no fixed width; a length of zero also adds no padding, because
        // padLen is then not positive.
        if (requiredDigits < 0) {
            return strVal;
        }

        // left pad with zeros
        int padLen = requiredDigits - significantLen;
        if (padLen <= 0) {
            return strVal;
        }
        StringBuilder sb = new StringBuilder(requiredDigits + 1);
        for (int x = 0; x < padLen; ++x) {
            sb.append('0');
        }
        sb.append(strVal);
        return sb.toString();
    }

    /**
     * Return the constraining facets for this type.
     */
    @Override
    public Collection<ConstrainingFacet> getConstrainingFacetsForProperty(
            FormatSpecifications fs, Property myProperty) {
        if (myProperty != null
                && myProperty.getName().getLocalName().equals("Format")) {
            return _format.getNumericFacets();
        }
        return super.getConstrainingFacetsForProperty(fs, myProperty);
    }

}
