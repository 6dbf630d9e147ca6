/*
 * Decides whether the value of the configured element parses as a BigDecimal and is written with a
 * decimal point.
 */
package com.zenvavio.transformer.tbeans.deciders;

import com.zenvavio.transformer.dad.ActionRuntime;
import com.zenvavio.transformer.dad.Condition;
import com.zenvavio.transformer.mom.ActionException;
import com.zenvavio.transformer.mom.MomNodeException;
import com.zenvavio.transformer.mom.SkipAction;

import java.math.BigDecimal;
import java.util.Map;

@SuppressWarnings("unused")
public class IsDecimal extends IsTypeOfBotDecider
{
	public boolean decide(Condition owner, Map properties, ActionRuntime runtime) throws ActionException, MomNodeException, SkipAction
	{
		try
		{
			// Any exception gives false, whether it comes from resolving the spec, from a null
			// string or from text BigDecimal rejects such as "1.2.3". For example, "1.50" gives
			// true, while "15" and "1e3" both parse but contain no '.' and give false.
			String dec = runtime.getStringFromNodeSpec(_valueSpec);
			new BigDecimal(dec);
			// BigDecimal also accepts whole numbers such as "1", so a decimal must contain a '.'
			return dec.contains(".");
		}
		catch (Exception e)
		{
			return false;
		}
	}
}
