/*
 * Adds a SWIFT format check in front of the code-table validation of FormatValidatedCodeConverter,
 * and supplies the lookup error, generated values and format traits for code-list converters.
 * setProperties stores the FormatMatch taken from the "Format" property. validate,
 * processGeneratedValue and both trait methods read that FormatMatch, so setProperties must run
 * before any of them.
 */
package com.zenvavio.transformer.tbeans.swift;

import com.zenvavio.transformer.configfiles.ConfigObject;
import com.zenvavio.transformer.dad.FormatSpecificationTraitKey;
import com.zenvavio.transformer.dad.Generator;
import com.zenvavio.transformer.dad.TBeanConfiguration;
import com.zenvavio.transformer.mom.ConverterConstraintException;
import com.zenvavio.transformer.mom.SimpleNode;
import com.zenvavio.transformer.tbeans.FormatMatch;
import com.zenvavio.transformer.tbeans.GenerateDataProperties;
import com.zenvavio.transformer.tbeans.converters.FormatValidatedCodeConverter;

import java.util.Map;

/**
 * Abstract base class for code list converters
 */
public abstract class BaseSwiftCodeConverter extends FormatValidatedCodeConverter {

    /**
     * Set from the "Format" property in setProperties; stays null until then.
     */
    protected FormatMatch _format;

    public void setProperties( ConfigObject owner, Map properties, TBeanConfiguration configuration ) {
        super.setProperties( owner, properties, configuration );

        _format = (FormatMatch)properties.get( "Format" );
    }

    @Override
    public void validate( SimpleNode node ) throws ConverterConstraintException {
        // Check the value against the SWIFT format before the code lookup
        _format.getValidatedValue( node );

        // The format check runs first, so an exception it throws stops validation before the table
        // lookup in the superclass is reached.
        super.validate( node );
    }

    @Override
    protected ConverterConstraintException failedLookup( String value ) {
        // The exception carries "Codes" as its first argument; for value "XYZ" the message reads
        // "value 'XYZ' does not appear in Codes table".
        return new ConverterConstraintException(
            "Codes", "value '" + value + "' does not appear in " + "Codes" + " table"
        );
    }

    @Override
    protected String processGeneratedValue( String value, GenerateDataProperties properties ) {
        // Only a null value or "n/a" in any letter case is replaced, and only when the format
        // supplies a GENERATOR trait; without one the value, null included, is returned unchanged.
        if( value == null || "n/a".equalsIgnoreCase( value )) {
            Generator g = _format.getFormatSpecificationTrait( FormatSpecificationTraitKey.GENERATOR );
            if( g != null ) {
                return g.generate( properties );
            }
        }

        return value;
    }

    public <T> T getFormatSpecificationTrait( FormatSpecificationTraitKey<T> key ) {
        T rtn = super.getFormatSpecificationTrait( key );
        // A non-null value from the superclass wins; the format is asked only when the superclass
        // returns null.
        return rtn==null ? _format.getFormatSpecificationTrait( key ) : rtn;
    }

    public Map<FormatSpecificationTraitKey, Object> getFormatSpecificationTraits() {
        // Returns only the format's traits, without merging those of the superclass.
        return _format.getFormatSpecificationTraits();
    }
}
