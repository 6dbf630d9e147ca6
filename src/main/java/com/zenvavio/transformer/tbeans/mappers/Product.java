/*
 * Multiplies all its inputs, using BigDecimal arithmetic when resultIsDecimal says the inputs call
 * for it and BigInteger otherwise.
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

public class Product extends NumericMapperFunction {
    @Override
    public Object mapObject(FunctionCall owner, Map properties, ActionRuntime runtime, Object input)
            throws MomNodeException, ActionException, SkipAction {
        Object[] inParam = (Object[]) input;

        // Decide from the inputValue which sort of object to use.
        if (resultIsDecimal(inParam)) {
            // Starting from one and skipping nulls means null inputs are ignored: inputs 2, null
            // and 3 give 6, and an empty or all-null array gives 1.
            BigDecimal result = BigDecimal.ONE;
            for (int x = 0; x < inParam.length; ++x)
                if (inParam[x] != null)
                    result = result.multiply(paramAsDecimal(inParam[x]));
            return result;
        } else {
            // The integer path keeps the same rule, and BigInteger lets the product grow without
            // overflow.
            BigInteger result = BigInteger.ONE;
            for (int x = 0; x < inParam.length; ++x)
                if (inParam[x] != null)
                    result = result.multiply(paramAsInteger(inParam[x]));
            return result;
        }
    }
}
