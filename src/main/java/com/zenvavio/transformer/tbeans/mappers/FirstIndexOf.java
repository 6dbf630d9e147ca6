/*
 * Returns the 1-based position of the first occurrence of one value's text inside another's, as a
 * BigInteger.
 */
package com.zenvavio.transformer.tbeans.mappers;

import com.zenvavio.transformer.dad.ActionRuntime;
import com.zenvavio.transformer.dad.FunctionCall;
import com.zenvavio.transformer.mom.ActionException;
import com.zenvavio.transformer.mom.MomNodeException;
import com.zenvavio.transformer.mom.SkipAction;
import com.zenvavio.transformer.tbeans.ObjectMapperFunction;

import java.math.BigInteger;
import java.util.Map;

public class FirstIndexOf extends ObjectMapperFunction
{
	public Object mapObject(FunctionCall owner, Map properties, ActionRuntime runtime, Object inputObject) throws MomNodeException, ActionException, SkipAction
	{
		// A null input array or a null element gives 0, the same result as not found.
		if (inputObject == null || ((Object[])inputObject)[0] == null || ((Object[])inputObject)[1] == null ) return BigInteger.ZERO;
		
		String input = ((Object[])inputObject)[0].toString();
		String search = ((Object[])inputObject)[1].toString();
		
		// Both elements are compared by their toString text. indexOf is 0-based, so "hello" and
		// "l" give 2, which is returned as 3.
		int index = input.indexOf(search);
		if (index == -1)
			return BigInteger.ZERO;
		else
			return new BigInteger(String.valueOf(index+1));
	}

}
