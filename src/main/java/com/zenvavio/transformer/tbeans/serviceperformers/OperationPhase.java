/*
 * Records the current phase of an operation, input rules, mapping or output rules, as a user
 * object in a RuntimeContext, keyed by this enum's class name, and reads it back.
 */
package com.zenvavio.transformer.tbeans.serviceperformers;

import com.zenvavio.transformer.configfiles.RuntimeContext;

public enum OperationPhase {
	INPUT_RULES, MAPPING, OUTPUT_RULES;

	public static final String RUNTIME_CONTEXT_KEY = OperationPhase.class.getName();

	public static void setOperationPhase(RuntimeContext context, OperationPhase op) {
		context.putUserObject(RUNTIME_CONTEXT_KEY, op);
	}

	public static OperationPhase getOperationPhase(RuntimeContext context) {
		return (OperationPhase) context.getUserObject(RUNTIME_CONTEXT_KEY);
	}
}
