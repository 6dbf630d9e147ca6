/*
 * Converts an integer input into text in the format set up on a GenericIntegerConverter.
 * validateConfiguration and getDynamicPropertyDefinitions each delegate to a fresh converter.
 * setProperties builds the converter that mapObject later uses, so setProperties has to run before
 * mapObject.
 */
package com.zenvavio.transformer.tbeans.mappers;

import com.zenvavio.transformer.configfiles.ConfigObject;
import com.zenvavio.transformer.dad.ActionRuntime;
import com.zenvavio.transformer.dad.FunctionCall;
import com.zenvavio.transformer.dad.PropertyDefinitionSet;
import com.zenvavio.transformer.dad.TBeanConfiguration;
import com.zenvavio.transformer.mom.ActionException;
import com.zenvavio.transformer.mom.MomNodeException;
import com.zenvavio.transformer.mom.SkipAction;
import com.zenvavio.transformer.tbeans.ObjectMapperFunction;
import com.zenvavio.transformer.tbeans.converters.GenericIntegerConverter;

import java.math.BigInteger;
import java.util.Map;

/**
 * The integer input of this mapper is converted to text in
 * the configured format (see {@link com.zenvavio.transformer.tbeans.converters.GenericIntegerConverter}).
 *
 * If the value is negative but the output is unsigned, the sign is removed.
 */
public class IntegerToText extends ObjectMapperFunction {


    private GenericIntegerConverter _gic;

    @Override
    public void validateConfiguration(ConfigObject owner, TBeanConfiguration configuration) {
        // Validation uses a temporary converter and does not touch _gic.
        GenericIntegerConverter gic = new GenericIntegerConverter();
        gic.validateConfiguration(owner,configuration);
    }

    public PropertyDefinitionSet getDynamicPropertyDefinitions(ConfigObject owner, TBeanConfiguration config) {
        GenericIntegerConverter gic = new GenericIntegerConverter();
        return gic.getDynamicPropertyDefinitions(owner,config);
    }

    @Override
    public void setProperties(ConfigObject owner, Map properties, TBeanConfiguration configuration) {
        _gic = new GenericIntegerConverter();
        _gic.setProperties(owner,properties,configuration);
    }

    public  Object mapObject(FunctionCall owner, Map properties, ActionRuntime runtime, Object inputObject) throws MomNodeException, ActionException, SkipAction{

        // A missing input maps to a null result rather than to text.
        if (inputObject == null) {
            return null;
        }
        if (inputObject instanceof BigInteger) {
            BigInteger n = (BigInteger) inputObject;

            // When the converter reports a negative value for unsigned output, the sign is dropped
            // before formatting, so -42 is formatted as 42.
            if (_gic.negativeUnsignedValue(n.signum())) {
                n = n.abs();
            }
            return _gic.stringFromObject(n);
        }
        // Only BigInteger input is handled; any other type ends in IllegalStateException.
        throw new IllegalStateException("Unexpected Input Object: "+ inputObject);
    }

}
