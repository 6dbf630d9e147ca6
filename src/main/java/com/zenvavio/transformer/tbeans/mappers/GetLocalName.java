/*
 * Writes the XML local name of the node addressed by the Input property into a simple destination
 * node. Validation requires Input to be a path into a message definition. getValidObject resolves
 * the node and reads the XML name from its definition. doWork passes that name through unchanged,
 * and updateDestination stores it.
 */
package com.zenvavio.transformer.tbeans.mappers;

import com.zenvavio.transformer.configfiles.ConfigObject;
import com.zenvavio.transformer.dad.ActionRuntime;
import com.zenvavio.transformer.dad.NodeSpec;
import com.zenvavio.transformer.dad.TBeanConfiguration;
import com.zenvavio.transformer.mom.MomNode;
import com.zenvavio.transformer.mom.MomNodeException;
import com.zenvavio.transformer.mom.SimpleNode;
import com.zenvavio.transformer.tbeans.AER_Aware_ActionFunction;

/**
 * Deliver the local XML name of a node in an input parameter
 *
 */
public class GetLocalName extends AER_Aware_ActionFunction {

    private static final String INPUT_NAME = "Input";

	@Override
	public void validateConfiguration(ConfigObject owner,
			TBeanConfiguration configuration) {
		NodeSpec mns = (NodeSpec) configuration.getPropertyValue(INPUT_NAME);
		// getValidObject depends on Input being a path spec; any other kind of node spec is
		// rejected at configuration time.
		if (mns.getPathNodeSpec() == null) {
			configuration.setPropertyUnusable(INPUT_NAME,"Property must refer to field of message definition"
						);
		}

	}

    @Override
    protected final Object getValidObject(NodeSpec mns, ActionRuntime runtime) {
    	MomNode mn = mns.rgetNode(runtime);
    	// An absent node gives null, which updateDestination then writes as the value.
    	if (mn == null) {
    		return null;
    	}
        return mn.getDadNode().getXMLName();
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
        // Writes the input rather than the output; the two are the same because doWork returns its
        // input unchanged.
        out.setObjectValue(input, getExceptionMask());
    }

    @Override
    protected boolean doWorkAffectsDestination() {
        return false;
    }

}
