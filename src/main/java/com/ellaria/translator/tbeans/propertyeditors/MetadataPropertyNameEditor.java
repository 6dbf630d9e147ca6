/*
 * Editor for MetadataPropertyName values. A value is built from a string, from an empty value, or
 * by decoding a fresh instance under the element name "Id". The only error reported is a null
 * value, and no meta properties are defined.
 */
package com.ellaria.translator.tbeans.propertyeditors;

import com.ellaria.translator.dad.MetadataPropertyName;
import com.zenvavio.transformer.configfiles.ConfigDecodable;
import com.zenvavio.transformer.configfiles.ConfigObject;
import com.zenvavio.transformer.dad.Property;
import com.zenvavio.transformer.dad.PropertyDefinition;
import com.zenvavio.transformer.tbeans.propertyeditors.ComplexPropertyEditor;
import com.zenvavio.transformer.tbeans.propertyeditors.SimplePropertyEditor;

/**
 * Property Editor for MetadataPropertyName values. Implements
 * ComplexPropertyEditor as well as SimplePropertyEditor so that the values
 * can also be decoded as sub-values.
 */

public class MetadataPropertyNameEditor implements SimplePropertyEditor, ComplexPropertyEditor
{
	public MetadataPropertyNameEditor()
	{
	}

	public boolean isInstance(java.lang.Object obj)
	{
		return obj instanceof MetadataPropertyName;
	}

	public String getErrorMessage(Object value)
	{
		if (value == null)
		{
			return "No value has been specified";
		}
		else
		{
			return null;
		}
	}

	public void addContextToValue(Property property, PropertyDefinition pDef, ConfigObject invocation, int configurationIndex)
	{
		// Doesn't need contextualising
	}

	/**
	 * Reports values as not shareable between properties.
	 */
	public boolean valuesAreShareable()
	{
		return false;
	}

	public PropertyDefinition[] getMetaPropertyDefinitions()
	{
		return new PropertyDefinition[0];
	}

	public Object makeFromString(String s) throws Exception
	{
		return new MetadataPropertyName(s);
	}

	/**
	 * An empty value goes to the same constructor as a normal string, so it gets no special
	 * handling.
	 */
	public Object makeFromEmptyValue(String s)
	{
		return new MetadataPropertyName(s);
	}

	/**
	 * Returns a new empty instance on every call, to be filled by decoding.
	 */
	public ConfigDecodable getConfigDecodable()
	{
		return new MetadataPropertyName();
	}

	/**
	 * Name of the configuration element that a decoded value is read from.
	 */
	public String getRootElementName()
	{

		return "Id";
	}

}
