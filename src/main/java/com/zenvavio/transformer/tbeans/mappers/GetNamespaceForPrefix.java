/*
 * Looks up the namespace URI bound to a prefix at a given node in the tree and writes it into a
 * simple destination node. The input is a two-element array: the node spec for the scope, then the
 * node spec for the prefix. The _useBindingsFromParse setting is inherited from NamespaceMappers
 * and passed straight to the lookup.
 */
package com.zenvavio.transformer.tbeans.mappers;

import com.zenvavio.transformer.dad.ActionRuntime;
import com.zenvavio.transformer.dad.NodeSpec;
import com.zenvavio.transformer.mom.ActionException;
import com.zenvavio.transformer.mom.MomNode;
import com.zenvavio.transformer.mom.MomNodeException;
import com.zenvavio.transformer.mom.MomTreeNamespaceContext;
import com.zenvavio.transformer.mom.SimpleNode;
import com.zenvavio.transformer.mom.SkipAction;

/**
 * Map the namespace URI for a given prefix at a given position in a tree
 *
 */
public class GetNamespaceForPrefix extends NamespaceMappers {

    @Override
    protected final Object doWork(Object input, Object destinationNode,
            ActionRuntime runtime) throws MomNodeException, SkipAction, ActionException {
        Object[] inputArray = (Object[]) input;
        NodeSpec scopeNs = (NodeSpec) inputArray[0];
        NodeSpec pNs = (NodeSpec) inputArray[1];
        MomNode mn = scopeNs.rgetNode(runtime);
		String prefix = runtime.getStringFromNodeSpec(pNs);
		// A missing prefix value is looked up as the empty prefix rather than failing.
		if (prefix == null) {
			prefix = "";
		}
        // When the scope node is absent the result is null, and updateDestination writes null to
        // the destination.
        if (mn != null) {
			return MomTreeNamespaceContext.getNSURI(mn, _useBindingsFromParse, prefix);
        } else {
        	return null;
        }
     }

    @Override
    protected final void updateDestination(Object input, Object destinationNode, Object output, ActionRuntime runtime) throws MomNodeException {
        SimpleNode sn = (SimpleNode) destinationNode;
        sn.setObjectValue(output, getExceptionMask());
    }

}
