/*
 * Decimal converter for CTM subfields. It adds facet checks after the base validation and checks
 * XML input against the CTM pattern before parsing. setProperties collects the facets that
 * validate later applies.
 */
package com.zenvavio.transformer.tbeans.ctm;

import com.zenvavio.transformer.configfiles.ConfigObject;
import com.zenvavio.transformer.dad.TBeanConfiguration;
import com.zenvavio.transformer.mom.BotConstructionException;
import com.zenvavio.transformer.mom.ConverterConstraintException;
import com.zenvavio.transformer.mom.SimpleNode;
import com.zenvavio.transformer.tbeans.swift.BaseSwiftDecimalConverter;
import com.zenvavio.transformer.w3c.xmlschema.components.FacetUtils;

import java.util.List;
import java.util.Map;

public class CTMDecimalConverter extends BaseSwiftDecimalConverter {
	private List _facetList;

	public void validateConfiguration(ConfigObject owner,
			TBeanConfiguration configuration) {
		super.validateConfiguration(owner, configuration);
		FacetUtils.validateFacetConfiguration(owner, configuration, this);
	}

	public void setProperties(ConfigObject owner, Map properties,
			TBeanConfiguration configuration) {
		super.setProperties(owner, properties, configuration);
		// Read by validate, so this must run before any node is validated.
		_facetList = FacetUtils.getFacetListFromConfigObject(owner);
	}

	public Object objectFromXmlString(String value) throws BotConstructionException {
		((CTMFormat) _format).checkString(value);
		// Input failing the CTM pattern throws SwiftBotConstructionException, so objectFromString
		// never sees it.
		return objectFromString(value);
	}

	public String xmlStringFromObject(Object o) {
		// XML output is the same string as message output.
		return stringFromObject(o);
	}

	public void validate(SimpleNode node) throws ConverterConstraintException {
		super.validate(node);
		FacetUtils.validateAgainstFacets(node, _facetList);
	}
}
