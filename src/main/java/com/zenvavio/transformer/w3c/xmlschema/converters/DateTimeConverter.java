/*
 * Converts DateTime values to and from text, using the XML date-time syntax for both the plain and
 * XML forms, with facet checks and an optional "outputAsZulu" setting. setProperties fills the
 * facet list and Zulu flag that the other methods read, so it must run first. When facets exist,
 * getFormatSpecificationTrait supplies a generator built from them.
 */
package com.zenvavio.transformer.w3c.xmlschema.converters;

import com.zenvavio.transformer.configfiles.ConfigObject;
import com.zenvavio.transformer.dad.FormatSpecificationTraitKey;
import com.zenvavio.transformer.dad.TBeanConfiguration;
import com.zenvavio.transformer.mom.BotConstructionException;
import com.zenvavio.transformer.mom.ConverterConstraintException;
import com.zenvavio.transformer.mom.SimpleNode;
import com.zenvavio.transformer.mom.bots.DateTime;
import com.zenvavio.transformer.tbeans.converters.AbstractDateTimeConverter;
import com.zenvavio.transformer.tbeans.converters.XmlDateTimeUtil;
import com.zenvavio.transformer.w3c.xmlschema.components.FacetUtils;

import java.util.List;
import java.util.Map;

public class DateTimeConverter extends AbstractDateTimeConverter
{
	private List _facetList;
	/**
	 * Passed to XmlDateTimeUtil.toDateTimeString; false unless "outputAsZulu" is supplied.
	 */
	private boolean _formatAsZulu = false;

	public void validateConfiguration(ConfigObject context, TBeanConfiguration config)
	{
		FacetUtils.validateFacetConfiguration(context, config, this);
	}

	public void setProperties(ConfigObject context, Map props, TBeanConfiguration config)
	{
		_facetList = FacetUtils.getFacetListFromConfigObject(context);
		// The property is optional: a missing entry keeps false, and a non-Boolean value raises
		// ClassCastException.
		Boolean asZulu = (Boolean) props.get("outputAsZulu");
		if (asZulu != null)
			_formatAsZulu = asZulu.booleanValue();
	}

	public void validate(SimpleNode simpleNode) throws ConverterConstraintException
	{
		FacetUtils.validateAgainstFacets(simpleNode, _facetList);
	}

	public String stringFromObject(Object object)
	{
		// A null value gives a null string instead of failing the cast.
		if (object == null)
			return null;
		return XmlDateTimeUtil.toDateTimeString((DateTime) object, _formatAsZulu);
	}

	public Object objectFromString(String valueString) throws BotConstructionException
	{
		// Parses with the XML parser, so plain input accepts what stringFromObject writes.
		return super.objectFromXmlString(valueString);
	}
	
	public <T> T getFormatSpecificationTrait(FormatSpecificationTraitKey<T> key)
	{
		// A generator is returned only for GENERATOR with facets loaded; otherwise the result is
		// null. Each call builds a new generator.
		if (key == FormatSpecificationTraitKey.GENERATOR && _facetList != null)
			return (T) FacetUtils.createGenerator(_facetList);
		else		
			return null;	
	}	
}
