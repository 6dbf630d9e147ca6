package com.zenvavio.transformer.configfiles;

/**
 * Convenient subclass of RuntimeContextImpl for specifying the testing
 * runtime state.
 * 
 */
public class TestingRuntimeContextImpl extends RuntimeContextImpl {
	@Override
	public int getRuntimeState() {
		// Fixed state value for testing.
		return 2;
	}
}
