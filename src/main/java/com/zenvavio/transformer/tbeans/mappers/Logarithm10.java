package com.zenvavio.transformer.tbeans.mappers;

import com.zenvavio.transformer.dad.ActionRuntime;
import com.zenvavio.transformer.dad.FunctionCall;
import com.zenvavio.transformer.mom.ActionException;
import com.zenvavio.transformer.mom.MomNodeException;
import com.zenvavio.transformer.mom.SkipAction;
import com.zenvavio.transformer.tbeans.NumericMapperFunction;

import java.math.BigDecimal;
import java.util.Map;

/**
 * This Mapper has a single BigDecimal input parameter, and it takes the base-10 logarithm of that parameter.
 * 
 * 
 */
public class Logarithm10 extends NumericMapperFunction
{
    /**
     * Default Constructor
     */
    public Logarithm10()
    {
        super();
    }

    /**
     * Performs the Mathematical Operation
     * 
     * @see com.zenvavio.transformer.tbeans.ObjectMapperFunction#mapObject(com.zenvavio.transformer.dad.FunctionCall,
     *      java.util.Map, com.zenvavio.transformer.dad.ActionRuntime, java.lang.Object)
     */
    @Override
    public Object mapObject(FunctionCall owner, Map properties, ActionRuntime runtime, Object input) throws MomNodeException, ActionException, SkipAction
    {
        BigDecimal in = paramAsDecimal(input);
        // Zero or negative input gives -Infinity or NaN, and new BigDecimal then throws
        // NumberFormatException; e.g. 1000 gives "3.0".
        return new BigDecimal(Double.toString(Math.log10(in.doubleValue())));
    }

}
