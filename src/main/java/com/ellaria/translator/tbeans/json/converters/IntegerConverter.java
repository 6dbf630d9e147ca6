/*
 * Converts integer values with facet checks and an optional multipleOf constraint on top of the
 * generic integer conversion. Configuration marks a non-positive multipleOf as unusable, and
 * setProperties stores the facet list and the multipleOf value. validate runs the base check
 * first, then the facets, then the multiple test.
 */
package com.ellaria.translator.tbeans.json.converters;

import com.zenvavio.transformer.configfiles.ConfigObject;
import com.zenvavio.transformer.dad.FormatSpecificationTraitKey;
import com.zenvavio.transformer.dad.TBeanConfiguration;
import com.zenvavio.transformer.mom.ConverterConstraintException;
import com.zenvavio.transformer.mom.SimpleNode;
import com.zenvavio.transformer.tbeans.converters.GenericIntegerConverter;
import com.zenvavio.transformer.w3c.xmlschema.components.FacetUtils;
import com.zenvavio.w3c.xmlschema.ConstrainingFacet;

import java.math.BigInteger;
import java.util.List;
import java.util.Map;

public class IntegerConverter
    extends GenericIntegerConverter
{
    private static final String MULTIPLEOF_PROPERTY = "multipleOf";

    private List<ConstrainingFacet> _facetList;
    private BigInteger multipleOf;

    @Override
    public void validateConfiguration(
        ConfigObject owner,
        TBeanConfiguration configuration)
    {
        super.validateConfiguration(owner, configuration);

        FacetUtils.validateFacetConfiguration(
            owner,
            configuration,
            this);

        BigInteger multipleOf = (BigInteger)configuration.getPropertyValue(MULTIPLEOF_PROPERTY);
        // Values such as 0 or -3 are marked unusable with the message below, while null means the
        // property is absent and is accepted.
        if (multipleOf != null && multipleOf.intValue() <= 0) {
        	configuration.setPropertyUnusable(MULTIPLEOF_PROPERTY, "MultipleOf has to be a positive Integer");
        }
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
        // Cast to BigInteger from the properties map; null turns the multiple test off.
        this.multipleOf = (BigInteger)properties.get(MULTIPLEOF_PROPERTY);
    }

    @Override
    public void validate(SimpleNode node)
        throws ConverterConstraintException
    {
        super.validate(node);

        FacetUtils.validateAgainstFacets(
            node,
            _facetList);
        
        if (this.multipleOf != null) {
        	BigInteger value = (BigInteger)node.getObjectValue();
        	// BigInteger.mod needs a positive modulus, which the configuration check above
        	// enforces, and always returns a non-negative result. So -10 with multipleOf 5 gives 0
        	// and passes, while 12 gives 2 and throws.
        	if (value != null && value.mod(this.multipleOf).intValue() != 0) {
        		throw new ConverterConstraintException("MultipleOf", 
        						"Value " + value + " in not a multiple of " + this.multipleOf.toString());
        	}
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T getFormatSpecificationTrait(FormatSpecificationTraitKey<T> key)
    {
        // Only the GENERATOR key is answered, and only once facets are loaded; otherwise null.
        return key == FormatSpecificationTraitKey.GENERATOR && _facetList != null ?
        (T)FacetUtils.createGenerator(_facetList) :
        null;
    }
}
