/*
 * Adapts the action-function template for functions that map one message node onto another. The
 * source is resolved as a node through the NodeSpec, and the subclass's mapNode writes directly
 * into the destination node. Because doWorkAffectsDestination returns true, updateDestination does
 * nothing here.
 */
package com.zenvavio.transformer.tbeans;

import com.zenvavio.transformer.dad.ActionRuntime;
import com.zenvavio.transformer.dad.FunctionCall;
import com.zenvavio.transformer.dad.NodeSpec;
import com.zenvavio.transformer.mom.ActionException;
import com.zenvavio.transformer.mom.MomNode;
import com.zenvavio.transformer.mom.MomNodeException;
import com.zenvavio.transformer.mom.ParseException;
import com.zenvavio.transformer.mom.SkipAction;
import com.zenvavio.transformer.mom.StructureException;

import java.util.Map;

public abstract class NodeMapperFunction extends AER_Aware_ActionFunction {

    public abstract void mapNode(FunctionCall owner, Map<?,?> props, ActionRuntime runtime, MomNode src, MomNode dest) throws MomNodeException,
            SkipAction, ActionException;
    
    @Override
    protected final Object doWork(Object src, Object dest, ActionRuntime runtime) throws MomNodeException, SkipAction, ActionException {
        // Nothing is mapped when the destination node does not exist.
        if(dest != null) {
            // Passes the owner cast to FunctionCall, along with the bean properties held by the
            // base class.
            mapNode((FunctionCall) _owner, _beanProps, runtime, (MomNode) src, (MomNode) dest);
        }
        return null;
    }

    @Override
    protected final Object getValidObject(NodeSpec mns, ActionRuntime rt) throws ActionException, StructureException,
            ParseException, SkipAction {
        // Returns the source node itself through rgetSource, whereas ObjectMapperFunction fetches
        // an object from the runtime.
        return mns.rgetSource(rt);
    }

    @Override
    protected final void updateDestination(Object src, Object dest, Object out, ActionRuntime runtime) {
        // Do nothing because doWorkAffectsDestination returns true
    }

    @Override
    protected final boolean doWorkAffectsDestination() {
        return true;
    }

}
