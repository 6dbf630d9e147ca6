/*
 * Writes the repeat count of a source path into a SimpleNode destination. getValidObject reads the
 * count from the path resolved at run time, doWork passes it through unchanged, and
 * updateDestination stores it using the exception mask. The methods are final, so subclasses
 * cannot change this path.
 */
package com.zenvavio.transformer.tbeans.mappers;

import com.zenvavio.transformer.dad.ActionRuntime;
import com.zenvavio.transformer.dad.NodeSpec;
import com.zenvavio.transformer.dad.PathNodeSpec;
import com.zenvavio.transformer.dad.simpletypes.AER_Scenario;
import com.zenvavio.transformer.mom.AbstractMomPath;
import com.zenvavio.transformer.mom.ActionException;
import com.zenvavio.transformer.mom.MomNodeException;
import com.zenvavio.transformer.mom.SimpleNode;
import com.zenvavio.transformer.mom.SkipAction;
import com.zenvavio.transformer.tbeans.AER_Aware_ActionFunction;

public class Count extends AER_Aware_ActionFunction {

    protected final Object getValidObject(NodeSpec mns, ActionRuntime runtime) throws ActionException, SkipAction {
        PathNodeSpec pns = mns.getPathNodeSpec();
        AbstractMomPath sourcePath = pns.rgetMomPath(runtime);
        int count=sourcePath.getAddresseeRepeatCount();
        // A count of -1 means the source is absent. maybeThrow applies the configured handling for
        // that case, and if it returns normally, 0 is written.
        if (count==-1) {
            mns.maybeThrow(runtime,AER_Scenario.SOURCE_ABSENT,null);
            return 0;
        }
        return count; // integer

    }

    protected final Object doWork(Object input, Object destinationNode, ActionRuntime runtime) {
        return input;
    }

    protected final void updateDestination(Object input, Object destinationNode, Object output, ActionRuntime runtime) throws MomNodeException {
        ((SimpleNode)destinationNode).setObjectValue(output,getExceptionMask());
    }

    /**
     * False because updateDestination, not doWork, writes the value.
     */
    protected final boolean doWorkAffectsDestination() {
        return false;
    }


}
