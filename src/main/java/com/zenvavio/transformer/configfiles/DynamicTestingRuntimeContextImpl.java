package com.zenvavio.transformer.configfiles;

import com.zenvavio.transformer.dad.ActionRuntime;

/**
 * Runtime context reporting the dynamic testing runtime state.
 */
public class DynamicTestingRuntimeContextImpl extends RuntimeContextImpl
{

    public DynamicTestingRuntimeContextImpl()
    {
    }

    // dynamic testing runtime state
    @Override
    public int getRuntimeState()
    {
        // A fixed state code distinguishing this context from other runtime contexts.
        return ActionRuntime.DYNAMIC_TESTING_STATE;
    }

}
