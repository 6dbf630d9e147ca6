/*
 * Integer converter for CTM subfields that adds facet checks after the base validation and a CTM
 * pattern check before converting XML input. setProperties collects the facets that validate
 * applies, so it must run first.
 */
package com.zenvavio.transformer.tbeans.ctm;

import com.zenvavio.transformer.configfiles.ConfigObject;
import com.zenvavio.transformer.dad.TBeanConfiguration;
import com.zenvavio.transformer.mom.BotConstructionException;
import com.zenvavio.transformer.mom.ConverterConstraintException;
import com.zenvavio.transformer.mom.SimpleNode;
import com.zenvavio.transformer.tbeans.swift.IntegerConverter;
import com.zenvavio.transformer.w3c.xmlschema.components.FacetUtils;

import java.util.List;
import java.util.Map;

public class CTMIntegerConverter extends IntegerConverter {
	private List _facetList;

	public void validateConfiguration(ConfigObject owner,
			TBeanConfiguration configuration) {
		super.validateConfiguration(owner, configuration);
		FacetUtils.validateFacetConfiguration(owner, configuration, this);
	}

	public void setProperties(ConfigObject owner, Map properties,
			TBeanConfiguration configuration) {
		super.setProperties(owner, properties, configuration);
		// Facets are read without the "whiteSpace" argument used by the code, currency and string
		// converters.
		_facetList = FacetUtils.getFacetListFromConfigObject(owner);
	}

	public void validate(SimpleNode node) throws ConverterConstraintException {
		super.validate(node);
		FacetUtils.validateAgainstFacets(node, _facetList);
	}

	public Object objectFromXmlString(String value) throws BotConstructionException {
		((CTMFormat) _format).checkString(value);
		// After the pattern check passes, conversion is left to the base integer converter.
		return super.objectFromXmlString(value);
	}
}
