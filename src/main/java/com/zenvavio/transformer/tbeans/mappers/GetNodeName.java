/*
 * Writes the name of the node addressed by the Input path into a simple destination node.
 * Validation requires Input to be a path spec. getValidObject resolves the path and returns the
 * name of the node it addresses. doWork passes the value through unchanged, and updateDestination
 * stores it.
 */
package com.zenvavio.transformer.tbeans.mappers;

import com.zenvavio.transformer.configfiles.ConfigObject;
import com.zenvavio.transformer.dad.ActionRuntime;
import com.zenvavio.transformer.dad.NodeSpec;
import com.zenvavio.transformer.dad.TBeanConfiguration;
import com.zenvavio.transformer.mom.AbstractMomPath;
import com.zenvavio.transformer.mom.MomNode;
import com.zenvavio.transformer.mom.MomNodeException;
import com.zenvavio.transformer.mom.SimpleNode;
import com.zenvavio.transformer.tbeans.AER_Aware_ActionFunction;
import com.zenvavio.transformer.util.TruncationUtils;

/**
 * Deliver the name of a node in an input parameter
 *
 */
public class GetNodeName extends AER_Aware_ActionFunction {

    private static final String INPUT_NAME = "Input";

	@Override
	public void validateConfiguration(ConfigObject owner,
			TBeanConfiguration configuration) {
		NodeSpec mns = (NodeSpec) configuration.getPropertyValue(INPUT_NAME);
		// getValidObject calls getPathNodeSpec without a null check, so this rejection at
		// configuration time is what keeps it from failing at run time.
		if (mns.getPathNodeSpec() == null) {
			configuration.setPropertyUnusable(INPUT_NAME,"Property must refer to field of message definition"
						);
		}

	}

    @Override
    protected final Object getValidObject(NodeSpec mns, ActionRuntime runtime) {
        // The path is resolved even when the node it addresses is absent, so it can still be
        // described.
        AbstractMomPath sourcePath = mns.getPathNodeSpec().rgetMomPath(runtime);
        MomNode mn = sourcePath.getAddressee();
        // When no node is addressed, a minimal truncated form of the path spec is returned instead
        // of null, so the destination still receives text.
        if (mn == null) {
        	return TruncationUtils.getMinimalTruncatedString(mns.getPathNodeSpec());
        }
        return mn.getName();
    }

    @Override
    protected Object doWork(Object input, Object destination, ActionRuntime runtime) {
        return input;
    }

    @Override
    protected void updateDestination(
    		Object input,
    		Object destination,
    		Object output,
            ActionRuntime runtime) throws MomNodeException {
        SimpleNode out = (SimpleNode) destination;
        // The input is written because doWork returns it unchanged as the output.
        out.setObjectValue(input, getExceptionMask());
    }

    @Override
    protected boolean doWorkAffectsDestination() {
        return false;
    }

}
