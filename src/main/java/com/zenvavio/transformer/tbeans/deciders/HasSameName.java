/*
 * Decides whether two configured node specs lead to nodes with the same XML name and namespace.
 * validateConfiguration checks the "Input" and "Output" properties. setProperties stores them as
 * the left and right sides. decide turns each side into a node definition and compares the local
 * name first and the namespace second, where a null namespace matches only another null namespace.
 */
package com.zenvavio.transformer.tbeans.deciders;

import com.zenvavio.transformer.configfiles.ConfigObject;
import com.zenvavio.transformer.dad.ActionRuntime;
import com.zenvavio.transformer.dad.Condition;
import com.zenvavio.transformer.dad.DadNode;
import com.zenvavio.transformer.dad.NodeSpec;
import com.zenvavio.transformer.dad.TBeanConfiguration;
import com.zenvavio.transformer.mom.ActionException;
import com.zenvavio.transformer.mom.MomNode;
import com.zenvavio.transformer.mom.MomNodeException;
import com.zenvavio.transformer.mom.SkipAction;
import com.zenvavio.transformer.tbeans.Decider;

import java.util.Map;

@SuppressWarnings("unused")
public class HasSameName extends Decider
{
	private NodeSpec _lhNodeSpec;
	private NodeSpec _rhNodeSpec;

	public void validateConfiguration(ConfigObject owner, TBeanConfiguration configuration)
	{
		validateNodeSpec("Input", configuration);
		validateNodeSpec("Output", configuration);
	}

	/**
	 * Adds one message per property. A value that is not a NodeSpec, including null, marks the
	 * reference unusable. A NodeSpec with no design-time node marks that named property unusable.
	 */
	private void validateNodeSpec(String which, TBeanConfiguration configuration)
	{
		Object out = configuration.getPropertyValue(which);
		if (!(out instanceof NodeSpec))
		{
			configuration.setReferenceUnusable(which + " Must Be Specified");
		}
		else
		{
			NodeSpec output = (NodeSpec) out;
			DadNode destinationDad = output.dgetDadNode();
			if (destinationDad == null)
			{
				configuration.setPropertyUnusable(which, which + " Must Be Specified");
			}
		}
	}

	public int instancePattern()
	{
		return CONTEXT_SPECIFIC;
	}

	public void setProperties(ConfigObject owner, Map properties, TBeanConfiguration configuration)
	{
		_lhNodeSpec = (NodeSpec) properties.get("Input");
		_rhNodeSpec = (NodeSpec) properties.get("Output");
	}

	/**
	 * Uses the definition of the node the spec resolves to in the current runtime when there is
	 * one. When nothing resolves, it falls back to the spec's own design-time node, so a side can
	 * still be compared when the data has no matching node.
	 */
	private DadNode getMeADadNode(NodeSpec ns, ActionRuntime rt)
	{
		MomNode mn = ns.rgetNode(rt);
		if (mn != null)
		{
			return mn.getDadNode();
		}
		else
		{
			return ns.dgetDadNode();
		}
	}

	public boolean decide(Condition owner, Map properties, ActionRuntime runtime) throws ActionException, MomNodeException, SkipAction
	{

		DadNode lhDad = getMeADadNode(_lhNodeSpec, runtime);
		DadNode rhDad = getMeADadNode(_rhNodeSpec, runtime);

		String lhName = lhDad.getXMLName();
		String rhName = rhDad.getXMLName();

		// A name mismatch returns false at once, so namespaces are only read when the local names
		// already agree.
		if (!lhName.equals(rhName))
		{
			return false;
		}

		String leftNamespace = lhDad.getNamespaceURI();
		String rightNamespace = rhDad.getNamespaceURI();

		// Compares namespaces with null handled: both null gives true, exactly one null gives
		// false, otherwise equals decides.
		return leftNamespace == null ? rightNamespace == null : leftNamespace.equals(rightNamespace);
	}
}
