/*
 * Decides whether the value of the configured element parses as a BigInteger.
 */
package com.zenvavio.transformer.tbeans.deciders;

import com.zenvavio.transformer.dad.ActionRuntime;
import com.zenvavio.transformer.dad.Condition;
import com.zenvavio.transformer.mom.ActionException;
import com.zenvavio.transformer.mom.MomNodeException;
import com.zenvavio.transformer.mom.SkipAction;

import java.math.BigInteger;
import java.util.Map;

@SuppressWarnings("unused")
public class IsInteger extends IsTypeOfBotDecider
{
	public boolean decide(Condition owner, Map properties, ActionRuntime runtime) throws ActionException, MomNodeException, SkipAction
	{
		try
		{
			// A sign is allowed, so "-42" gives true. "4.0", an empty string or a null value
			// throws and gives false, as does any exception from resolving the spec.
			new BigInteger(runtime.getStringFromNodeSpec(_valueSpec));
			return true;
		}
		catch (Exception ignore)
		{
			return false;
		}
	}
}
