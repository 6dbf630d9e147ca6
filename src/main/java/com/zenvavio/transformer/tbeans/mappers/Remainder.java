/*
 * Computes the remainder of the first numeric input divided by the second, using BigDecimal when
 * resultIsDecimal says the inputs call for it and BigInteger otherwise. Both follow Java's
 * remainder semantics, so the sign follows the dividend: -7 and 3 give -1, and a zero divisor
 * throws ArithmeticException.
 */
package com.zenvavio.transformer.tbeans.mappers;

import com.zenvavio.transformer.dad.ActionRuntime;
import com.zenvavio.transformer.dad.FunctionCall;
import com.zenvavio.transformer.mom.ActionException;
import com.zenvavio.transformer.mom.MomNodeException;
import com.zenvavio.transformer.mom.SkipAction;
import com.zenvavio.transformer.tbeans.NumericMapperFunction;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Map;

public class Remainder extends NumericMapperFunction
{
    @Override
    @SuppressWarnings("unchecked")
    public Object mapObject(FunctionCall owner, Map properties, ActionRuntime runtime, Object input) throws MomNodeException, ActionException, SkipAction
    {
        Object[] inParam = (Object[]) input;
        if (resultIsDecimal(inParam))
        {
            // Both operands are converted to the same type, so a mixed integer/decimal pair is
            // computed in decimal when resultIsDecimal says so.
            BigDecimal base = paramAsDecimal(inParam[0]);
            BigDecimal mod  = paramAsDecimal(inParam[1]);
            return base.remainder(mod);
        }
        else
        {
            BigInteger base = paramAsInteger(inParam[0]);
            BigInteger mod  = paramAsInteger(inParam[1]);
            return base.remainder(mod);
        }
    }
}
