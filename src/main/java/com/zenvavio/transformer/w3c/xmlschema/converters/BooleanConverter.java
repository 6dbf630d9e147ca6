/*
 * Boolean converter whose plain text form is the same as its XML form, because stringFromObject
 * and objectFromString call the inherited XML methods. setProperties stores the facet list from
 * the configuration context, and validate checks each node against it, so setProperties must run
 * first.
 */
package com.zenvavio.transformer.w3c.xmlschema.converters;

import com.zenvavio.transformer.configfiles.ConfigObject;
import com.zenvavio.transformer.dad.TBeanConfiguration;
import com.zenvavio.transformer.mom.BotConstructionException;
import com.zenvavio.transformer.mom.ConverterConstraintException;
import com.zenvavio.transformer.mom.SimpleNode;
import com.zenvavio.transformer.tbeans.converters.AbstractBooleanConverter;
import com.zenvavio.transformer.w3c.xmlschema.components.FacetUtils;

import java.util.List;
import java.util.Map;

public class BooleanConverter extends AbstractBooleanConverter
{
	/**
	 * Facets loaded by setProperties and read by validate; null before that.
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

	public String stringFromObject(Object object)
	{
		// Uses the XML formatter instead of the inherited plain one, so both outputs match.
		return super.xmlStringFromObject(object);
	}

	public Object objectFromString(String valueString) throws BotConstructionException
	{
		return super.objectFromXmlString(valueString);
	}
}
