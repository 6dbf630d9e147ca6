/*
 * Converts integers in the SWIFT style, where a leading 'N' marks a negative value. Reading turns
 * the 'N' into a minus sign before the inherited parsing and can reject a negative zero. Writing
 * takes the inherited string, left-pads it with zeros to the format's fixed digit count and turns
 * the minus back into 'N'. The Format property supplies validation, padding length, numeric facets
 * and format traits, so setProperties must run before most other methods.
 */
package com.zenvavio.transformer.tbeans.swift;

import com.zenvavio.transformer.configfiles.ConfigObject;
import com.zenvavio.transformer.dad.FormatSpecificationTraitKey;
import com.zenvavio.transformer.dad.FormatSpecifications;
import com.zenvavio.transformer.dad.Property;
import com.zenvavio.transformer.dad.TBeanConfiguration;
import com.zenvavio.transformer.mom.BotConstructionException;
import com.zenvavio.transformer.mom.ConverterConstraintException;
import com.zenvavio.transformer.mom.SimpleNode;
import com.zenvavio.transformer.tbeans.FormatMatch;
import com.zenvavio.transformer.tbeans.converters.AbstractIntegerConverter;
import com.zenvavio.w3c.xmlschema.ConstrainingFacet;

import java.math.BigInteger;
import java.util.Collection;
import java.util.Map;

public class IntegerConverter extends AbstractIntegerConverter
{
    protected FormatMatch _format;
    /**
     * True unless CheckNegativeZero is set to false; an absent property counts as true.
     */
    private boolean _checkNegativeZero;
    
    private static final BigInteger ZERO = BigInteger.ZERO;
    
    private static final String NAME_CHECK_ZERO = "CheckNegativeZero";
    @Override
    public void validateConfiguration(ConfigObject owner,
            TBeanConfiguration configuration)
    {
        FormatMatch form = (FormatMatch)configuration.getPropertyValue("Format");
        if (!form.isValidIntegerFormat())
        {
            configuration.setPropertyUnusable("Format", "Integer converter requires single pattern with type character 'n'");
        }
        // The property must be a Boolean when present
        Object o = configuration.getPropertyValue(NAME_CHECK_ZERO);
        if (o != null && !(o instanceof Boolean))
        {
            configuration.setPropertyUnusable(NAME_CHECK_ZERO, "Must be boolean");
        }
    }
    @Override
    public void setProperties(ConfigObject owner, Map properties,
            TBeanConfiguration configuration)
    {
        _format = (FormatMatch)properties.get("Format");
        Boolean b = (Boolean)properties.get(NAME_CHECK_ZERO);
        _checkNegativeZero = (b == null) || b.booleanValue();
    }
    
    @Override
    public void validate(SimpleNode node) throws ConverterConstraintException
    {
        _format.getValidatedValue(node);
    }
    @Override
    public Object objectFromString(String value) throws BotConstructionException
    {
        if (value.length()>0 && value.charAt(0) == 'N')
        {
            // "N12" is parsed as "-12"; the cast relies on the inherited parser returning a
            // BigInteger.
            BigInteger result = (BigInteger)super.objectFromString("-" + value.substring(1));
            // "N0" or "N000" parses to zero, which is rejected with NEGATIVE_ZERO while the check
            // is on.
            if (result.equals(ZERO) && _checkNegativeZero)
            {
                throw new SwiftBotConstructionException(FormatMatchStatus.NEGATIVE_ZERO);
            }
            return result;
        }
        else
        {
            return super.objectFromString(value);
        }
    }
    @Override
    public String stringFromObject(Object o)
    {
        String ret = super.stringFromObject(o);
        boolean neg = ret.startsWith("-");
        int requiredDigits = _format.getLeadingSignFixedLength();
        // Digits are counted without the minus sign, so "-5" has one digit.
        int actualDigits = neg ? (ret.length()-1) : ret.length();
        // A non-negative value that is already long enough is returned as is; negative values
        // always go through the copy below so that '-' is swapped for 'N'.
        if (!neg && (requiredDigits <= actualDigits))
        {
            return ret;
        }
        else
        {
            int padLen, totalLen;
            if (requiredDigits <= actualDigits)
            {
                padLen = 0;
                totalLen = ret.length();
            }
            else
            {
                // With 3 required digits, "-5" gives padLen 2 and totalLen 4, and "7" gives padLen
                // 2 and totalLen 3.
                padLen = requiredDigits - actualDigits;
                totalLen = neg ? requiredDigits + 1 : requiredDigits;
            }
            char[] chars = new char[totalLen];
            int firstDigitOffset = 0;
            if (neg)
            {
                chars[0] = 'N';
                firstDigitOffset++;
            }
            for (int j=firstDigitOffset; j < firstDigitOffset+padLen; j++)
            {
                chars[j] = '0';
            }
            // k starts at 1 for negatives, skipping the '-', and each digit moves right by padLen.
            // So "-5" becomes "N005", and "-1234" with no padding becomes "N1234".
            for (int k=firstDigitOffset; k < firstDigitOffset+actualDigits; k++ )
            {
                chars[k+padLen] = ret.charAt(k);
            }
            return new String(chars);
        }
    }
    @Override
    public Collection<ConstrainingFacet> getConstrainingFacetsForProperty(FormatSpecifications fs, Property p)
    {
        // Numeric facets come from the format only for the Format property and only after
        // setProperties has run; other cases use the inherited facets.
        if (_format != null && p != null && p.getName().getLocalName().equals("Format")) 
        {
            return _format.getNumericFacets();
        }
        return super.getConstrainingFacetsForProperty(fs, p);
    }
    
    /**
     * {@inheritDoc}
     * The traits are taken from the configured FormatMatch.
     */
    @Override
    public <T> T getFormatSpecificationTrait(FormatSpecificationTraitKey<T> key)
    {
        return _format.getFormatSpecificationTrait(key);
    }

}
