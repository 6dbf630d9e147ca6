/*
 * Adds an SIC format to the general currency converter. Configuration and property handling run
 * the superclass step first and then the SIC format step, and setProperties must run before
 * validate or facet lookup because it sets _format. Unlike the code converter, validate does not
 * call the superclass; it checks the format and then looks up the value the format returned.
 */
package com.zenvavio.transformer.tbeans.sic;

import com.zenvavio.transformer.configfiles.ConfigObject;
import com.zenvavio.transformer.dad.FormatSpecifications;
import com.zenvavio.transformer.dad.Property;
import com.zenvavio.transformer.dad.TBeanConfiguration;
import com.zenvavio.transformer.mom.ConverterConstraintException;
import com.zenvavio.transformer.mom.SimpleNode;
import com.zenvavio.w3c.xmlschema.ConstrainingFacet;

import java.util.Collection;
import java.util.Map;

/**
 * {@link Converter} to handle currency codes.
 *
 *
 */
public class CurrencyConverter extends
        com.zenvavio.transformer.tbeans.converters.CurrencyConverter {

    // Format Property
    private SicFormat _format;

    @Override
    public void validateConfiguration(ConfigObject objectFile,
            TBeanConfiguration config) {
        super.validateConfiguration(objectFile, config);
        SicFormat.validateFormat(config);
    }

    @SuppressWarnings("rawtypes")
    @Override
    public void setProperties(ConfigObject objectFile, Map properties,
            TBeanConfiguration config) {
        super.setProperties(objectFile, properties, config);
        _format = SicFormat.getFormatProperty(properties);
    }

    @Override
    public void validate(SimpleNode val) throws ConverterConstraintException {
        // The string returned by the format is the key looked up in getValidLookup(), so any
        // change the format makes to the value decides which key is checked.
        String value = _format.getValidatedValue(val);
        if (!getValidLookup().containsKey(value)) {
            // failedLookup comes from the superclass; only keys absent from the lookup map reach
            // this.
            throw failedLookup(value);
        }
    }

    @Override
    public Collection<ConstrainingFacet> getConstrainingFacetsForProperty(
            FormatSpecifications fs, Property myProperty) {
        // The Format property gets string facets from the SIC format; every other property, and
        // null, uses the superclass facets.
        if (myProperty != null
                && myProperty.getName().getLocalName().equals("Format")) {
            return _format.getStringFacets(fs);
        }
        return super.getConstrainingFacetsForProperty(fs, myProperty);
    }

}
