/*
 * Sets a code/value pair within a repeating destination, where each repetition is a complex node
 * with the code as simple child 0 and the value as simple child 1. doWork does nothing;
 * updateDestination updates the value of the first pair whose code equals the first input, or
 * appends a new pair. For example, inputs {"A","1"} over pairs A=0 and B=2 change A's value to
 * "1", while {"C", null} appends the pair C with the value "".
 */
package com.zenvavio.transformer.tbeans.mappers;

import com.zenvavio.transformer.dad.ActionRuntime;
import com.zenvavio.transformer.dad.NodeSpec;
import com.zenvavio.transformer.mom.ActionException;
import com.zenvavio.transformer.mom.ComplexNode;
import com.zenvavio.transformer.mom.ExceptionMask;
import com.zenvavio.transformer.mom.IChildNodeSet;
import com.zenvavio.transformer.mom.MomNodeException;
import com.zenvavio.transformer.mom.ParseException;
import com.zenvavio.transformer.mom.SimpleNode;
import com.zenvavio.transformer.mom.SkipAction;
import com.zenvavio.transformer.mom.StructureException;
import com.zenvavio.transformer.tbeans.AER_Aware_ActionFunction;

public class PutValue extends AER_Aware_ActionFunction {

	@Override
	protected boolean doWorkAffectsDestination() {
		return false;
	}

	@Override
	protected final Object[] makeInputArray(final int inputCount) {
		return new String[inputCount];
	}

	@Override
	protected Object getValidObject(NodeSpec mns, ActionRuntime runtime)
			throws ActionException, StructureException, ParseException,
			SkipAction {
		return runtime.getStringFromNodeSpec(mns);
	}

	@Override
	protected Object doWork(Object input, Object destination,
			ActionRuntime runtime) throws MomNodeException, SkipAction,
			ActionException {	
		return null;
	}

	@Override
	protected void updateDestination(Object input, Object destination,
			Object output, ActionRuntime runtime) throws MomNodeException {

		// A null input is rejected here with an explicit message, before the String[] cast and the
		// indexing below.
		if (input == null) {
			throw new IllegalArgumentException(
					"The 'input' argument is null, meaning that would throw later a NullPointerException");
		}
		String code = "";
		String value = "";
		String[] inputArray = (String[]) input;
		code = inputArray[0];
		// A missing or null second input stores the empty string as the value.
		if ((inputArray.length > 1) && (inputArray[1] != null)) {
			value = inputArray[1];
		}
		boolean createChild = true;
		ExceptionMask mask = getExceptionMask();
		IChildNodeSet cns = (IChildNodeSet) destination;
		// The loop stops at the first matching code, so if several repetitions share a code, only
		// the earliest is updated.
		final int limit = cns.getRepeatCount();
		for (int i = 0; i < limit; i++) {
			ComplexNode codeValuePair = (ComplexNode) cns.getChild(i);
			SimpleNode codeNode = (SimpleNode) codeValuePair.getChild(0, 0);
			if (codeNode.getStringValue().equals(code)) {
				SimpleNode valueNode = (SimpleNode) codeValuePair.getChild(1, 0);
				valueNode.setStringValue(value, mask);
				createChild = false;
				break;
			}
		}
		// Reached only when no repetition's code matched. The new pair's two children are created
		// in order 0 then 1 before their values are set.
		if (createChild) {
			ComplexNode codeValuePair = (ComplexNode) cns.createAndAppendChild(mask);
			SimpleNode codeNode = (SimpleNode) codeValuePair.createChild(0, mask);
			SimpleNode valueNode = (SimpleNode) codeValuePair.createChild(1, mask);
			codeNode.setStringValue(code, mask);
			valueNode.setStringValue(value, mask);
		}

	}
}
