/*
 * Looks up the prefix bound to a namespace in the scope of a given node and writes that prefix, or
 * null, into a simple destination node.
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
 * This function returns the prefix associated with a Namespace in the Namespace Context of the specified node.
 */
public class GetPrefixForNamespace extends NamespaceMappers
{

	protected final Object doWork(Object input, Object destinationNode, ActionRuntime  runtime) throws MomNodeException, SkipAction, ActionException
	{
	    // Slot 0 holds the NodeSpec of the scope node and slot 1 the NodeSpec holding the
	    // namespace string.
	    Object[] inputArray = (Object[]) input;
	    NodeSpec scopeNs = (NodeSpec) inputArray[0];
	    NodeSpec nsNs = (NodeSpec) inputArray[1];
	    MomNode mn = scopeNs.rgetNode(runtime);
		String ns = runtime.getStringFromNodeSpec(nsNs);

		if(mn != null)
		{
			// The inherited _useBindingsFromParse flag is passed through to the lookup together
			// with the scope node and namespace.
			return MomTreeNamespaceContext.getPrefix(mn, _useBindingsFromParse, ns);
		}
		else
		{
			// No scope node was resolved, so there is no namespace context to search.
			return null;
		}
	}


	protected final void updateDestination(Object input, Object destinationNode, Object output, ActionRuntime runtime) throws MomNodeException
	{
	    SimpleNode out = (SimpleNode) destinationNode;
		out.setObjectValue(output, getExceptionMask());
	}



}
