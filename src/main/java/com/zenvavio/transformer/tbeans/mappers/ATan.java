/*
 * Computes the inverse tangent of a numeric input and returns the angle in degrees, rounded
 * half-up to 13 decimal places. Unlike ACos and ASin, any finite input is accepted, since atan is
 * defined for all reals.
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

public class ATan extends NumericMapperFunction {
  @Override
  public Object mapObject(FunctionCall owner, Map properties, ActionRuntime runtime, Object input)
      throws MomNodeException, ActionException, SkipAction {
    BigDecimal in = paramAsDecimal(input);
    // For example, input 0 gives atan 0.0 and toDegrees 0.0, so the method returns
    // 0.0000000000000.
    BigDecimal value = new BigDecimal(Double.toString(Math.toDegrees(Math.atan(in.doubleValue()))));
    return value.setScale(13, BigDecimal.ROUND_HALF_UP);
  }
}
