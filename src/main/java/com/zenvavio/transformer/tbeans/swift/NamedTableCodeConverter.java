/*
 * When a Format property is configured, this converter first runs a node through that format and
 * then requires the resulting value to be a key of the valid lookup table. With no Format,
 * validate does nothing at all. Facets then come from the superclass, single-trait lookups come
 * only from the superclass, and the full trait map is empty. setProperties must run before the
 * other methods, because it sets the _format field that all of them consult.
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

/**
 * Extension to the generic named table code converter which validates values
 * through an optional format before looking them up in the table.
 */
public class NamedTableCodeConverter extends
		com.zenvavio.transformer.tbeans.converters.NamedTableCodeConverter {

	/**
	 * Format match. If null, no validation is performed.
	 */
	protected FormatMatch _format;

	@Override
	public void setProperties(ConfigObject owner, Map properties,
			TBeanConfiguration configuration) {
		super.setProperties(owner, properties, configuration);
		// An absent "Format" key leaves _format null and turns validation off; a value that is not
		// a FormatMatch makes this cast throw.
		_format = (FormatMatch) properties.get("Format");
	}

	@Override
	public void validate(SimpleNode node) throws ConverterConstraintException {
		if (_format != null) {
			// The string returned by the format, not the node itself, is what must appear as a
			// table key.
			String value = _format.getValidatedValue(node);
			if (!getValidLookup().containsKey(value)) {
				throw failedLookup(value);
			}
		}
	}

	@Override
	public Collection<ConstrainingFacet> getConstrainingFacetsForProperty(
			FormatSpecifications fs, Property p) {
		// A null property yields null rather than an empty collection, and the superclass is not
		// asked.
		if (p == null) {
			return null;
		}
		if ((_format != null) && p.getName().getLocalName().equals("Format")) {
			return _format.getStringFacets(fs);
		}
		return super.getConstrainingFacetsForProperty(fs, p);
	}

	@Override
	public <T> T getFormatSpecificationTrait(FormatSpecificationTraitKey<T> key) {
		// Superclass traits take priority; the format is asked only for keys that the superclass
		// leaves null.
		T rtn = super.getFormatSpecificationTrait(key);
		if ((rtn == null) && (_format != null)) {
			return _format.getFormatSpecificationTrait(key);
		}
		return rtn;
	}

	@Override
	public Map<FormatSpecificationTraitKey, Object> getFormatSpecificationTraits() {
		// The full map comes from the format alone and is not merged with superclass traits,
		// unlike the single-key lookup above.
		if (_format != null) {
			return _format.getFormatSpecificationTraits();
		}
		return Collections.emptyMap();
	}

}
