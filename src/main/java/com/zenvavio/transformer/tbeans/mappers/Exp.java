/*
 * Maps a number to e raised to that number, as a BigDecimal.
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

public class Exp extends NumericMapperFunction 
{
	/**
	 * Returns the value of e raised to the power of the input.
	 */
	public Object mapObject(FunctionCall owner, Map properties, ActionRuntime runtime, Object input) throws MomNodeException, ActionException, SkipAction
	{
		BigDecimal in = paramAsDecimal(input);
		// The value is computed in double precision and converted through Double.toString, then
		// rounded to 14 places half-up: input 1 gives 2.718281828459045, which becomes
		// 2.71828182845905.
		BigDecimal value = new BigDecimal(Double.toString(Math.exp(in.doubleValue())));
		return value.setScale(14, BigDecimal.ROUND_HALF_UP);
	}
}
