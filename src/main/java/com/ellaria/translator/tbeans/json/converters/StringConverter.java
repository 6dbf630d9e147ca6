/*
 * Extends a generic string converter so string values are checked against constraining facets read
 * from configuration. setProperties loads the facet list, validate checks each node against it,
 * and the same list supplies a value generator.
 */
package com.ellaria.translator.tbeans.json.converters;

import com.zenvavio.transformer.configfiles.ConfigObject;
import com.zenvavio.transformer.dad.FormatSpecificationTraitKey;
import com.zenvavio.transformer.dad.TBeanConfiguration;
import com.zenvavio.transformer.mom.ConverterConstraintException;
import com.zenvavio.transformer.mom.SimpleNode;
import com.zenvavio.transformer.tbeans.converters.GenericStringConverter;
import com.zenvavio.transformer.w3c.xmlschema.components.FacetUtils;
import com.zenvavio.w3c.xmlschema.ConstrainingFacet;

import java.util.List;
import java.util.Map;

public class StringConverter extends GenericStringConverter {

    private List<ConstrainingFacet> _facetList;

    @Override
    public void validateConfiguration(ConfigObject ownerConfigObject, TBeanConfiguration tBeanConfig) {
        FacetUtils.validateFacetConfiguration(ownerConfigObject, tBeanConfig, this);
    }

    @Override
    public void setProperties(ConfigObject ownerConfigObject, Map propertiesMap, TBeanConfiguration propertyHandler) {
        super.setProperties(ownerConfigObject, propertiesMap, propertyHandler);
        // validate and getFormatSpecificationTrait both read this list, so setProperties must run
        // before either of them.
        _facetList = FacetUtils.getFacetListFromConfigObject(ownerConfigObject);
    }

    @Override
    public void validate(SimpleNode node) throws ConverterConstraintException {
        FacetUtils.validateAgainstFacets(node, _facetList);
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T> T getFormatSpecificationTrait(FormatSpecificationTraitKey<T> key) {

        // Only the GENERATOR key returns a value, and only once a facet list is loaded. Any other
        // key, or a null list, returns null.
        if (key == FormatSpecificationTraitKey.GENERATOR && _facetList != null) {
            return (T) FacetUtils.createGenerator(_facetList);
        }
        return null;
    }
}
