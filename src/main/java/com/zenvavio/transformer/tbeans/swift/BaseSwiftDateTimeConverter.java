/*
 * Base for SWIFT date/time converters that each fix one expected SWIFT core format and the
 * matching Java date pattern. Configuration is rejected when the "Format" property's core string
 * differs from the expected one. setProperties stores the FormatMatch and installs the Java
 * pattern as the message format; validation is only the SWIFT format check. Parsing maps any
 * construction failure to a SWIFT BAD_DATE status, and output is formatted in the local zone.
 */
package com.zenvavio.transformer.tbeans.swift;

import com.zenvavio.transformer.configfiles.ConfigObject;
import com.zenvavio.transformer.dad.TBeanConfiguration;
import com.zenvavio.transformer.mom.BotConstructionException;
import com.zenvavio.transformer.mom.ConverterConstraintException;
import com.zenvavio.transformer.mom.SimpleNode;
import com.zenvavio.transformer.tbeans.FormatMatch;
import com.zenvavio.transformer.tbeans.converters.AbstractDateTimeCommon;
import com.zenvavio.transformer.tbeans.converters.AbstractDateTimeConverter;

import java.util.Map;

/**
 * Abstract base class for date/time converters
 */
public abstract class BaseSwiftDateTimeConverter extends AbstractDateTimeConverter {
    private String _expectedFormat;
    private String _javaDateFormat;

    protected FormatMatch _format;

    /**
     * Subclasses pass both strings; validateConfiguration compares against the first and
     * setProperties installs the second.
     */
    protected BaseSwiftDateTimeConverter( String expectedFormat, String javaDateFormat ) {
        _expectedFormat = expectedFormat;
        _javaDateFormat = javaDateFormat;
    }

    @Override
    public void validateConfiguration( ConfigObject owner, TBeanConfiguration configuration ) {
        FormatMatch form = (FormatMatch)configuration.getPropertyValue( "Format" );
        String core = form.getCoreString();
        // The whole core string must match exactly; any difference marks the "Format" property
        // unusable with a message naming the required format.
        if( !core.equals( _expectedFormat )) {
            configuration.setPropertyUnusable( "Format", "For DateTime converter, must be " + _expectedFormat );
        }
    }

    @Override
    public void setProperties( ConfigObject owner, Map properties, TBeanConfiguration configuration ) {
        // The superclass setProperties is not called here; only the format and the message pattern
        // are set.
        _format = (FormatMatch)properties.get( "Format" );
        setMsgFormat( _javaDateFormat );
    }

    @Override
    public void validate( SimpleNode node ) throws ConverterConstraintException {
        // Only the SWIFT format is checked; the superclass validate is not called.
        _format.getValidatedValue( node );
    }

    @Override
    public Object objectFromString( String value ) throws BotConstructionException {
        try {
            return makeDateTimeFromString( value );
        } catch( BotConstructionException ignored ) {
            // The original exception is dropped, so callers always see BAD_DATE whatever the cause
            // of the parse failure.
            throw new SwiftBotConstructionException( FormatMatchStatus.BAD_DATE );
        }
    }


    @Override
    public String stringFromObject( Object o ) {
        // Output uses the local zone form of the date/time.
        return formatDateTimeObject( o, AbstractDateTimeCommon.FormatZone.Local );
    }
}
