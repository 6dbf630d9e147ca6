/*
 * Classifies a configured data-node property as string, binary or, when allowed, an any-node
 * content type, and marks the property unusable on the configuration when it fits none of these,
 * so callers such as Parse can validate an input property with one static call.
 */
package com.zenvavio.transformer.tbeans.mappers;

import com.zenvavio.transformer.dad.DadNode;
import com.zenvavio.transformer.dad.NamedComponentType;
import com.zenvavio.transformer.dad.NodeSpec;
import com.zenvavio.transformer.dad.TBeanConfiguration;

public class MessageContentMapperUtils
{
	public enum ContentDefinition { STRING, BYTES, ANYNODE, INVALID }
	
	/**
	 * The constructor throws so that even reflective instantiation fails; the class only carries
	 * the static method.
	 */
	private MessageContentMapperUtils() { throw new UnsupportedOperationException("non-instantiable"); }
	
	public static ContentDefinition validatePropertyIsStringOrByte(TBeanConfiguration configuration, String propertyName, boolean allowAnyNode)
	{
		// Precondition: the property value must be a NodeSpec, or this cast fails; Parse checks
		// instanceof before calling.
		NodeSpec ns = (NodeSpec) configuration.getPropertyValue(propertyName);
		ContentDefinition contentType = ContentDefinition.INVALID;
		if (ns.getPathNodeSpec() == null)
		{
			configuration.setPropertyUnusable(propertyName, "Must specify a data node");
		}
		else
		{
			Class valueClass = ns.dgetBusinessObjectClass();
			if (valueClass == null)
			{
				if (allowAnyNode)
				{
					// a node without a business object class is accepted only if it is an AnyNode
					DadNode dn = ns.dgetDadNode();
					if (dn instanceof NamedComponentType && ((NamedComponentType) dn).isAnyNode())
						contentType = ContentDefinition.ANYNODE;
				}
			}
			else if (String.class.isAssignableFrom(valueClass))
				contentType = ContentDefinition.STRING;
			else if (byte[].class.isAssignableFrom(valueClass))
				contentType = ContentDefinition.BYTES;

			// INVALID survives when no branch above matched, such as a class that is neither
			// String nor byte[], or a node with no business object class that is not an any-node.
			if (contentType == ContentDefinition.INVALID)
				configuration.setPropertyUnusable(propertyName, "Must be String or Binary");
		}
		return contentType;
	}
	
}
