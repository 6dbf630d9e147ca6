/*
 * Formats a BigDecimal input as text through a GenericDecimalConverter, optionally reducing its
 * scale to a requested number of decimal places with a configured rounding mode.
 * validateConfiguration and getDynamicPropertyDefinitions delegate to new converters; validation
 * also rejects a negative literal DecimalPlaces. setProperties builds the converter used at run
 * time and picks the rounding mode. mapObject takes an array whose first slot is the number and
 * whose second is an optional count of places.
 */
package com.zenvavio.transformer.tbeans.mappers;

import com.zenvavio.transformer.configfiles.ConfigObject;
import com.zenvavio.transformer.dad.ActionRuntime;
import com.zenvavio.transformer.dad.FunctionCall;
import com.zenvavio.transformer.dad.NodeSpec;
import com.zenvavio.transformer.dad.PropertyDefinitionSet;
import com.zenvavio.transformer.dad.TBeanConfiguration;
import com.zenvavio.transformer.dad.simpletypes.Literal;
import com.zenvavio.transformer.mom.ActionException;
import com.zenvavio.transformer.mom.DataStateException;
import com.zenvavio.transformer.mom.MomNodeException;
import com.zenvavio.transformer.mom.SkipAction;
import com.zenvavio.transformer.tbeans.ObjectMapperFunction;
import com.zenvavio.transformer.tbeans.converters.GenericDecimalConverter;
import com.zenvavio.transformer.tbeans.propertytypes.OptionPropertyValue;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Map;

public class DecimalToText extends ObjectMapperFunction
{
    /**
     * Created in setProperties; mapObject needs it, so properties must be set first.
     */
    private GenericDecimalConverter _gdc;
    /**
     * A BigDecimal rounding constant used by setScale in mapObject.
     */
    private int _roundingMode;
    private static final String NAME_ROUNDING = "RoundingMode";
    private static final String ROUND = "Round";
    private static final String EXCEPTION = "Throw Exception";

    public void validateConfiguration(ConfigObject owner, TBeanConfiguration configuration)
    {
        GenericDecimalConverter gdc = new GenericDecimalConverter();
        gdc.validateConfiguration(owner,configuration);

        // Only a literal value can be checked here; values taken from nodes are checked for sign
        // in mapObject.
        Object decimalPlaces = configuration.getPropertyValue("DecimalPlaces");
        if (decimalPlaces instanceof NodeSpec)
        {
            NodeSpec ns = (NodeSpec)decimalPlaces;
            Literal l = ns.getLiteral();
            if (l != null)
            {
                BigInteger val = (BigInteger)ns.dgetLiteralObject();
                if (val.intValue() < 0)
                {
                    configuration.setPropertyUnusable("DecimalPlaces", "DecimalPlaces value must not be negative");
                }
            }
        }
    }

    public PropertyDefinitionSet getDynamicPropertyDefinitions(ConfigObject owner, TBeanConfiguration config)
    {
        GenericDecimalConverter gdc = new GenericDecimalConverter();
        return gdc.getDynamicPropertyDefinitions(owner,config);
    }

    public void setProperties(ConfigObject owner, Map properties, TBeanConfiguration configuration)
    {
        _gdc = new GenericDecimalConverter();
        _gdc.setProperties(owner, properties, configuration);
        Object roundingOption = properties.get(NAME_ROUNDING);
        if (roundingOption instanceof OptionPropertyValue)
        {
            String rounding = ((OptionPropertyValue)roundingOption).value;
            // "Round" means half-even, so 2.345 becomes 2.34 and 2.355 becomes 2.36 at 2 places.
            // "Throw Exception" makes any needed rounding fail. Every other option, or none at
            // all, truncates toward zero, so 2.349 becomes 2.34 and −2.349 becomes −2.34.
            if (rounding.equals(ROUND))
            {
                _roundingMode = BigDecimal.ROUND_HALF_EVEN;
            }
            else
            if (rounding.equals(EXCEPTION))
            {
                _roundingMode = BigDecimal.ROUND_UNNECESSARY;
            }
            else
            {
                _roundingMode = BigDecimal.ROUND_DOWN;
            }
        }
        else
        {
            _roundingMode = BigDecimal.ROUND_DOWN;
        }
    }

    public Object mapObject(FunctionCall owner, Map properties, ActionRuntime runtime, Object inputObject) throws MomNodeException, ActionException, SkipAction
    {
        Object[] inputs = (Object[])inputObject;

        // A null array or a null first value maps to null.
        if (inputObject == null || inputs[0] == null)
            return null;

        if (inputs[0] instanceof BigDecimal)
        {
            BigDecimal n = (BigDecimal)inputs[0];
            // When the converter reports that this sign must not be kept, only the magnitude is
            // formatted.
            if (_gdc.negativeUnsignedValue(n.signum()))
            {
                n = n.abs();
            }
            int decPlace = -1; // don't change scale unless argument[1] is present
            // The second slot is read unconditionally, so the array needs at least two entries; a
            // non-BigInteger value there keeps decPlace at −1.
            if (inputs[1] instanceof BigInteger)
            {
                decPlace = ((BigInteger)inputs[1]).intValue();
                if (decPlace < 0)
                    throw new DataStateException("Decimal Places evaluated negative");
            }
            if (decPlace >= 0)
            {
                // Scale is only ever reduced here: 1.5 with 3 places keeps scale 1 before
                // formatting.
                if (n.scale() > decPlace)
                {
                    try
                    {
                        // For example, ROUND_DOWN turns 1.29 into 1.2 at one place, while
                        // ROUND_UNNECESSARY throws for 1.25 at one place.
                        n = n.setScale(decPlace, _roundingMode);
                    }
                    catch (java.lang.ArithmeticException ignore)
                    {
                        // n is unchanged when setScale throws, so the message shows the value
                        // before rounding.
                        throw new DataStateException("Value: "+n+" required rounding when user-prohibited");
                    }
                }
            }
            // decPlace is −1 when no place count was given.
            return _gdc.stringFromDecimal(n, decPlace);
        }
        else
        {
            // Any non-null first input other than BigDecimal is rejected.
            throw new IllegalStateException("Unexpected Input Object " + inputs[0]);
        }
    }
}
