/*
 * Adapts the action-function base so a subclass maps one source object straight into a destination
 * MomNode. Inputs are plain objects read from node specs. doWork hands the source, bean properties
 * and runtime to mapObject. Nothing is returned or written back afterwards, so every change to the
 * destination is made by mapObject itself.
 */
package com.ellaria.translator.tbeans;

import com.zenvavio.transformer.dad.ActionRuntime;
import com.zenvavio.transformer.dad.FunctionCall;
import com.zenvavio.transformer.dad.NodeSpec;
import com.zenvavio.transformer.mom.ActionException;
import com.zenvavio.transformer.mom.MomNode;
import com.zenvavio.transformer.mom.MomNodeException;
import com.zenvavio.transformer.mom.ParseException;
import com.zenvavio.transformer.mom.SkipAction;
import com.zenvavio.transformer.mom.StructureException;
import com.zenvavio.transformer.tbeans.AER_Aware_ActionFunction;

import java.util.Map;

public abstract class ObjectNodeMapperFunction extends AER_Aware_ActionFunction
{

    public abstract void mapObject(FunctionCall functionCall, final Map<?,?> beanProps, final ActionRuntime runtime, final Object source, final MomNode destination)
            throws MomNodeException, SkipAction, ActionException;

    @Override
    protected final Object[] makeInputArray(int inputCount) {
        return new Object[inputCount];
    }

    @Override
    protected final Object getValidObject(NodeSpec mns, ActionRuntime rt) throws ActionException, StructureException, ParseException, SkipAction {
        // A missing spec yields null rather than an error.
        return mns == null ? null : mns.rgetSource(rt);
    }

    @Override
    protected final Object doWork(Object source, Object destinationMom, ActionRuntime runtime) throws MomNodeException, SkipAction, ActionException {
        // With no destination, mapObject is not called and the function silently does nothing.
        if (destinationMom!=null) {
            // The Object parameter of mapObject receives the source value and the MomNode
            // parameter receives the destination cast to MomNode; a non-MomNode destination
            // throws ClassCastException.
            mapObject((FunctionCall)getOwner(), getBeanProps(), runtime, source,(MomNode)destinationMom);
        }
        return null;
    }

    @Override
    protected final void updateDestination(Object source, Object destinationMom, Object rtn, ActionRuntime runtime) {
    }

    @Override
    protected final boolean doWorkAffectsDestination() {
        // True because mapObject writes into the destination during doWork.
        return true;
    }

}
