/*
 * Turns a resolved input node into a readable path string and writes it into a simple destination
 * node. validateConfiguration requires Input to name a single node. setProperties then fixes the
 * ShowTags flag that getValidObject reads when it renders the path. Because doWork passes its
 * input through unchanged, the string built in getValidObject is what updateDestination stores.
 */
package com.zenvavio.transformer.tbeans.mappers;

import com.zenvavio.transformer.configfiles.ConfigObject;
import com.zenvavio.transformer.dad.ActionRuntime;
import com.zenvavio.transformer.dad.NodeSpec;
import com.zenvavio.transformer.dad.TBeanConfiguration;
import com.zenvavio.transformer.dad.simpletypes.PathStringifier;
import com.zenvavio.transformer.mom.ActionException;
import com.zenvavio.transformer.mom.MomNode;
import com.zenvavio.transformer.mom.MomNodeException;
import com.zenvavio.transformer.mom.ParseException;
import com.zenvavio.transformer.mom.SimpleNode;
import com.zenvavio.transformer.mom.SkipAction;
import com.zenvavio.transformer.mom.StructureException;
import com.zenvavio.transformer.tbeans.AER_Aware_ActionFunction;

import java.util.Map;

public class GetNodePath extends AER_Aware_ActionFunction
{
	private static final String INPUT_NAME		=	"Input";
	private static final String OUTPUT_NAME		=	"Output";
	/**
	 * Set once in setProperties and read on every getValidObject call; it is false unless ShowTags
	 * is present and true.
	 */
	private boolean _showTags;

    private static final String SHOW_TAGS_PROPERTY_NAME		=	"ShowTags";


	public void validateConfiguration(ConfigObject owner, TBeanConfiguration configuration)
	{
		NodeSpec mns = (NodeSpec) configuration.getPropertyValue(INPUT_NAME);
		if(mns.getPathNodeSpec() == null)
		{
			configuration.setPropertyUnusable(INPUT_NAME, "Input must refer to a node");
		}
		else 
		{
			// The single-node check runs only when the path has a NAS part; without one the Input
			// is accepted as it is.
			if(mns.getPathNodeSpec().dgetPathInNAS() != null)
			{
				if(!mns.getPathNodeSpec().dgetPathInNAS().isSingleNode())
				{
					configuration.setPropertyUnusable(INPUT_NAME, "Input must refer to a single node");
				}
			}
		}

	}


	public void setProperties(ConfigObject owner, Map properties, 
										TBeanConfiguration configuration)
	{
		super.setProperties(owner, properties, configuration);

		// Read from the raw properties map rather than the configuration; a missing entry counts
		// as false.
		Boolean b = (Boolean) properties.get(SHOW_TAGS_PROPERTY_NAME);
		_showTags = b==null?false:b.booleanValue();
	}


	protected final Object getValidObject(NodeSpec mns, ActionRuntime runtime) 
		throws ActionException, StructureException, ParseException, SkipAction
	{
		MomNode mn = (MomNode) mns.rgetSource(runtime);
		// An unresolved source gives null, which then flows unchanged through doWork into the
		// destination.
		if(mn == null)
		{
			return null;
		}
		PathStringifier stringifier = mn.stringifier().withContext();
		if(_showTags)
		{
			stringifier.withNamesAndTags();
		}
		return stringifier.toString();
	}


	protected Object doWork(Object input, Object destination, ActionRuntime runtime) 
	{
		return input;
	}



	protected void updateDestination(Object input, Object destination, Object output, ActionRuntime runtime) 
		throws MomNodeException
	{
	    SimpleNode out = (SimpleNode) destination;
		out.setObjectValue(input, getExceptionMask());
	}



	protected boolean doWorkAffectsDestination()
	{
		return false;
	}


}
