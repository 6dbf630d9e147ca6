package com.zenvavio.transformer.tbeans.mappers;

import com.zenvavio.transformer.dad.ActionRuntime;
import com.zenvavio.transformer.dad.FunctionCall;
import com.zenvavio.transformer.dad.NodeSpec;
import com.zenvavio.transformer.mom.ActionException;
import com.zenvavio.transformer.mom.MomNodeException;
import com.zenvavio.transformer.mom.SkipAction;
import com.zenvavio.transformer.mom.bots.BOTValueAdapter;
import com.zenvavio.transformer.tbeans.NumericMapperFunction;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Map;

/**
 * Adds the input to the value already held at the single output node, so repeated calls accumulate
 * a running total.
 */
public class AddTo extends NumericMapperFunction {

  public Object mapObject(FunctionCall owner, Map properties, ActionRuntime runtime,
      Object inputObject) throws MomNodeException, ActionException, SkipAction {
    if (inputObject == null) return null;
    // The output node's BOT decides the arithmetic type; the input is converted to that type, not
    // the other way round.
    NodeSpec mns = owner.dgetSingleOutputMNS();
    Object dest = runtime.getObjectFromNodeSpec(mns);
    BOTValueAdapter adapter = mns.getBOT().getBOTValueAdapter();
    if (adapter.getValueClass() == BigInteger.class) {
      // A null or absent destination starts from zero. For example, an absent destination with
      // input 4 returns 4, while a destination of 10 with input 4 returns 14.
      if (dest == null || dest == "** absent node **") dest = BigInteger.ZERO;
      // An absent input leaves the total as it is, returning the current or zeroed destination.
      if (inputObject == "** absent node **") {
        return dest;
      }
      return ((BigInteger) dest).add(paramAsInteger(inputObject));
    } else if (adapter.getValueClass() == BigDecimal.class) {
      if (dest == null || dest == "** absent node **") dest = BigDecimal.ZERO;
      if (inputObject == "** absent node **") {
        return dest;
      }
      return ((BigDecimal) dest).add(paramAsDecimal(inputObject));
    } else {
      // Only BigInteger and BigDecimal outputs are supported; other value classes fail here.
      throw new IllegalStateException("Unexpected Output Object: " + adapter.getValueClass());
    }
  }
}
