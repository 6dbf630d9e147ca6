/*
 * Computes the square root of a numeric input using double arithmetic and returns it as a
 * BigDecimal rounded to 14 decimal places.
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

public class SquareRoot extends NumericMapperFunction {

    @Override
    public Object mapObject(FunctionCall owner, Map properties, ActionRuntime runtime, Object input) throws MomNodeException, ActionException, SkipAction {

        BigDecimal in = paramAsDecimal(input);
        // Double.toString gives the shortest decimal form of the double, which is then rounded
        // half up. For example, sqrt(2) becomes 1.4142135623730951 and then 1.41421356237310. A
        // negative input gives NaN, whose text the BigDecimal constructor rejects with a
        // NumberFormatException.
        BigDecimal value = new BigDecimal(Double.toString(Math.sqrt(in.doubleValue())));
        return value.setScale(14, BigDecimal.ROUND_HALF_UP);

    }
}
