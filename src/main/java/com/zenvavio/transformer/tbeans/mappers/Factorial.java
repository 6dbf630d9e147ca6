/*
 * Maps an integer input to its factorial, using BigInteger so that large results keep every digit.
 */
package com.zenvavio.transformer.tbeans.mappers;

import com.zenvavio.transformer.dad.ActionRuntime;
import com.zenvavio.transformer.dad.FunctionCall;
import com.zenvavio.transformer.mom.ActionException;
import com.zenvavio.transformer.mom.MomNodeException;
import com.zenvavio.transformer.mom.SkipAction;
import com.zenvavio.transformer.tbeans.NumericMapperFunction;

import java.math.BigInteger;
import java.util.Map;

public class Factorial extends NumericMapperFunction 
{
	/**
	 * Returns a numeric value that is the factorial of the input.
	 */
	public Object mapObject(FunctionCall owner, Map properties, ActionRuntime runtime, Object input) throws MomNodeException, ActionException, SkipAction
	{
		BigInteger in = paramAsInteger(input);
		return fact(in);
	}

	/**
	 * Each call multiplies by the result for one less, so 4 gives 4*3*2*1 = 24, with recursion
	 * depth equal to the input. Inputs of 1 or less end the recursion and are returned as they
	 * are, except 0, which gives 1.
	 */
	private BigInteger fact(BigInteger in)
	{
		if (in.compareTo(BigInteger.ONE) > 0){
			BigInteger oneLess = in.subtract(BigInteger.ONE);
			return in.multiply(fact(oneLess));
		}else{
			// 0! is 1
			return in.signum() == 0 ? BigInteger.ONE : in;
		}
	}
}
