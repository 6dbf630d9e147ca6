/*
 * Maps a decimal to the number of digits after its decimal point, with trailing zeros counted or
 * ignored.
 */
package com.zenvavio.transformer.tbeans.mappers;

import com.zenvavio.transformer.configfiles.ConfigObject;
import com.zenvavio.transformer.dad.ActionRuntime;
import com.zenvavio.transformer.dad.FunctionCall;
import com.zenvavio.transformer.dad.TBeanConfiguration;
import com.zenvavio.transformer.mom.ActionException;
import com.zenvavio.transformer.mom.MomNodeException;
import com.zenvavio.transformer.mom.SkipAction;
import com.zenvavio.transformer.tbeans.ObjectMapperFunction;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Map;

public class FractionDigits extends ObjectMapperFunction
{
	private static final String INCLUDE_TRAILING = "IncludeTrailingZeros";
	private boolean _includeTrailing;
	
	public void setProperties(ConfigObject owner, Map properties, TBeanConfiguration configuration)
	{
		super.setProperties(owner, properties, configuration);
		
		// IncludeTrailingZeros must be present, because unboxing a missing value throws here.
		_includeTrailing = ((Boolean) properties.get(INCLUDE_TRAILING)).booleanValue();
	}
	
	public Object mapObject(FunctionCall owner, Map properties, ActionRuntime runtime, Object input) throws MomNodeException, ActionException, SkipAction
	{
		BigDecimal value;
		
		// A null input counts as zero digits.
		if (input == null)
			return BigInteger.ZERO;
		
		value = (BigDecimal) input;
		if (!_includeTrailing) 
		{
			// Stripping changes the scale: 1.2300 has scale 4 but 1.23 has scale 2, and 100
			// becomes 1E+2 with scale -2.
			value = value.stripTrailingZeros();
		}
		// A negative scale means there are no fraction digits, so it is reported as 0, which is
		// why 100 gives 0.
		if (value.scale() < 0) 
			return BigInteger.ZERO;
		else
			return BigInteger.valueOf(value.scale());
	}
}
