/*
 * Integer converter that uses XML integer syntax for both the plain and XML forms, with facet
 * checks and a facet-driven generator. setProperties loads the facets, passing "fractionDigits" as
 * an extra argument to the facet loader. validate and getFormatSpecificationTrait then read that
 * list, so setProperties must come first.
 */
package com.zenvavio.transformer.w3c.xmlschema.converters;

import com.zenvavio.transformer.configfiles.ConfigObject;
import com.zenvavio.transformer.dad.FormatSpecificationTraitKey;
import com.zenvavio.transformer.dad.TBeanConfiguration;
import com.zenvavio.transformer.mom.BotConstructionException;
import com.zenvavio.transformer.mom.ConverterConstraintException;
import com.zenvavio.transformer.mom.SimpleNode;
import com.zenvavio.transformer.tbeans.converters.AbstractIntegerConverter;
import com.zenvavio.transformer.w3c.xmlschema.components.FacetUtils;

import java.util.List;
import java.util.Map;

public class IntegerConverter extends AbstractIntegerConverter
{
	private List _facetList;

	public void validateConfiguration(ConfigObject context, TBeanConfiguration config)
	{
		FacetUtils.validateFacetConfiguration(context, config, this);
	}

	public void setProperties(ConfigObject context, Map props, TBeanConfiguration config)
	{
		// The extra "fractionDigits" argument is the only difference from how the other converters
		// here load their facets.
		_facetList = FacetUtils.getFacetListFromConfigObject(context, "fractionDigits");
	}

	public void validate(SimpleNode simpleNode) throws ConverterConstraintException
	{
		FacetUtils.validateAgainstFacets(simpleNode, _facetList);
	}

	public String stringFromObject(Object object)
	{
		// Plain output is the XML output.
		return super.xmlStringFromObject(object);
	}
	
	public Object objectFromString(String valueString) throws BotConstructionException
	{
		// Plain input is parsed as XML syntax, matching stringFromObject.
		return super.objectFromXmlString(valueString);
	}
	
	public <T> T getFormatSpecificationTrait(FormatSpecificationTraitKey<T> key)
	{
		// A generator is returned only for GENERATOR once facets are loaded; otherwise the result
		// is null.
		if (key == FormatSpecificationTraitKey.GENERATOR && _facetList != null)
			return (T) FacetUtils.createGenerator(_facetList);
		else		
			return null;	
	}	
}
