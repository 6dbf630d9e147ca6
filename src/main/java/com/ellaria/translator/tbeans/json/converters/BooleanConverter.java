/*
 * Converts boolean values that carry constraining facets. validateConfiguration checks the facet
 * setup, setProperties loads the facet list from the owning config object, and validate checks
 * each node against that list. The same list drives getFormatSpecificationTrait, so setProperties
 * must run before a generator can be produced.
 */
package com.ellaria.translator.tbeans.json.converters;

import com.zenvavio.transformer.configfiles.ConfigObject;
import com.zenvavio.transformer.dad.FormatSpecificationTraitKey;
import com.zenvavio.transformer.dad.TBeanConfiguration;
import com.zenvavio.transformer.mom.ConverterConstraintException;
import com.zenvavio.transformer.mom.SimpleNode;
import com.zenvavio.transformer.tbeans.converters.GenericBooleanConverter;
import com.zenvavio.transformer.w3c.xmlschema.components.FacetUtils;
import com.zenvavio.w3c.xmlschema.ConstrainingFacet;

import java.util.List;
import java.util.Map;

public class BooleanConverter
    extends GenericBooleanConverter
{
    private List<ConstrainingFacet> _facetList;

    @Override
    public void validateConfiguration(
        ConfigObject owner,
        TBeanConfiguration configuration)
    {
        FacetUtils.validateFacetConfiguration(
            owner,
            configuration,
            this);
    }

    @Override
    public void setProperties(
        ConfigObject owner,
        Map properties,
        TBeanConfiguration configuration)
    {
        super.setProperties(
            owner,
            properties,
            configuration);

        _facetList = FacetUtils.getFacetListFromConfigObject(owner);
    }

    @Override
    public void validate(SimpleNode node)
        throws ConverterConstraintException
    {
        FacetUtils.validateAgainstFacets(
            node,
            _facetList);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T getFormatSpecificationTrait(FormatSpecificationTraitKey<T> key)
    {
        // Only the GENERATOR key gets an answer, and only after a facet list has been loaded; any
        // other key, or an unset list, yields null.
        return key == FormatSpecificationTraitKey.GENERATOR && _facetList != null ?
        (T)FacetUtils.createGenerator(_facetList) :
        null;
    }
}
