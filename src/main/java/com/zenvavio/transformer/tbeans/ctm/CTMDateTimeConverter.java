/*
 * Date-time converter for CTM subfields with a fixed 14-digit layout: an 8-digit date followed by
 * a 6-digit time. It adds facet checks after the base validation and checks XML input against the
 * CTM pattern before parsing. The facet list is set in setProperties, which must run before
 * validate.
 */
package com.zenvavio.transformer.tbeans.ctm;

import com.zenvavio.transformer.configfiles.ConfigObject;
import com.zenvavio.transformer.dad.TBeanConfiguration;
import com.zenvavio.transformer.mom.BotConstructionException;
import com.zenvavio.transformer.mom.ConverterConstraintException;
import com.zenvavio.transformer.mom.SimpleNode;
import com.zenvavio.transformer.tbeans.swift.BaseSwiftDateTimeConverter;
import com.zenvavio.transformer.w3c.xmlschema.components.FacetUtils;

import java.util.List;
import java.util.Map;

public class CTMDateTimeConverter extends BaseSwiftDateTimeConverter {
	private List _facetList;

	public CTMDateTimeConverter() {
		// The pattern "8!n6!n" and the date pattern "yyyyMMddHHmmss" both cover 14 digits, 8 for
		// the date and 6 for the time.
		super("8!n6!n", "yyyyMMddHHmmss");
	}

	public void validateConfiguration(ConfigObject owner,
			TBeanConfiguration configuration) {
		super.validateConfiguration(owner, configuration);
		FacetUtils.validateFacetConfiguration(owner, configuration, this);
	}

	public void setProperties(ConfigObject owner, Map properties,
			TBeanConfiguration configuration) {
		super.setProperties(owner, properties, configuration);
		// No "whiteSpace" argument is passed here, unlike the string-like CTM converters.
		_facetList = FacetUtils.getFacetListFromConfigObject(owner);
	}

	public void validate(SimpleNode node) throws ConverterConstraintException {
		super.validate(node);
		FacetUtils.validateAgainstFacets(node, _facetList);
	}

	public Object objectFromXmlString(String value) throws BotConstructionException {
		((CTMFormat) _format).checkString(value);
		// Pattern failures throw before objectFromString sees the value.
		return objectFromString(value);
	}

	public String xmlStringFromObject(Object o) {
		// XML and message output share one string form.
		return stringFromObject(o);
	}
}
