/*
 * Converts between text and byte arrays with the inherited decodeBase64 and encodeBase64 helpers,
 * and checks values against schema facets. validateConfiguration checks the facet setup, and
 * setProperties loads the facet list that validate reads, so setProperties must run before
 * validate. The plain and XML forms use the same encoding in both directions.
 */
package com.zenvavio.transformer.w3c.xmlschema.converters;

import com.zenvavio.transformer.configfiles.ConfigObject;
import com.zenvavio.transformer.dad.TBeanConfiguration;
import com.zenvavio.transformer.mom.BotConstructionException;
import com.zenvavio.transformer.mom.ConverterConstraintException;
import com.zenvavio.transformer.mom.SimpleNode;
import com.zenvavio.transformer.tbeans.converters.AbstractBase64Converter;
import com.zenvavio.transformer.w3c.xmlschema.components.FacetUtils;
import com.zenvavio.util.Base64Encoder;

import java.util.List;
import java.util.Map;

public class Base64BinaryConverter extends AbstractBase64Converter
{
	/**
	 * Facet list read from the configuration context in setProperties; it stays null until then.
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

	public Object objectFromString(String valueString) throws BotConstructionException
	{
		// Both parse methods pass CharacterTolerance.NONE, so plain and XML input are decoded the
		// same way.
		return decodeBase64(valueString, Base64Encoder.CharacterTolerance.NONE);
	}

	public Object objectFromXmlString(String valueString) throws BotConstructionException
	{
		return decodeBase64(valueString, Base64Encoder.CharacterTolerance.NONE);
	}

	public String stringFromObject(Object object)
	{
		// The cast requires a byte[]; any other object raises ClassCastException.
		return encodeBase64((byte[]) object, 0);
	}

	public String xmlStringFromObject(Object object)
	{
		return encodeBase64((byte[]) object, 0);
	}

}
