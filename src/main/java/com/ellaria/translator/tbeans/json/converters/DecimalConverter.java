/*
 * Converts decimal values, adding facet setup and an optional multipleOf constraint to the generic
 * decimal conversion. validateConfiguration marks a non-positive multipleOf as unusable.
 * setProperties stores the facet list and the multipleOf value, and validate rejects values that
 * are not whole multiples of it.
 */
package com.ellaria.translator.tbeans.json.converters;

import com.zenvavio.transformer.configfiles.ConfigObject;
import com.zenvavio.transformer.dad.FormatSpecificationTraitKey;
import com.zenvavio.transformer.dad.TBeanConfiguration;
import com.zenvavio.transformer.mom.ConverterConstraintException;
import com.zenvavio.transformer.mom.SimpleNode;
import com.zenvavio.transformer.tbeans.converters.GenericDecimalConverter;
import com.zenvavio.transformer.w3c.xmlschema.components.FacetUtils;
import com.zenvavio.w3c.xmlschema.ConstrainingFacet;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

public class DecimalConverter
    extends GenericDecimalConverter
{
    private static final String MULTIPLEOF_PROPERTY = "multipleOf";

    private List<ConstrainingFacet> _facetList;
    private BigDecimal multipleOf;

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

        // The property value is cast to BigDecimal, so it must be stored with that type. Values
        // such as 0 or -0.5 fail the check below, while null means no constraint.
        BigDecimal multipleOf = (BigDecimal)configuration.getPropertyValue(MULTIPLEOF_PROPERTY);
        if (multipleOf != null && multipleOf.doubleValue() <= 0) {
        	configuration.setPropertyUnusable(MULTIPLEOF_PROPERTY, "MultipleOf has to be a positive Decimal");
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
        // Read from the properties map rather than the configuration; null turns off the
        // multipleOf test in validate.
        this.multipleOf = (BigDecimal)properties.get(MULTIPLEOF_PROPERTY);
    }

    @Override
    public void validate(SimpleNode node)
        throws ConverterConstraintException
    {
    	super.validate(node);
        
        if (this.multipleOf != null) {
        	BigDecimal value = (BigDecimal)node.getObjectValue();
        	// Example: 7.5 with multipleOf 2.5 leaves remainder 0 and passes, while 7.6 leaves 0.1
        	// and throws. A null node value skips the test.
        	if (value != null && value.remainder(this.multipleOf).doubleValue() != 0.0) {
        		throw new ConverterConstraintException("MultipleOf", 
        						"Value " + value + " in not a multiple of " + this.multipleOf.toString());
        	}
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T getFormatSpecificationTrait(FormatSpecificationTraitKey<T> key)
    {
        // Returns a facet-based generator only for the GENERATOR key and only after setProperties
        // has loaded the facets; otherwise it returns null.
        return key == FormatSpecificationTraitKey.GENERATOR && _facetList != null ?
        (T)FacetUtils.createGenerator(_facetList) :
        null;
    }
}
