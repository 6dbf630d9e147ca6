/*
 * Parses integer text into BigInteger and formats it back, delegating sign and thousand-separator
 * handling to the Normalizer built in setProperties. Parsing first normalizes the sign, then
 * strips separators, then parses. Formatting drops the minus sign, restores separators, then
 * restores the sign. validate rejects negative values when the Normalizer reports them as
 * unsigned, then checks the configured field width. setProperties must run before parsing,
 * formatting or validation, because all of them use _norm.
 */
package com.zenvavio.transformer.tbeans.converters;

import com.zenvavio.transformer.configfiles.ConfigObject;
import com.zenvavio.transformer.dad.FormatSpecifications;
import com.zenvavio.transformer.dad.Property;
import com.zenvavio.transformer.dad.PropertyDefinitionSet;
import com.zenvavio.transformer.dad.TBeanConfiguration;
import com.zenvavio.transformer.mom.BotConstructionException;
import com.zenvavio.transformer.mom.ConverterConstraintException;
import com.zenvavio.transformer.mom.SimpleNode;
import com.zenvavio.transformer.w3c.xmlschema.components.FacetUtils;
import com.zenvavio.w3c.xmlschema.ConstrainingFacet;

import java.math.BigInteger;
import java.util.Collection;
import java.util.Map;

/**
 * A flexible integer converter.
 */
public class GenericIntegerConverter extends AbstractIntegerConverter {

    /**
     * The same message is used when sign normalization fails and when BigInteger parsing fails.
     */
    private static final String ILLEGAL_INT_CHARS = "Illegal characters in Integer";

    private Normalizer _norm;
    private int _fieldWidth;

    public PropertyDefinitionSet getDynamicPropertyDefinitions(ConfigObject owner,TBeanConfiguration config) {
        final PropertyDefinitionSet pds = config.makeClonedDefinitionSet();
        Normalizer.updateDynamicPropertyDefinitions(config,pds);
        return (pds);
    }

    public void validateConfiguration(ConfigObject owner, TBeanConfiguration configuration) {
        Normalizer.validateConfiguration(owner,configuration);
        Normalizer.validatePaddingWithJustification(configuration,"Integer");
    }

    public void setProperties(ConfigObject owner, Map properties, TBeanConfiguration configuration) {
        // Each call replaces the Normalizer, so separator and sign settings always follow the
        // latest properties.
        _norm = new Normalizer(properties);
        _fieldWidth = FixedWidthAssistant.getLengthProperty(properties);
    }

    /**
     * The cast assumes the node's object was built by objectFromString.
     */
    public void validate(SimpleNode node) throws ConverterConstraintException {
        final BigInteger val = (BigInteger) node.getObjectValue();
        if (_norm.negativeUnsignedValue(val.signum())) {
            throw new ConverterConstraintException("Property Sign","Negative value for Unsigned Integer");
        }
        FixedWidthAssistant.validateMaxLength("Integer",node,_fieldWidth);
    }

    /**
     * Creates Integer object from String.
     * @param value string representation of object
     * @return an object corresponding to the string representation.
     * @throws BotConstructionException Value could not be created from String representation.
     */
    public Object objectFromString(String value) throws BotConstructionException {
        final StringBuilder tmp = new StringBuilder(value);
        // The sign is handled first so that the remaining text is plain digits plus separators.
        _norm.normalizeSign(tmp,ILLEGAL_INT_CHARS);
        // '\0' means no thousand separator is configured. The whole length is the end bound
        // because an integer has no fraction part.
        if (_norm._thousandSeparator != '\0') {
             _norm.removeSeparators(tmp,tmp.length());
        }
        final BigInteger result;
        try {
            result = new BigInteger(tmp.toString());
        } catch (NumberFormatException ignored) {
            throw new BotConstructionException(ILLEGAL_INT_CHARS);
        }

        return result;
    }

    public String stringFromObject(Object o) {
        final BigInteger val = (BigInteger) o;
        final boolean isNegative = val.signum() == -1;
        // For -1234567, toString gives "-1234567". Removing the '-' leaves "1234567", so
        // separators are inserted among digits only and restoreSign adds the sign back afterwards.
        final StringBuilder sb = new StringBuilder(val.toString());
        if (isNegative) {
            sb.deleteCharAt(0);
        }
        if (_norm._thousandSeparator != '\0') {
            _norm.restoreSeparators(sb,sb.length(),isNegative);
        }
        _norm.restoreSign(sb,isNegative);
        return sb.toString();
    }

    public boolean negativeUnsignedValue(int sign) {
        return _norm.negativeUnsignedValue(sign);
    }

    public Collection<ConstrainingFacet> getConstrainingFacetsForProperty(FormatSpecifications fs, Property p) {
        return FacetUtils.getConstrainingFacetsForProperty(p);
    }
}
