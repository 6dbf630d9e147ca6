/*
 * Abstract decider that tests whether the node reached through the "PathToNode" spec has a
 * definition that is a given definition. Each subclass picks a NarrowingTBeanBehaviour, and
 * NarrowDadNode uses that behaviour to build the dynamic property definitions, validate the
 * configuration and build the provider of the definition to check. setProperties fills both
 * fields, and decide reads them.
 */
package com.zenvavio.transformer.tbeans.deciders;

import com.zenvavio.transformer.configfiles.ConfigObject;
import com.zenvavio.transformer.dad.ActionRuntime;
import com.zenvavio.transformer.dad.Condition;
import com.zenvavio.transformer.dad.DadNodeUtils;
import com.zenvavio.transformer.dad.NodeSpec;
import com.zenvavio.transformer.dad.PropertyDefinitionSet;
import com.zenvavio.transformer.dad.TBeanConfiguration;
import com.zenvavio.transformer.mom.ActionException;
import com.zenvavio.transformer.mom.MomNode;
import com.zenvavio.transformer.mom.MomNodeException;
import com.zenvavio.transformer.mom.SkipAction;
import com.zenvavio.transformer.tbeans.Decider;
import com.zenvavio.transformer.tbeans.xmlmappers.NarrowDadNode;
import com.zenvavio.transformer.tbeans.xmlmappers.NarrowingTBeanBehaviour;

import java.util.Map;

@SuppressWarnings("unused")
public abstract class IsDadNode extends Decider
{
	private NodeSpec _nodeSpec;
	private NarrowDadNode.DadNodeProvider _dadNodeProvider;

	public int instancePattern()
	{
		return CONTEXT_SPECIFIC;
	}

	public PropertyDefinitionSet getDynamicPropertyDefinitions(ConfigObject configObject, TBeanConfiguration configuration)
	{
		return NarrowDadNode.getDynamicPropertyDefinitions(configuration, getBehaviour());
	}

	public void validateConfiguration(ConfigObject owner, TBeanConfiguration configuration)
	{
		NarrowDadNode.validateConfiguration(configuration, getBehaviour());
	}

	public void setProperties(ConfigObject owner, Map properties, TBeanConfiguration configuration)
	{
		// Reads the spec from the configuration object rather than from the properties map passed
		// in.
		_nodeSpec = (NodeSpec) configuration.getPropertyValue("PathToNode");
		_dadNodeProvider = NarrowDadNode.DadNodeProvider.fromConfiguration(configuration, getBehaviour());
	}

	public boolean decide(Condition owner, Map properties, ActionRuntime runtime) throws ActionException, MomNodeException, SkipAction
	{
		MomNode mom = _nodeSpec.rgetNode(runtime);

		// A spec that resolves to no node at runtime gives false instead of failing. Otherwise
		// DadNodeUtils.dadNodeIsA checks the node's definition against the one the provider
		// supplies.
		return mom != null && DadNodeUtils.dadNodeIsA(mom.getDadNode(), _dadNodeProvider.getDefinitionToCheck());
	}

	/**
	 * Subclass hook used by property definition, validation and setProperties alike, so it alone
	 * decides which kind of definition is checked.
	 */
	protected abstract NarrowingTBeanBehaviour getBehaviour();
}
