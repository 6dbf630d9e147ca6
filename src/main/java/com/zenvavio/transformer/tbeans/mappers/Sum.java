/*
 * Adds every non-null input, in BigDecimal when resultIsDecimal says the inputs call for it and in
 * BigInteger otherwise.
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

public class Sum extends NumericMapperFunction {

	public Sum() {
		super();
	}

	public Object mapObject(FunctionCall owner, Map properties, ActionRuntime runtime, Object input) throws MomNodeException, ActionException, SkipAction {

		// The input is the array of all argument values.
		Object[] inParam = (Object[]) input;

		// Null entries are skipped, so inputs 2, null and 5 give 7, and an empty or all-null list
		// gives zero of the chosen type.
		if (resultIsDecimal(inParam)) {
			BigDecimal result = BigDecimal.ZERO;

			for (int x = 0; x < inParam.length; x++) {
				if (inParam[x] != null)
					result = result.add(paramAsDecimal(inParam[x]));
			}
			return result;
		} else {
			BigInteger result = BigInteger.ZERO;

			for (int x = 0; x < inParam.length; x++) {
				if (inParam[x] != null) {
					result = result.add(paramAsInteger(inParam[x]));
				}
			}
			return result;
		}
	}
}
