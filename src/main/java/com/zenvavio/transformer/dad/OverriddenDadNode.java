/*
 * Abstract DAD node that wraps a delegate but answers name, parent and occurrence bounds from a
 * separate base node; the override name, overriding definition and validity failure are left to
 * subclasses.
 */
package com.zenvavio.transformer.dad;

import com.zenvavio.transformer.dad.simpletypes.Name;
import com.zenvavio.transformer.dad.simpletypes.Occurrence;
import com.zenvavio.w3c.xmlschema.SchemaValidityFailure;

public abstract class OverriddenDadNode
	extends DelegatedDadNodeAdapter
{
	protected DadNode _baseNode;

	protected OverriddenDadNode(DadNode delegate)
	{
		super(delegate);
	}

	public DadNode getBaseNode()
	{
		return _baseNode;
	}

	public abstract String getOverrideName();

	public abstract DadNode getOverridingDefinition();

	public abstract SchemaValidityFailure getValidityFailure();

	/**
	 * Inner class, so each instance needs an enclosing OverriddenDadNode.
	 */
	public class IllegalBaseNodeException extends IllegalArgumentException
	{
		public IllegalBaseNodeException(String message)
		{
			super(message);
		}
	}

	/**
	 * These four getters read _baseNode, so it must be set before any of them is called.
	 */
	public Name getName()
	{
		return _baseNode.getName();
	}

	public DadNode getParentDadNode()
	{
		return _baseNode.getParentDadNode();
	}

	public Occurrence getMaxOccurs()
	{
		return _baseNode.getMaxOccurs();
	}

	public Occurrence getMinOccurs()
	{
		return _baseNode.getMinOccurs();
	}

	public ComplexContentInterface dgetComplexContent(short usage)
	{
		//usage 3 is answered directly by the delegate
		if (usage == DadNode.RUNTIME_TREE)
		{
			return _delegate.dgetComplexContent(DadNode.RUNTIME_TREE);
		}
		// Every other usage goes through DadNodeUtils, which is passed this node rather than the
		// delegate.
		return DadNodeUtils.dgetComplexContent(usage, this);
	}
}
