/*
 * Computes the inverse sine of a numeric input and returns the angle in degrees as a BigDecimal
 * rounded half-up to 13 decimal places. Inputs whose magnitude exceeds 1 raise a
 * DataStateException instead of reaching Math.asin.
 */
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

public class ASin extends NumericMapperFunction {
  @Override
  public Object mapObject(FunctionCall owner, Map properties, ActionRuntime runtime, Object input)
      throws MomNodeException, ActionException, SkipAction {
    BigDecimal in = paramAsDecimal(input);
    // The bounds are inclusive: -1 and 1 are accepted, and 0 yields asin 0.0, which is returned as
    // 0.0000000000000.
    if (in.abs().compareTo(BigDecimal.ONE) > 0) throw new DataStateException(
        "The input to ASin must be between -1 and 1");
    // Converting through Double.toString keeps the double's shortest decimal digits, so setScale
    // rounds those digits rather than binary noise.
    BigDecimal value = new BigDecimal(Double.toString(Math.toDegrees(Math.asin(in.doubleValue()))));
    return value.setScale(13, BigDecimal.ROUND_HALF_UP);
  }
}
