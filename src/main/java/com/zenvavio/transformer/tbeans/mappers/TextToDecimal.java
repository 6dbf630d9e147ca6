/*
 * Converts text to a BigDecimal and then limits its decimal places, rounding as configured.
 * Validation, dynamic property definitions and string parsing are all handed to a
 * GenericDecimalConverter. setProperties also reads the RoundingMode option into _roundingMode. At
 * run time, mapObject takes a two-element input array: the text to convert, and an optional
 * decimal-place count that overrides the converter's own.
 */
package com.zenvavio.transformer.tbeans.mappers;

import com.zenvavio.transformer.configfiles.ConfigObject;
import com.zenvavio.transformer.dad.ActionRuntime;
import com.zenvavio.transformer.dad.FunctionCall;
import com.zenvavio.transformer.dad.PropertyDefinitionSet;
import com.zenvavio.transformer.dad.TBeanConfiguration;
import com.zenvavio.transformer.mom.ActionException;
import com.zenvavio.transformer.mom.BotConstructionException;
import com.zenvavio.transformer.mom.DataStateException;
import com.zenvavio.transformer.mom.MomNodeException;
import com.zenvavio.transformer.mom.SkipAction;
import com.zenvavio.transformer.tbeans.TextToObjectMapper;
import com.zenvavio.transformer.tbeans.converters.GenericDecimalConverter;
import com.zenvavio.transformer.tbeans.propertytypes.OptionPropertyValue;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Map;

public class TextToDecimal extends  TextToObjectMapper
{
    /**
     * Shared converter that parses the text and supplies the default decimal places. It must
     * receive setProperties before mapObject reads getDecimalPlaces.
     */
    private GenericDecimalConverter _gdc = new GenericDecimalConverter ();
    /**
     * Holds one of the BigDecimal ROUND_ constants and is assigned only in setProperties.
     */
    private int _roundingMode;

    private static final String NAME_ROUNDING = "RoundingMode";
    private static final String ROUND = "Round";
    private static final String EXCEPTION = "Throw Exception";

    public TextToDecimal ()
    {
    }


    @Override
    public void validateConfiguration(ConfigObject owner, TBeanConfiguration configuration)
    {
        _gdc.validateConfiguration(owner, configuration);
    }

    @Override
    public void setProperties(ConfigObject owner, Map properties, TBeanConfiguration configuration)
    {
        _gdc.setProperties(owner, properties, configuration);

        
        // Round picks half-even, so 2.345 to two places becomes 2.34 and 2.355 becomes 2.36. Throw
        // Exception picks ROUND_UNNECESSARY, so any needed rounding fails. Any other option, or a
        // missing one, truncates toward zero, so 2.349 becomes 2.34.
        Object roundingValue = properties.get(NAME_ROUNDING);
        if (roundingValue instanceof OptionPropertyValue)
        {
            String rounding = ((OptionPropertyValue) roundingValue).value;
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


    @Override
    public PropertyDefinitionSet getDynamicPropertyDefinitions(ConfigObject owner, TBeanConfiguration config)
    {
        return _gdc.getDynamicPropertyDefinitions(owner, config);
    }

    @Override
    public Object makeObjectFromString(String input)  throws BotConstructionException
    {
        return _gdc.objectFromString(input);

    }

    @Override
    public final Object mapObject(FunctionCall owner,
                                  Map properties,
                                  ActionRuntime runtime,
                                  Object inputObject)
            throws MomNodeException,
                    ActionException,
        SkipAction
    {
        Object[] inputs = (Object[]) inputObject;

        // The parent mapper converts the first element, and the cast requires it to produce a
        // BigDecimal.
        BigDecimal n = (BigDecimal) super.mapObject(owner, properties, runtime, inputs[0]);

        // A BigInteger second input wins over the converter's count. A String is parsed with
        // Integer.parseInt, which throws NumberFormatException on non-numeric text. A null keeps
        // the default.
        int decPlace = _gdc.getDecimalPlaces();
        if (inputs[1] instanceof BigInteger)
        {
            decPlace = ((BigInteger)inputs[1]).intValue();
        }
        else
        if (inputs[1] != null)
        {
            decPlace = Integer.parseInt((String)inputs[1]);
        }

        // Only values with more fraction digits than allowed are rescaled. A negative count or a
        // shorter scale leaves n unchanged, so 1.5 with 3 places stays 1.5 rather than becoming
        // 1.500.
        if (decPlace >= 0 && n.scale() > decPlace)
        {
            try
            {
                n = n.setScale(decPlace, _roundingMode);
            }
            catch(ArithmeticException ignored)
            {
                // ArithmeticException comes from setScale when ROUND_UNNECESSARY meets a value
                // that needs rounding, and it is reported as a data error naming the value.
                throw new DataStateException("Value: " + n +  " required rounding when user-prohibited");
            }
        }

        return n;
    }

}
