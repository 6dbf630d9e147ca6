/*
 * Time converter for CTM subfields that accepts either a six-digit time or four digits with two
 * optional seconds digits, always parsed as HHmmss. Four-digit values are padded with "00" seconds
 * before parsing. The superclass configuration hooks are not called; this class sets its own
 * format, message pattern and facet list.
 */
package com.zenvavio.transformer.tbeans.ctm;

import com.zenvavio.transformer.configfiles.ConfigObject;
import com.zenvavio.transformer.dad.TBeanConfiguration;
import com.zenvavio.transformer.mom.BotConstructionException;
import com.zenvavio.transformer.mom.ConverterConstraintException;
import com.zenvavio.transformer.mom.SimpleNode;
import com.zenvavio.transformer.tbeans.FormatMatch;
import com.zenvavio.transformer.tbeans.swift.TimeConverter;
import com.zenvavio.transformer.w3c.xmlschema.components.FacetUtils;

import java.util.List;
import java.util.Map;

public class CTMTimeConverter extends TimeConverter {
	private static final String FORMAT_FLEXITIME = "4!n[2!n]";

	private List _facetList;

	public void validateConfiguration(ConfigObject owner,
			TBeanConfiguration configuration) {
		FormatMatch form = (FormatMatch) configuration
				.getPropertyValue("Format");
		String core = form.getCoreString();
		// The core pattern must equal one of the two strings exactly. Any other pattern marks
		// Format unusable, yet facet validation still runs afterwards.
		if (!core.equals("6!n") && !core.equals(FORMAT_FLEXITIME)) {
			configuration.setPropertyUnusable("Format",
					"For Time converter, must be either 6!nor 4!n[2!n]");
		}
		FacetUtils.validateFacetConfiguration(owner, configuration, this);
	}

	public void setProperties(ConfigObject owner, Map properties,
			TBeanConfiguration configuration) {
		_format = (FormatMatch) properties.get("Format");
		// One message pattern serves both accepted formats because four-digit values are padded in
		// objectFromString.
		setMsgFormat("HHmmss");
		_facetList = FacetUtils.getFacetListFromConfigObject(owner);
	}

	// if need be, tag zero seconds on
	public Object objectFromString(String value) throws BotConstructionException {
		// For example, "0930" becomes "093000". Any other length is passed on as it is.
		if (value.length() == 4)
			value = value + "00";
		return super.objectFromString(value);
	}

	public void validate(SimpleNode node) throws ConverterConstraintException {
		super.validate(node);
		FacetUtils.validateAgainstFacets(node, _facetList);
	}

	public Object objectFromXmlString(String value) throws BotConstructionException {
		((CTMFormat) _format).checkString(value);
		// A four-digit XML value is padded here too, since this goes through the overridden
		// objectFromString.
		return objectFromString(value);
	}
}
