/*
 * Subtracts the input number from the value already held in the output node and returns the new
 * value, using BigInteger or BigDecimal arithmetic as the output node's value class dictates; any
 * other value class gives null.
 */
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
 * Take argument from input list, subtract from dest and return the new dest.
 */
public class SubtractFrom extends NumericMapperFunction {

	public SubtractFrom() {
		super();
	}

	public Object mapObject(FunctionCall owner, Map properties, ActionRuntime runtime, Object inputObject) throws MomNodeException, ActionException, SkipAction {

		if (inputObject == null)
			return null;
		else {
			// get current dest value
			NodeSpec mns = owner.dgetSingleOutputMNS();
			// Reading the current destination is what makes repeated calls accumulate rather than
			// overwrite.
			Object dest = runtime.getObjectFromNodeSpec(mns);

			BOTValueAdapter adapter = mns.getBOT().getBOTValueAdapter();
			// A null or absent destination counts as zero and an absent input leaves it unchanged;
			// e.g. destination 10 minus input 3 gives 7, and an absent destination minus 3 gives
			// -3.
			if (adapter.getValueClass() == BigInteger.class) {
				if (dest == null || dest == "** absent node **")
					dest = BigInteger.ZERO;

				if (inputObject == "** absent node **")
					return dest;

				return ((BigInteger) dest).subtract(paramAsInteger(inputObject));
			} else if (adapter.getValueClass() == BigDecimal.class) {
				if (dest == null || dest == "** absent node **")
					dest = BigDecimal.ZERO;

				if (inputObject == "** absent node **")
					return dest;

				return ((BigDecimal) dest).subtract(paramAsDecimal(inputObject));
			} else
				return null;
		}
	}
}
