/*
 * Converts binary data in base 16 through the inherited converter and adds schema-facet support.
 * validateConfiguration checks the facet setup, setProperties loads the facet list, and validate
 * checks each node against that list; the conversion itself is inherited.
 */
package com.zenvavio.transformer.w3c.xmlschema.converters;

import com.zenvavio.transformer.configfiles.ConfigObject;
import com.zenvavio.transformer.dad.TBeanConfiguration;
import com.zenvavio.transformer.mom.ConverterConstraintException;
import com.zenvavio.transformer.mom.SimpleNode;
import com.zenvavio.transformer.tbeans.converters.AbstractBase16Converter;
import com.zenvavio.transformer.w3c.xmlschema.components.FacetUtils;

import java.util.List;
import java.util.Map;

public class HexBinaryConverter extends AbstractBase16Converter
{
	/**
	 * Null until setProperties runs; validate reads it.
	 */
	private List _facetList;

	public void validateConfiguration(ConfigObject context, TBeanConfiguration config)
	{
		FacetUtils.validateFacetConfiguration(context, config, this);
	}

	public void setProperties(ConfigObject context, Map props, TBeanConfiguration config)
	{
		_facetList = FacetUtils.getFacetListFromConfigObject(context);
	}

	public void validate(SimpleNode simpleNode) throws ConverterConstraintException
	{
		FacetUtils.validateAgainstFacets(simpleNode, _facetList);
	}

}
