/*
 * Edits BooleanFacetImpl values, building each one from its string form. Once the context is
 * known, it passes fleshOut a name: the invocation's own name when the invocation is a
 * PropertyDefinition, and otherwise the name of the property definition being set.
 */
package com.ellaria.translator.tbeans.propertyeditors;

import com.ellaria.translator.tbeans.facets.BooleanFacetImpl;
import com.zenvavio.transformer.configfiles.ConfigObject;
import com.zenvavio.transformer.dad.Property;
import com.zenvavio.transformer.dad.PropertyDefinition;
import com.zenvavio.transformer.tbeans.propertyeditors.BooleanEditor;

public class BooleanFacetEditor extends BooleanEditor
{
	public Object makeFromString(String valueString) throws Exception
	{
		return new BooleanFacetImpl(valueString);
	}

	public boolean isInstance(Object obj)
	{
		return obj instanceof BooleanFacetImpl;
	}

	public void addContextToValue(Property property, PropertyDefinition pDef, ConfigObject invocation, int configurationIndex)
	{
		// Assumes the property already holds a BooleanFacetImpl, such as one produced by
		// makeFromString.
		BooleanFacetImpl bfi = (BooleanFacetImpl) property.getValue();
		String name;
		if (invocation instanceof PropertyDefinition)
		{
			name = invocation.getName().toString();
		}
		else
		{
			name = pDef.getName().toString();
		}
		bfi.fleshOut(name);
	}

}
