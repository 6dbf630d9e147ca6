/*
 * Computes the inverse cosine of a numeric input and returns the angle in degrees as a BigDecimal
 * with 13 decimal places. Inputs outside [-1, 1] are rejected with a DataStateException before any
 * math runs.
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

public class ACos extends NumericMapperFunction {
  @Override
  public Object mapObject(FunctionCall owner, Map properties, ActionRuntime runtime, Object input)
      throws MomNodeException, ActionException, SkipAction {
    BigDecimal in = paramAsDecimal(input);
    // Values of exactly 1 or -1 pass, because only a comparison result above zero rejects. For
    // example, 1.0001 is rejected, while 1 gives acos 0.0, scaled to 0.0000000000000.
    if (in.abs().compareTo(BigDecimal.ONE) > 0) throw new DataStateException(
        "The input to ACos must be between -1 and 1");
    // Double.toString gives the shortest decimal form of the double, so the BigDecimal takes that
    // digit string rather than the full binary expansion before rounding.
    BigDecimal value = new BigDecimal(Double.toString(Math.toDegrees(Math.acos(in.doubleValue()))));
    return value.setScale(13, BigDecimal.ROUND_HALF_UP);
  }
}
