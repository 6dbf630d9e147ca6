/*
 * Adapts the action-function template for functions that turn an input value into an output value.
 * The input is read as an object from the node spec and mapObject computes the result.
 * updateDestination then stores that result on the destination simple node using the base class's
 * exception mask.
 */
package com.zenvavio.transformer.tbeans;

import com.zenvavio.transformer.dad.ActionRuntime;
import com.zenvavio.transformer.dad.FunctionCall;
import com.zenvavio.transformer.dad.NodeSpec;
import com.zenvavio.transformer.mom.ActionException;
import com.zenvavio.transformer.mom.MomNodeException;
import com.zenvavio.transformer.mom.ParseException;
import com.zenvavio.transformer.mom.SimpleNode;
import com.zenvavio.transformer.mom.SkipAction;
import com.zenvavio.transformer.mom.StructureException;

import java.util.Map;

public abstract class ObjectMapperFunction extends AER_Aware_ActionFunction {

	public abstract Object mapObject(FunctionCall owner, Map<?, ?> props, ActionRuntime runtime, Object src)
			throws MomNodeException, SkipAction, ActionException;

	@Override
	protected final Object[] makeInputArray(int inputCount) {
		// The array is sized exactly to the input count, and its entries start as null.
		return new Object[inputCount];
	}

	@Override
	protected final Object getValidObject(NodeSpec mns, ActionRuntime rt)
			throws ActionException, StructureException, ParseException, SkipAction {
		return rt.getObjectFromNodeSpec(mns);
	}

	@Override
	protected final Object doWork(Object src, Object dest, ActionRuntime runtime)
			throws MomNodeException, SkipAction, ActionException {
		return mapObject((FunctionCall) _owner, _beanProps, runtime, src);
	}

	/**
	 * The destination is cast to SimpleNode, so it must be one.
	 */
	@Override
	protected final void updateDestination(Object src, Object dest, Object out, ActionRuntime runtime)
			throws MomNodeException {
		((SimpleNode) dest).setObjectValue(out, getExceptionMask());
	}

	@Override
	protected final boolean doWorkAffectsDestination() {
		return false;
	}
}
