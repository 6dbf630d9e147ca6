/*
 * Returns the sine of an angle given in degrees as a BigDecimal with 15 decimal places.
 */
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
 * The Sine function.
 *
 */
public class Sin extends NumericMapperFunction {

    public Object mapObject(FunctionCall owner, Map properties, ActionRuntime runtime, Object input) throws MomNodeException, ActionException, SkipAction {
        BigDecimal in = paramAsDecimal(input);
        // input is in degrees
        BigDecimal value = new BigDecimal(Double.toString(Math.sin(Math.toRadians(in.doubleValue()))));
        return value.setScale(15, BigDecimal.ROUND_HALF_UP);
    }

}
