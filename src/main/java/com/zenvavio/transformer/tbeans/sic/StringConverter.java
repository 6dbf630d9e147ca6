package com.zenvavio.transformer.tbeans.sic;

import com.zenvavio.transformer.configfiles.ConfigObject;
import com.zenvavio.transformer.dad.FormatSpecificationTraitKey;
import com.zenvavio.transformer.dad.FormatSpecifications;
import com.zenvavio.transformer.dad.Property;
import com.zenvavio.transformer.dad.TBeanConfiguration;
import com.zenvavio.transformer.mom.ConverterConstraintException;
import com.zenvavio.transformer.mom.SimpleNode;
import com.zenvavio.transformer.tbeans.converters.GenericStringConverter;
import com.zenvavio.w3c.xmlschema.ConstrainingFacet;

import java.util.Collection;
import java.util.Map;

/**
 *
 * SIC String converter.
 * Extends the Generic String converter to handle a single Format property.
 *
 */

public class StringConverter extends GenericStringConverter
{

    /**
     * Set only in setProperties. Every method that uses it requires setProperties to have run
     * first.
     */
    protected SicFormat _format;

    /**
     * Validate the configuration properties.
     * First uses the super-class method,
     * then checks the format string of this converter.
     */

    @Override
    public void validateConfiguration(ConfigObject cfgo, TBeanConfiguration cfg)
    {
        // The format is checked after the superclass checks. A bad format is reported through cfg,
        // not by throwing.
        super.validateConfiguration(cfgo, cfg);
        SicFormat.validateFormat(cfg);
    }

    /**
     * Configure the characteristics of the converter - the format property.
     */
    @Override
    public void setProperties(ConfigObject cfgo, Map properties, TBeanConfiguration cfg)
    {
        _format = SicFormat.getFormatProperty(properties);
        // Builds _format from the raw properties map without validating it; that check happens in
        // validateConfiguration.
        setMultiLineDelimiter(cfgo);
    }

    /**
     * Validate a node content against this converter's format.
     */
    @Override
    public void validate(SimpleNode node) throws ConverterConstraintException
    {
        _format.getValidatedValue(node);
    }

    /**
     * Obtain the schema facets corresponding to a target property.
     * Special handling for the Format property.
     */
    @Override
    public Collection<ConstrainingFacet> getConstrainingFacetsForProperty(FormatSpecifications specifications, Property property)
    {
        // Only the Format property uses facets derived from the SIC pattern. A null property goes
        // to the superclass.
        if(property !=null && property.getName().getLocalName().equals(SicFormat.NAME_FORMAT)) {
            return _format.getStringFacets(specifications);
        } else {
            return super.getConstrainingFacetsForProperty(specifications, property);
        }
    }

    /**
     * Obtain the formal spec traits corresponding to this T-bean format.
     */

    @Override
    public Map<FormatSpecificationTraitKey,Object> getFormatSpecificationTraits()
    {
        return _format.getFormatSpecificationTraits();
    }

    /**
     * Obtain a specialised format specification trait.
     */
    @Override
    public <T>T getFormatSpecificationTrait(FormatSpecificationTraitKey<T> key)
    {
        return _format.getFormatSpecificationTrait(key);
    }
}
