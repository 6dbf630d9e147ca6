/*
 * String converter for CTM subfields that adds facet checks after the base validation. The facet
 * list comes from the owner with the "whiteSpace" argument in setProperties and is applied in
 * validate.
 */
package com.zenvavio.transformer.tbeans.ctm;

import com.zenvavio.transformer.configfiles.ConfigObject;
import com.zenvavio.transformer.dad.TBeanConfiguration;
import com.zenvavio.transformer.mom.ConverterConstraintException;
import com.zenvavio.transformer.mom.SimpleNode;
import com.zenvavio.transformer.tbeans.swift.StringConverter;
import com.zenvavio.transformer.w3c.xmlschema.components.FacetUtils;

import java.util.List;
import java.util.Map;

public class CTMStringConverter extends StringConverter {
	private List _facetList;

	public void validateConfiguration(ConfigObject owner,
			TBeanConfiguration configuration) {
		super.validateConfiguration(owner, configuration);
		FacetUtils.validateFacetConfiguration(owner, configuration, this);
	}

	public void setProperties(ConfigObject owner, Map properties,
			TBeanConfiguration configuration) {
		super.setProperties(owner, properties, configuration);
		// Must run before validate, which reads this list.
		_facetList = FacetUtils.getFacetListFromConfigObject(owner, "whiteSpace");
	}

	public void validate(SimpleNode node) throws ConverterConstraintException {
		super.validate(node);
		FacetUtils.validateAgainstFacets(node, _facetList);
	}
}
