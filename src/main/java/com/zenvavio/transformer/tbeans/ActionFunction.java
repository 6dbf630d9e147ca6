/*
 * Defines the base for action-function beans: each reports a context-specific instance pattern,
 * does its work in doFunction with the calling FunctionCall, its properties and an ActionRuntime,
 * and offers no renderer text unless overridden.
 */
package com.zenvavio.transformer.tbeans;

import com.zenvavio.transformer.dad.ActionRuntime;
import com.zenvavio.transformer.dad.FunctionCall;
import com.zenvavio.transformer.dad.PropertySet;
import com.zenvavio.transformer.mom.ActionException;
import com.zenvavio.transformer.mom.MomNodeException;
import com.zenvavio.transformer.mom.SkipAction;
import com.zenvavio.truncation.Truncatable;

import java.util.Map;

public abstract class ActionFunction extends TBean {

	@Override
	public int instancePattern() {
		return CONTEXT_SPECIFIC;
	}


	/**
	 * Implementations may throw SkipAction to abandon the call; AER_Aware_ActionFunction rethrows
	 * it after undoing partial destination updates.
	 */
	public abstract void doFunction(FunctionCall owner,
									Map properties,
									ActionRuntime runtime) throws ActionException, SkipAction, MomNodeException;

	public Truncatable getRendererText(PropertySet ps) {
		return null;
	}


}
