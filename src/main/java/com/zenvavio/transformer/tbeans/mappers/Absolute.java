package com.zenvavio.transformer.tbeans.mappers;

import com.zenvavio.transformer.dad.ActionRuntime;
import com.zenvavio.transformer.dad.FunctionCall;
import com.zenvavio.transformer.mom.ActionException;
import com.zenvavio.transformer.mom.MomNodeException;
import com.zenvavio.transformer.mom.SkipAction;
import com.zenvavio.transformer.tbeans.NumericMapperFunction;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Map;

/**
 * Returns the absolute value of a numeric input, keeping its BigInteger or BigDecimal type.
 */
public class Absolute extends NumericMapperFunction {

  public Object mapObject(FunctionCall owner, Map properties, ActionRuntime runtime,
      Object inputObject) throws MomNodeException, ActionException, SkipAction {
    // Null passes through unchanged, so an empty input produces no output rather than an error.
    if (inputObject == null) return null;
    // For example, BigInteger -7 gives 7, and BigDecimal -2.50 gives 2.50 with its scale kept.
    if (inputObject instanceof BigInteger) {
      BigInteger n = (BigInteger) inputObject;
      return n.abs();
    } else if (inputObject instanceof BigDecimal) {
      BigDecimal n = (BigDecimal) inputObject;
      return n.abs();
    }
    // Any other numeric class, such as Long or Double, is rejected here.
    throw new IllegalStateException("Unexpected Input Object " + inputObject);
  }
}
