/*
 * Subtracts the second of two numeric inputs from the first, using decimal arithmetic when
 * resultIsDecimal says so and integer arithmetic otherwise.
 */
package com.zenvavio.transformer.tbeans.mappers;

import com.zenvavio.transformer.dad.ActionRuntime;
import com.zenvavio.transformer.dad.FunctionCall;
import com.zenvavio.transformer.mom.ActionException;
import com.zenvavio.transformer.mom.MomNodeException;
import com.zenvavio.transformer.mom.SkipAction;
import com.zenvavio.transformer.tbeans.NumericMapperFunction;

import java.util.Map;

/**
 * Difference two numeric values.
 */
public class Difference extends NumericMapperFunction{

    @Override
    public Object mapObject(FunctionCall owner, Map props, ActionRuntime runtime, Object inputObject) throws MomNodeException, ActionException, SkipAction {
        // Order matters: inputs 10 and 3 give 7, not -3, since element 1 is subtracted from
        // element 0.
        Object[] inParam = (Object[]) inputObject;
        if (resultIsDecimal(inParam)){
            return paramAsDecimal(inParam[0]).subtract(paramAsDecimal(inParam[1]));
        }
        else {
            return paramAsInteger(inParam[0]).subtract(paramAsInteger(inParam[1]));
        }
    }
}
