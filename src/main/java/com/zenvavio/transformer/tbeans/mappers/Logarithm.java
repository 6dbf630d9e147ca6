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
 * This Mapper has a single BigDecimal input parameter, and it takes the natural logarithm of that parameter.
 * 
 */
public class Logarithm extends NumericMapperFunction
{
    /**
     * 
     * @see com.zenvavio.transformer.tbeans.ObjectMapperFunction#mapObject(com.zenvavio.transformer.dad.FunctionCall,
     *      java.util.Map, com.zenvavio.transformer.dad.ActionRuntime, java.lang.Object)
     */
    @Override
    public Object mapObject(FunctionCall owner, Map properties, ActionRuntime runtime, Object input) throws MomNodeException, ActionException, SkipAction
    {
        // Goes through double, so precision beyond about 16 significant digits is lost.
        BigDecimal in = paramAsDecimal(input);
        // Math.log gives NaN for negatives and -Infinity for zero, and the BigDecimal(String)
        // constructor then throws NumberFormatException on them.
        return new BigDecimal(Double.toString(Math.log(in.doubleValue())));
    }
}
