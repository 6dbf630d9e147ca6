/*
 * Converts between BigDecimal and text that uses a comma as decimal separator and a trailing minus
 * sign. objectFromString rewrites the text into standard form before the superclass parses it.
 * stringFromObject does the reverse, trims trailing fractional zeros and left-pads with zeros to
 * the format's fixed width. validate checks the format and then the decimal places. setProperties
 * must run before validate, formatting or facet lookup because it sets _format; it does not call
 * its superclass.
 */
package com.zenvavio.transformer.tbeans.sic;

import com.zenvavio.transformer.configfiles.ConfigObject;
import com.zenvavio.transformer.dad.FormatSpecifications;
import com.zenvavio.transformer.dad.Property;
import com.zenvavio.transformer.dad.TBeanConfiguration;
import com.zenvavio.transformer.mom.BotConstructionException;
import com.zenvavio.transformer.mom.ConverterConstraintException;
import com.zenvavio.transformer.mom.SimpleNode;
import com.zenvavio.transformer.tbeans.converters.AbstractDecimalConverter;
import com.zenvavio.w3c.xmlschema.ConstrainingFacet;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Map;

/**
 * Converter for decimal values using a comma as decimal separator and an
 * optional trailing minus sign.
 *
 * e.g. <code>123,456</code>
 *
 *
 */
public class DecimalConverter extends AbstractDecimalConverter {

    // Format Property
    private SicFormat           _format;

    /**
     * zero (Big Decimal)
     */
    private static final BigDecimal ZERO               = BigDecimal.ZERO;

    /**
     * The limit is applied after trailing zeros are stripped, so padded zeros do not count.
     */
    private static final int MAX_DEC_PLACE = 2;

    @Override
    public void validateConfiguration(ConfigObject objectFile,
            TBeanConfiguration config) {
        SicFormat fmt = SicFormat.validateFormat(config);
        if (fmt != null && !fmt.isValidDecimalFormat()) {
            config.setPropertyUnusable("Format",
                    "Decimal converter requires single pattern with type 'amt'");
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
        // Check the format, then the number of decimal places.
        _format.getValidatedValue(val);
        BigDecimal val1 = (BigDecimal) val.getObjectValue();
        // 1.500 has scale 3 but strips to 1.5 with scale 1 and passes; 1.234 stays at scale 3 and
        // fails with "found 3".
        if (val1.scale() > MAX_DEC_PLACE) {
            BigDecimal tmp = val1.stripTrailingZeros();
            if (tmp.scale() > MAX_DEC_PLACE) {
                throw new ConverterConstraintException(
                        "DecimalPlaces", "Too many decimal places used (limit = " + MAX_DEC_PLACE + ") - found "
                                + tmp.scale());
            }
        }
    }

    @Override
    public Object objectFromString(String string)
            throws BotConstructionException {
        boolean signSeen = false;
        StringBuilder buff = new StringBuilder(string);
        int len = buff.length();

        // handle trailing negative sign
        if (len > 0 && buff.charAt(len - 1) == '-') {
            signSeen = true;
            buff.insert(0, '-');
            buff.deleteCharAt(len);
        }

        // convert decimal place
        for (int i = 0; i < len; ++i) {
            char c = buff.charAt(i);
            if (c == ',') {
                buff.setCharAt(i, '.');
                break; // only one should ever be present
            }
        }

        // parse
        BigDecimal result = (BigDecimal) super.objectFromString(buff.toString());

        // negative zero
        if (signSeen && result.compareTo(ZERO) == 0) {
            throw new BotConstructionException("Negative Zero");
        }
        return result;
    }

    @Override
    public String stringFromObject(Object obj) {
        // use tostring
        String s = toString((BigDecimal) obj);
        int len = s.length();
        StringBuilder buff = new StringBuilder(len + 1);
        boolean signSeen = false;
        int i = 0;
        int firstCharOffset = 0;

        // handle leading negative sign
        if (s.length() > 0 && s.charAt(0) == '-') {
            signSeen = true;
            firstCharOffset = 1;
        }

        // replace the decimal point and drop trailing zeros after it
        int trimDecimalStart = -1;
        for (i = firstCharOffset; i < len; ++i) {
            char c = s.charAt(i);
            if (c == '.') {
                trimDecimalStart = i + 1 - firstCharOffset;
                buff.append(',');
            } else {
                if (trimDecimalStart > -1 && c != '0') {
                    // Don't trim anything.
                    trimDecimalStart = i + 1 - firstCharOffset;
                }
                buff.append(c);
            }
        }

        // With no decimal point, e.g. "12", a comma is still appended, giving "12,".
        if (trimDecimalStart == -1) {
            buff.append(",");
        } else if (trimDecimalStart < buff.length()) {
            buff.setLength(trimDecimalStart);
        }
        

        // pad with zeros
        int fixedWidth = _format.getTrailingSignFixedLength();
        if (fixedWidth > 0) {
            while (fixedWidth > buff.length()) {
                buff.insert(0, '0');
            }
        }

        // append trailing negative sign
        if (signSeen) {
            // For example, -12.5 is written as "12,5-".
            buff.append('-');
        }
        return buff.toString();
    }

    /**
     * Return the constraining facets for this type.
     */
    @Override
    public Collection<ConstrainingFacet> getConstrainingFacetsForProperty(
            FormatSpecifications fs, Property myProperty) {
        // The Format property gets numeric facets from the SIC format; every other property, and
        // null, uses the superclass facets.
        if (myProperty != null
                && myProperty.getName().getLocalName().equals("Format")) {
            return _format.getNumericFacets();
        }
        return super.getConstrainingFacetsForProperty(fs, myProperty);
    }

}
