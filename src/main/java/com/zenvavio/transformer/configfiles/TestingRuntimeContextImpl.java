package com.zenvavio.transformer.configfiles;

import com.zenvavio.transformer.dad.ActionRuntime;

/**
 * Convenient subclass of RuntimeContextImpl for specifying the testing
 * runtime state.
 * 
 */
public class TestingRuntimeContextImpl extends RuntimeContextImpl {
	@Override
	public int getRuntimeState() {
		// Fixed state value for testing.
		return ActionRuntime.TESTIMG_STATE;
	}
}
