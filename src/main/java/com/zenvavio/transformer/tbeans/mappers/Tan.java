package com.zenvavio.transformer.tbeans.mappers;

import com.zenvavio.transformer.dad.ActionRuntime;
import com.zenvavio.transformer.dad.FunctionCall;
import com.zenvavio.transformer.mom.ActionException;
import com.zenvavio.transformer.mom.DataStateException;
import com.zenvavio.transformer.mom.MomNodeException;
import com.zenvavio.transformer.mom.SkipAction;
import com.zenvavio.transformer.tbeans.NumericMapperFunction;

import java.math.BigDecimal;
import java.util.Map;

/**
 * Returns the tangent of an angle given in degrees.
 */
public class Tan extends NumericMapperFunction {

	public Tan() {
		super();
	}

	public Object mapObject(FunctionCall owner, Map properties, ActionRuntime runtime, Object input) throws MomNodeException, ActionException, SkipAction {

		// This is convoluted, but the math class only works in radians

		BigDecimal in = paramAsDecimal(input);

		// Goes through double, so very large or very precise inputs lose precision.
		double din = in.doubleValue();

		// If double is 90 270 etc then this returns a mind-blowingly large value
		// 1.633123935319537E16
		if (Math.abs(din % 180) == 90) {
			throw new DataStateException("Tangent of input returned infinity");
		}

		// Double.toString keeps the short decimal form instead of the double's full binary
		// expansion.
		BigDecimal value = new BigDecimal(Double.toString(Math.tan(Math.toRadians(din))));

		// Fixes the result to 15 decimal places, rounding half up.
		return value.setScale(15, BigDecimal.ROUND_HALF_UP);
	}
}
