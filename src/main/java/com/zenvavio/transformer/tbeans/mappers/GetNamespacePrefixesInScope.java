/*
 * Lists the namespace prefixes in scope at a given node and writes them as repetitions of a
 * repeating simple field. doWork resolves the scope node from the input spec and asks
 * MomTreeNamespaceContext for the bindings at that node. updateDestination rebuilds the
 * destination child set from the returned list.
 */
package com.zenvavio.transformer.tbeans.mappers;

import com.zenvavio.transformer.dad.ActionRuntime;
import com.zenvavio.transformer.dad.NodeSpec;
import com.zenvavio.transformer.mom.ActionException;
import com.zenvavio.transformer.mom.ExceptionMask;
import com.zenvavio.transformer.mom.IChildNodeSet;
import com.zenvavio.transformer.mom.MomNode;
import com.zenvavio.transformer.mom.MomNodeException;
import com.zenvavio.transformer.mom.MomTreeNamespaceContext;
import com.zenvavio.transformer.mom.SimpleNode;
import com.zenvavio.transformer.mom.SkipAction;
import com.zenvavio.transformer.util.NamespaceBindings;

import java.util.List;

/**
 * Map the namespace prefixes in scope at a given position in a tree
 *
 */
public class GetNamespacePrefixesInScope extends NamespaceMappers {

    @Override
    protected final Object doWork(Object input, Object destinationNode,
            ActionRuntime runtime) throws MomNodeException, SkipAction, ActionException {
        NodeSpec scopeNs = (NodeSpec) input;
        MomNode mn = scopeNs.rgetNode(runtime);
        if (mn != null) {
        	NamespaceBindings bindings =
        		MomTreeNamespaceContext.getNamespaceBindingsAtTarget(mn, _useBindingsFromParse, false);
        	return bindings.getPrefixes();
        } else {
        	// An absent scope node gives null, which updateDestination treats as "no prefixes".
        	return null;
        }
     }

    @Override
    protected final void updateDestination(Object input, Object destinationNode, Object output, ActionRuntime runtime) throws MomNodeException {
        List<String> prefixes = (List<String>) output;
        IChildNodeSet cns = (IChildNodeSet) destinationNode;
        // Existing repetitions are cleared first, so repeated runs replace the list rather than
        // adding to it, and a null result leaves the destination empty.
        cns.removeAllRepetitions();
        if (prefixes != null) {
        	for (String prefix : prefixes) {
        		// One repetition is appended per prefix, in list order, with all exceptions
        		// masked.
        		SimpleNode sn = (SimpleNode) cns.createAndAppendChild(ExceptionMask.MaskEverything);
        		sn.setObjectValue(prefix, ExceptionMask.MaskEverything);
        	}
        }
    }

}
