/*
 * Base for deciders that test the value of a single "Element" node spec. It stores the spec for
 * the subclasses' decide methods, and at configuration time it requires the spec to be present and
 * able to be simple.
 */
package com.zenvavio.transformer.tbeans.deciders;

import com.zenvavio.transformer.configfiles.ConfigObject;
import com.zenvavio.transformer.dad.NodeSpec;
import com.zenvavio.transformer.dad.TBeanConfiguration;
import com.zenvavio.transformer.tbeans.Decider;

import java.util.Map;

@SuppressWarnings("unused")
public abstract class IsTypeOfBotDecider extends Decider
{
	private static final String VALUE_ELEMENT = "Element";
	/**
	 * Package-private, so subclasses in this package such as IsDecimal and IsInteger read it
	 * directly.
	 */
	NodeSpec _valueSpec;

	public void setProperties(ConfigObject owner, Map properties, TBeanConfiguration configuration)
	{
		_valueSpec = (NodeSpec) properties.get(VALUE_ELEMENT);
	}

	public void validateConfiguration(ConfigObject owner, TBeanConfiguration configuration)
	{
		Object out = configuration.getPropertyValue(VALUE_ELEMENT);
		// This branch does not return, but the instanceof test below is false for null, so a
		// missing element gets only this one message.
		if (out == null)
		{
			configuration.setReferenceUnusable("Element Must Be Specified");
		}

		if (out instanceof NodeSpec)
		{
			NodeSpec ns = (NodeSpec) out;
			if (!ns.dMayBeSimple())
			{
				configuration.setPropertyUnusable("Element", " Must be a simple type");
			}
		}
	}
}
