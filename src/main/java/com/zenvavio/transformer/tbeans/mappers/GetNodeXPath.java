/*
 * Computes the XPath that addresses a resolved input node and stores it as the value of a simple
 * destination node. validateConfiguration rejects an Input that is not a node path, that may match
 * more than one node, or whose schema equivalent XPath cannot address. setProperties reads two
 * flags from the configuration. doWork uses them to decide whether the root element is part of the
 * path and whether namespace bindings from the parse are used. getValidObject hands the resolved
 * node itself to doWork, and updateDestination stores the resulting string.
 */
package com.zenvavio.transformer.tbeans.mappers;

import com.zenvavio.transformer.configfiles.ConfigObject;
import com.zenvavio.transformer.dad.ActionRuntime;
import com.zenvavio.transformer.dad.NodeSpec;
import com.zenvavio.transformer.dad.TBeanConfiguration;
import com.zenvavio.transformer.dad.simpletypes.SchemaEquivalent;
import com.zenvavio.transformer.mom.ActionException;
import com.zenvavio.transformer.mom.MomNode;
import com.zenvavio.transformer.mom.MomNodeException;
import com.zenvavio.transformer.mom.MomNodeUtils;
import com.zenvavio.transformer.mom.SimpleNode;
import com.zenvavio.transformer.mom.SkipAction;
import com.zenvavio.transformer.tbeans.AER_Aware_ActionFunction;

import java.util.Map;

public class GetNodeXPath extends AER_Aware_ActionFunction
{
	private static final String INPUT_NAME		=	"Input";
	private static final String USE_PARSED_BINDINGS_PROPERTY_NAME		=	"UseBindingsFromParse";
    private static final String INCLUDE_ROOT_ELEMENT_PROPERTY_NAME		=	"IncludeRootElement";

	/**
	 * Passed straight to MomNodeUtils.getXPathToNode as its third argument; false unless
	 * UseBindingsFromParse is set to true.
	 */
	private boolean _useParsedBindings;
	private boolean _includeRootElement;


	public void validateConfiguration(ConfigObject owner, TBeanConfiguration configuration)
	{
		NodeSpec mns = (NodeSpec) configuration.getPropertyValue(INPUT_NAME);
		if(mns.getPathNodeSpec() == null)
		{
			configuration.setPropertyUnusable(INPUT_NAME, "Input must refer to a node");
		}
		else if(mns.getPathNodeSpec().dgetPathInNAS() != null
				&& !mns.getPathNodeSpec().dgetPathInNAS().isSingleNode())
		{
			configuration.setPropertyUnusable(INPUT_NAME, "Input must refer to a single node");
		}
		else if(mns.dgetDadNode() != null)
		{
			// The schema-equivalent check runs only when the Input resolves to a DAD node at
			// design time; otherwise it is skipped.
			int tse = mns.dgetDadNode().getSchemaEquivalentAsInt();
			// Only these schema equivalents can be addressed by an XPath
			switch(tse)
			{
				case SchemaEquivalent.ELEMENT:
				case SchemaEquivalent.ATTRIBUTE:
				case SchemaEquivalent.WILDCARD:
				case SchemaEquivalent.ATTRIBUTE_WILDCARD:
				case SchemaEquivalent.TYPE:
					break;
			
				default:
					configuration.setPropertyUnusable(INPUT_NAME, "Cannot refer to a " 
									+ SchemaEquivalent.stringForType(tse) + " with XPath");
					break;
			}
		}

	}


	public void setProperties(ConfigObject owner, Map properties, 
										TBeanConfiguration configuration)
	{
		super.setProperties(owner, properties, configuration);

		// Read through the configuration rather than the properties map; a null value counts as
		// false.
		Boolean b = (Boolean) configuration.getPropertyValue(USE_PARSED_BINDINGS_PROPERTY_NAME);
		_useParsedBindings = (b == null ? false : b.booleanValue());
		
		b = (Boolean) configuration.getPropertyValue(INCLUDE_ROOT_ELEMENT_PROPERTY_NAME);
		_includeRootElement = (b == null ? false : b.booleanValue());
	}


	protected final Object getValidObject(NodeSpec mns, ActionRuntime runtime) 
		throws ActionException, SkipAction
	{
		return mns.rgetSource(runtime);
	}


	protected Object doWork(Object input, Object destination, ActionRuntime runtime) 
	{
		if(input == null)
		{
			return null;
		}
	    MomNode mn = (MomNode) input;
	    // When IncludeRootElement is false the node's tree root is passed as the limit; otherwise
	    // no limit is given.
	    MomNode limit = _includeRootElement ? null : mn.getRoot();
		return MomNodeUtils.getXPathToNode(mn, limit, _useParsedBindings);
	}



	protected void updateDestination(Object input, Object destination, Object output, ActionRuntime runtime) 
		throws MomNodeException
	{
	    SimpleNode out = (SimpleNode) destination;
		out.setObjectValue(output, getExceptionMask());
	}



	protected boolean doWorkAffectsDestination()
	{
		return false;
	}


}
