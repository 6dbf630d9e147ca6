/*
 * Extends the general currency converter with a Swift Format property. setProperties stores the
 * Format match after the parent's setup. validate takes the value that the format validates from
 * the node and rejects it when it is not a key of the valid-code lookup. For the Format property,
 * facet queries return the format's string facets, and trait lookups fall back to the format when
 * the parent has none.
 */
package com.zenvavio.transformer.tbeans.swift;

import com.zenvavio.transformer.configfiles.ConfigObject;
import com.zenvavio.transformer.dad.FormatSpecificationTraitKey;
import com.zenvavio.transformer.dad.FormatSpecifications;
import com.zenvavio.transformer.dad.Property;
import com.zenvavio.transformer.dad.TBeanConfiguration;
import com.zenvavio.transformer.mom.ConverterConstraintException;
import com.zenvavio.transformer.mom.SimpleNode;
import com.zenvavio.transformer.tbeans.FormatMatch;
import com.zenvavio.w3c.xmlschema.ConstrainingFacet;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;

public class CurrencyConverter extends com.zenvavio.transformer.tbeans.converters.CurrencyConverter {
	
	/**
	 * Null until setProperties runs; every method below except validate checks it first.
	 */
	protected FormatMatch _format;


	@Override
	public void setProperties(ConfigObject owner, Map properties, TBeanConfiguration configuration) {
		super.setProperties(owner, properties, configuration);
		_format = (FormatMatch) properties.get("Format");
	}




	@Override
	public void validate(SimpleNode node) throws ConverterConstraintException {
		String value = _format.getValidatedValue(node);

		if (!getValidLookup().containsKey(value))
			throw failedLookup(value);
	}




	@Override
	public Collection<ConstrainingFacet> getConstrainingFacetsForProperty(FormatSpecifications fs, Property p) {
		// A null property gives null rather than the parent's answer.
		if (p == null)
			return null;
		if (_format != null && p.getName().getLocalName().equals("Format"))
			return _format.getStringFacets(fs);
		else
			return super.getConstrainingFacetsForProperty(fs, p);
	}


	@Override
	public <T> T getFormatSpecificationTrait(FormatSpecificationTraitKey<T> key) {
		T rtn = super.getFormatSpecificationTrait(key);
		if (rtn == null && _format != null)
			rtn = _format.getFormatSpecificationTrait(key);
		return rtn;
	}



	@Override
	public Map<FormatSpecificationTraitKey, Object> getFormatSpecificationTraits() {
		if (_format != null)
			return _format.getFormatSpecificationTraits();
		else
			return Collections.emptyMap();
	}




}
