/*
 * Adds an SIC format check on top of a code-table converter, so a value must both match the
 * configured format and appear in the superclass lookup. validateConfiguration runs the superclass
 * checks and then the format check. setProperties stores the parsed format in _format, so it must
 * run before validate, getConstrainingFacetsForProperty or processGeneratedValue. validate checks
 * the format first and then hands the value to the superclass lookup, whose misses are reported
 * through failedLookup.
 */
package com.zenvavio.transformer.tbeans.sic;

import com.zenvavio.transformer.configfiles.ConfigObject;
import com.zenvavio.transformer.dad.FormatSpecificationTraitKey;
import com.zenvavio.transformer.dad.FormatSpecifications;
import com.zenvavio.transformer.dad.Generator;
import com.zenvavio.transformer.dad.Property;
import com.zenvavio.transformer.dad.TBeanConfiguration;
import com.zenvavio.transformer.mom.ConverterConstraintException;
import com.zenvavio.transformer.mom.SimpleNode;
import com.zenvavio.transformer.tbeans.GenerateDataProperties;
import com.zenvavio.transformer.tbeans.converters.FormatValidatedCodeConverter;
import com.zenvavio.w3c.xmlschema.ConstrainingFacet;

import java.util.Collection;
import java.util.Map;

/**
 * {@link Converter} that validates values against a set of <code>Codes</code>
 *
 *
 */
public class CodeConverter extends FormatValidatedCodeConverter {

    // Format Property
    private SicFormat                 _format;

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
        // The format check runs before the superclass lookup; its return value is not used here.
        _format.getValidatedValue(val);
        super.validate(val);
    }

    @Override
    public Collection<ConstrainingFacet> getConstrainingFacetsForProperty(
            FormatSpecifications fs, Property myProperty) {
        // Only a property whose local name is "Format" takes its facets from the SIC format as
        // string facets; a null property or any other name falls through to the superclass.
        if (myProperty != null
                && myProperty.getName().getLocalName().equals("Format")) {
            return _format.getStringFacets(fs);
        }
        return super.getConstrainingFacetsForProperty(fs, myProperty);
    }

    @Override
    protected ConverterConstraintException failedLookup(String val) {
        // Builds the error raised when a value is missing from the lookup, e.g. value 'XYZ' gives
        // the message "value 'XYZ' does not appear in Codes table".
        return new ConverterConstraintException("Codes", "value '" + val
                + "' does not appear in " + "Codes" + " table");
    }

    /**
     * Replace a null or "n/a" value with a generated value.
     */
    @Override
    protected String processGeneratedValue(String val,
            GenerateDataProperties props) {
        // "n/a" is matched ignoring case, so "N/A" also triggers generation; if the format has no
        // generator trait, the input is returned unchanged, null included.
        if (val == null || "n/a".equalsIgnoreCase(val)) {
            Generator generator = _format
                    .getFormatSpecificationTrait(FormatSpecificationTraitKey.GENERATOR);
            if (generator != null) {
                return generator.generate(props);
            }
        }
        return val;
    }
}
