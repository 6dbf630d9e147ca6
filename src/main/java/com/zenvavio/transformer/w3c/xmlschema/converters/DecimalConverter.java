/*
 * Converts BigDecimal values to and from decimal text, using the XML form for both plain and XML,
 * checks them against schema facets, and can supply a facet-driven generator. setProperties loads
 * the facets and picks, from the "XmlIntegerOnly" option, the suffix string that formatting passes
 * to xmlStringFromDecimal, so it must run before any formatting.
 */
package com.zenvavio.transformer.w3c.xmlschema.converters;

import com.zenvavio.transformer.configfiles.ConfigObject;
import com.zenvavio.transformer.dad.FormatSpecificationTraitKey;
import com.zenvavio.transformer.dad.TBeanConfiguration;
import com.zenvavio.transformer.mom.BotConstructionException;
import com.zenvavio.transformer.mom.ConverterConstraintException;
import com.zenvavio.transformer.mom.SimpleNode;
import com.zenvavio.transformer.tbeans.converters.AbstractDecimalConverter;
import com.zenvavio.transformer.tbeans.propertytypes.OptionPropertyValue;
import com.zenvavio.transformer.w3c.xmlschema.components.FacetUtils;
import com.zenvavio.w3c.xmlschema.ConstrainingFacet;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

public class DecimalConverter extends AbstractDecimalConverter
{
	public static final String NAME_INTEGER_ONLY = "XmlIntegerOnly";
	private List<ConstrainingFacet> facetList;
	/**
	 * Suffix handed to xmlStringFromDecimal; null until setProperties runs.
	 */
	private String intOnlySuffix;

	public void validateConfiguration(ConfigObject context, TBeanConfiguration config)
	{
		FacetUtils.validateFacetConfiguration(context, config, this);
	}
	
	public void setProperties(ConfigObject context, Map props, TBeanConfiguration config)
	{
		facetList = FacetUtils.getFacetListFromConfigObject(context);

		// Only the length of the option's value decides the suffix. With no option the suffix is
		// ".0"; a value of length 1 gives "", length 2 gives ".", and any other length gives ".0".
		OptionPropertyValue tmp = (OptionPropertyValue) props.get(NAME_INTEGER_ONLY);
		if (tmp == null)
			intOnlySuffix = ".0";
		else
		{
			int len = tmp.value.length();
			switch (len)
			{
				case 1:
					intOnlySuffix = "";
					break;
				case 2:
					intOnlySuffix = ".";
					break;
				default:
					intOnlySuffix = ".0";
					break;
			}
		}
	}

	public void validate(SimpleNode node) throws ConverterConstraintException
	{
		FacetUtils.validateAgainstFacets(node, facetList);
	}

	public String stringFromObject(Object object)
	{
		// Plain output is the XML output, so both carry the same suffix.
		return xmlStringFromObject(object);
	}

	public String xmlStringFromObject(Object object)
	{
		// The cast requires a BigDecimal; any other object raises ClassCastException.
		return super.xmlStringFromDecimal((BigDecimal) object, intOnlySuffix);
	}

	public Object objectFromString(String xml) throws BotConstructionException
	{
		// Parses with the inherited XML parser, so plain input uses the XML syntax.
		return super.objectFromXmlString(xml);
	}
	
	public <T> T getFormatSpecificationTrait(FormatSpecificationTraitKey<T> key)
	{
		// A generator is returned only for GENERATOR once facets are loaded; any other case gives
		// null.
		return (key == FormatSpecificationTraitKey.GENERATOR  && facetList != null) ? (T) FacetUtils.createGenerator(facetList) : null;
	}	
}
