/*
 * Date converter for CTM subfields. It adds facet validation, an exact-length check on node values
 * and a CTM pattern check on XML input before parsing. setProperties must run before validate,
 * since it supplies the facet list used there.
 */
package com.zenvavio.transformer.tbeans.ctm;

import com.zenvavio.transformer.configfiles.ConfigObject;
import com.zenvavio.transformer.dad.TBeanConfiguration;
import com.zenvavio.transformer.mom.BotConstructionException;
import com.zenvavio.transformer.mom.ConverterConstraintException;
import com.zenvavio.transformer.mom.SimpleNode;
import com.zenvavio.transformer.tbeans.swift.DateConverter;
import com.zenvavio.transformer.tbeans.swift.FormatMatchStatus;
import com.zenvavio.transformer.tbeans.swift.SwiftConverterException;
import com.zenvavio.transformer.w3c.xmlschema.components.FacetUtils;

import java.util.List;
import java.util.Map;

public class CTMDateConverter extends DateConverter {
	private List _facetList;

	public void validateConfiguration(ConfigObject owner,
			TBeanConfiguration configuration) {
		super.validateConfiguration(owner, configuration);
		FacetUtils.validateFacetConfiguration(owner, configuration, this);
	}

	public void setProperties(ConfigObject owner, Map properties,
			TBeanConfiguration configuration) {
		super.setProperties(owner, properties, configuration);
		// Unlike the code, currency and string converters, this call passes no "whiteSpace"
		// argument.
		_facetList = FacetUtils.getFacetListFromConfigObject(owner);
	}

	public void validate(SimpleNode node) throws ConverterConstraintException {
		super.validate(node);
		FacetUtils.validateAgainstFacets(node, _facetList);
		String value = _format.getValidatedValue(node);
		// Any length other than _formatLen is rejected as SUBFIELD_TOO_SHORT, longer values
		// included. For example, with _formatLen 8 a 6-character or a 10-character value throws.
		if (value.length() != _formatLen)
			throw new SwiftConverterException(FormatMatchStatus.SUBFIELD_TOO_SHORT);
	}

	/**
	 * The pattern check comes before parsing, so malformed XML input fails with the format's
	 * status rather than inside objectFromString.
	 */
	public Object objectFromXmlString(String value) throws BotConstructionException {
		((CTMFormat) _format).checkString(value);
		return objectFromString(value);
	}

	public String xmlStringFromObject(Object o) {
		// XML output uses the same string form as message output.
		return stringFromObject(o);
	}
}
