/*
 * Code converter for CTM subfields that adds facet checks to the base code converter and checks
 * XML input against the CTM pattern. Configuration is validated by the superclass first, then by
 * FacetUtils. setProperties gathers facets from the owner with the "whiteSpace" argument, and
 * validate applies them after the base checks. A lookup-table property is also exposed as an
 * enumeration facet of the table's input values.
 */
package com.zenvavio.transformer.tbeans.ctm;

import com.zenvavio.transformer.configfiles.ConfigObject;
import com.zenvavio.transformer.dad.FormatSpecifications;
import com.zenvavio.transformer.dad.LookupTable;
import com.zenvavio.transformer.dad.Property;
import com.zenvavio.transformer.dad.TBeanConfiguration;
import com.zenvavio.transformer.mom.BotConstructionException;
import com.zenvavio.transformer.mom.ConverterConstraintException;
import com.zenvavio.transformer.mom.SimpleNode;
import com.zenvavio.transformer.tbeans.swift.BaseSwiftCodeConverter;
import com.zenvavio.transformer.w3c.xmlschema.components.FacetUtils;
import com.zenvavio.transformer.w3c.xmlschema.facets.EnumerationFacetImpl;
import com.zenvavio.w3c.xmlschema.ConstrainingFacet;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class CTMCodeConverter extends BaseSwiftCodeConverter {
	/**
	 * Filled by setProperties and read by validate, so validate depends on setProperties having
	 * run.
	 */
	private List _facetList;

	public void validateConfiguration(ConfigObject owner,
			TBeanConfiguration configuration) {
		super.validateConfiguration(owner, configuration);
		FacetUtils.validateFacetConfiguration(owner, configuration, this);
	}

	public void setProperties(ConfigObject owner, Map properties,
			TBeanConfiguration configuration) {
		super.setProperties(owner, properties, configuration);
		_facetList = FacetUtils.getFacetListFromConfigObject(owner, "whiteSpace");
	}

	public void validate(SimpleNode node) throws ConverterConstraintException {
		super.validate(node);
		FacetUtils.validateAgainstFacets(node, _facetList);
	}

	/**
	 * A value that fails the CTM pattern throws SwiftBotConstructionException. Otherwise the raw
	 * string itself is returned, unconverted. The cast requires the configured format to be a
	 * CTMFormat.
	 */
	public Object objectFromXmlString(String value) throws BotConstructionException {
		((CTMFormat) _format).checkString(value);
		return value;
	}

	public Collection<ConstrainingFacet> getConstrainingFacetsForProperty(
			FormatSpecifications fs, Property p) {
		// A missing property yields null, not an empty collection.
		if (p == null)
			return null;
		Object o = p.getValue();
		// Each table entry's input value becomes one allowed value, in table order. For example,
		// entries A->1 and B->2 give the list [A, B]; duplicate inputs stay duplicated.
		if (o instanceof LookupTable) {
			LookupTable lt = (LookupTable) o;
			int entryCount = lt.getTableEntryCount();
			List<Object> list = new ArrayList<Object>(entryCount);
			for (int x=0;x<entryCount;++x)
				list.add(lt.getTableEntry(x).getIn());
			EnumerationFacetImpl facet = new EnumerationFacetImpl();
			facet.setList(list);
			return Collections.singletonList((ConstrainingFacet) facet);
		}
		// Any property whose value is not a lookup table falls back to the base converter.
		return super.getConstrainingFacetsForProperty(fs, p);
	}
}
