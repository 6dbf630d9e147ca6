/*
 * A variable-length base 16 converter whose only addition to AbstractBase16Converter is schema
 * facets, built by manufactureConstrainingFacetsForProperty from the property.
 */
package com.zenvavio.transformer.tbeans.converters;

import com.zenvavio.transformer.dad.FormatSpecifications;
import com.zenvavio.transformer.dad.Property;
import com.zenvavio.w3c.xmlschema.ConstrainingFacet;

import java.util.Collection;

/**
 * Converter to read and write variable-length base 16 (hex)
 * fields.
 */
public class GenericBase16Converter extends AbstractBase16Converter {

    @Override
    public Collection<ConstrainingFacet> getConstrainingFacetsForProperty(
            FormatSpecifications fs, Property p) {
        return manufactureConstrainingFacetsForProperty(p);
    }
}
