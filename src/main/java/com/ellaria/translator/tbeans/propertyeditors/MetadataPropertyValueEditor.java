/*
 * Simple editor for MetadataPropertyValue values built from strings. It accepts any value,
 * including null, adds no context, reports values as not shareable and defines no meta properties.
 */
package com.ellaria.translator.tbeans.propertyeditors;

import com.ellaria.translator.dad.MetadataPropertyValue;
import com.zenvavio.transformer.configfiles.ConfigObject;
import com.zenvavio.transformer.dad.Property;
import com.zenvavio.transformer.dad.PropertyDefinition;
import com.zenvavio.transformer.tbeans.propertyeditors.SimplePropertyEditor;

/**
 * Property Editor for MetadataPropertyValue values.
 */

public class MetadataPropertyValueEditor implements SimplePropertyEditor
{
	public boolean isInstance(java.lang.Object obj)
	{
		return obj instanceof MetadataPropertyValue;

	}

	public String getErrorMessage(Object value)
	{
		return null;
		// MetadataPropertyValues are not required to have values
	}

	public void addContextToValue(Property property, PropertyDefinition pDef, ConfigObject invocation, int configurationIndex)
	{
		return;
	}

	public boolean valuesAreShareable()
	{
		return false;
	}

	/**
	 * A new empty array is returned on each call, so this editor accepts no meta properties.
	 */
	public PropertyDefinition[] getMetaPropertyDefinitions()
	{

		return new PropertyDefinition[0];
	}

	/**
	 * The whole string becomes the value.
	 */
	public Object makeFromString(String s) throws Exception
	{
		return new MetadataPropertyValue(s);
	}

}
