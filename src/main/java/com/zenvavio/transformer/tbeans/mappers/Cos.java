/*
 * Computes the cosine of a numeric input taken as degrees and returns it as a BigDecimal rounded
 * half-up to 15 decimal places.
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
 * Cosine of an angle given in degrees, rounded to 15 decimal places.
 */
public class Cos extends NumericMapperFunction {
    public Cos() {
    }

    @Override
    public Object mapObject(FunctionCall owner, Map properties, ActionRuntime runtime, Object input) throws MomNodeException, ActionException, SkipAction {
        BigDecimal in = paramAsDecimal(input);
        // Going through Double.toString gives the BigDecimal the double's short decimal form, not
        // its exact binary expansion.
        BigDecimal value = new BigDecimal(Double.toString(Math.cos(Math.toRadians(in.doubleValue()))));
        // For example, an input of 60 gives 0.5000000000000001, which rounds to 0.500000000000000.
        value = value.setScale(15, BigDecimal.ROUND_HALF_UP);
        return value;
    }
}
