/*
 * Converts SWIFT decimal amounts, which use a comma as decimal mark and a leading 'N' for
 * negatives, to and from BigDecimal. On input the text is rewritten into the dot notation the
 * superclass parses, rejecting dots, repeated commas, a lone mark and negative zero with SWIFT
 * statuses. On output the superclass's string form is rewritten: the mark is always written,
 * trailing fraction zeros are cut, digits are zero-padded to the format's fixed width and the sign
 * becomes 'N'. setProperties stores the FormatMatch that validation, padding, facets and traits
 * all read.
 */
package com.zenvavio.transformer.tbeans.swift;

import com.zenvavio.transformer.configfiles.ConfigObject;
import com.zenvavio.transformer.dad.FormatSpecificationTraitKey;
import com.zenvavio.transformer.dad.FormatSpecifications;
import com.zenvavio.transformer.dad.Property;
import com.zenvavio.transformer.dad.TBeanConfiguration;
import com.zenvavio.transformer.mom.BotConstructionException;
import com.zenvavio.transformer.mom.ConverterConstraintException;
import com.zenvavio.transformer.mom.SimpleNode;
import com.zenvavio.transformer.tbeans.FormatMatch;
import com.zenvavio.transformer.tbeans.converters.AbstractDecimalConverter;
import com.zenvavio.w3c.xmlschema.ConstrainingFacet;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Map;

/**
 * Abstract base class for decimal converters
 */
public abstract class BaseSwiftDecimalConverter extends AbstractDecimalConverter {

    /**
     * Written as the decimal mark on output and compared with a one-character input to detect a
     * lone mark.
     */
    protected char _decimalMark = ',';

    protected FormatMatch _format;

    @Override
    public void validateConfiguration( ConfigObject owner, TBeanConfiguration configuration ) {
        FormatMatch form = (FormatMatch)configuration.getPropertyValue( "Format" );
        // The "Format" property is marked unusable unless the FormatMatch reports a valid decimal
        // format.
        if( !form.isValidDecimalFormat() ) {
            configuration.setPropertyUnusable(
                "Format", "Decimal converter requires single pattern with type character 'd'"
            );
        }
    }

    @Override
    public void setProperties( ConfigObject owner, Map properties, TBeanConfiguration configuration ) {
        // The superclass setProperties is not called; only the format is stored.
        _format = (FormatMatch)properties.get( "Format" );
    }

    @Override
    public void validate( SimpleNode node ) throws ConverterConstraintException {
        _format.getValidatedValue( node );
    }

    /**
     * Check the number whose characters start at firstDigit and end at len,
     * turning the decimal comma into a dot.
     */
    protected void normalizeDecimal( StringBuilder buff, int firstDigit, int len ) throws SwiftBotConstructionException {
        boolean decimalSeen = false;
        // The loop starts at firstDigit so a sign already turned into '-' at index 0 is not
        // inspected.
        for( int i = firstDigit; i < len; i++ ) {
            char c = buff.charAt( i );
            switch( c ) {
                case '.':
                    // A dot in SWIFT input is a character-set error, since the comma is the only
                    // decimal mark accepted.
                    throw new SwiftBotConstructionException( FormatMatchStatus.CHARSET_ERROR );
                case ',':
                    // The comma is rewritten before the repeat check; for "12,5" the buffer
                    // becomes "12.5", while "1,2,3" fails at the second comma with
                    // EXCESSIVE_SUBFIELD.
                    buff.setCharAt( i, '.' );
                    if( decimalSeen ) {
                        throw new SwiftBotConstructionException( FormatMatchStatus.EXCESSIVE_SUBFIELD );
                    }
                    decimalSeen = true;

                    // Fall through

                default:
            }
        }
    }

    private static final BigDecimal ZERO = BigDecimal.ZERO;

    @Override
    public Object objectFromString( String value ) throws BotConstructionException {
        // A leading 'N' marks a negative value; more than one decimal comma is rejected.

        boolean signSeen = false;
        StringBuilder buff = new StringBuilder( value );
        int len = buff.length();
        int firstDigit = 0;
        // For "N12,5" the 'N' becomes '-', scanning starts at index 1 and the superclass parses
        // "-12.5".
        if( len > 0 && buff.charAt( 0 ) == 'N' ) {
            signSeen = true;
            buff.setCharAt( 0, '-' );
            firstDigit = 1;
        }

        normalizeDecimal( buff, firstDigit, len );
        BigDecimal result;
        try {
            result = (BigDecimal)super.objectFromString( buff.toString() );
        } catch( BotConstructionException e ) {
            // A lone decimal mark is reported as a bad amount
            if( value.length() == 1 && value.charAt( 0 ) == _decimalMark ) {
                throw new SwiftBotConstructionException( FormatMatchStatus.BAD_AMOUNT );
            } else {
                throw e;
            }
        }

        // compareTo ignores scale, so "N0," and "N0,00" both count as zero and are rejected as
        // NEGATIVE_ZERO.
        if( signSeen && result.compareTo( ZERO ) == 0 ) {
            throw new SwiftBotConstructionException( FormatMatchStatus.NEGATIVE_ZERO );
        }

        return result;
    }

    //
    // Writes the amount with the decimal mark always present, trailing zeros of the
    // fraction trimmed, zero padding to the fixed width and 'N' for negative values.
    //
    @Override
    public String stringFromObject( Object o ) {
        // Trace for "-12.50": the sign is noted, the loop builds "12,50" with trimDecimalStart
        // ending at 4, the buffer is cut to "12,5", and 'N' is prefixed last.
        String s = toString( (BigDecimal)o );

        boolean signSeen = false;
        int firstCharOffset = 0;
        if( s.length() > 0 && s.charAt( 0 ) == '-' ) {
            signSeen = true;
            firstCharOffset = 1;
        }

        int len = s.length();
        StringBuilder buff = new StringBuilder( len + 1 );
        int trimDecimalStart = -1;

        for( int i = firstCharOffset; i < len; i++ ) {
            char c = s.charAt( i );
            if( c == '.' ) {
                buff.append( _decimalMark );
                // Marks the cut point just after the mark, so a fraction of only zeros is trimmed
                // back to the mark, e.g. "12.0" becomes "12,".
                trimDecimalStart = buff.length();
            } else {
                buff.append( c );
                if( trimDecimalStart > -1 && c != '0' ) {
                    // Each non-zero fraction digit moves the cut point past itself, keeping every
                    // digit up to the last significant one.
                    trimDecimalStart = buff.length();
                }
            }
        }

        if( trimDecimalStart < 0 ) {
            // With no dot in the source, as for "100", the mark is still appended, giving "100,".
            buff.append( _decimalMark );
        } else if( trimDecimalStart < len ) { // No chop if the last character is significant
            buff.setLength( trimDecimalStart );
        }

        int fixedWidth = _format.getLeadingSignFixedLength();
        if( fixedWidth > 0 ) {
            // Zeros are inserted before the 'N' is added, so the width counts digits and mark
            // only; with width 6, "12,5" becomes "0012,5". A width of zero or less means no
            // padding.
            while( fixedWidth > buff.length() ) {
                buff.insert( 0, '0' );
            }
        }

        if( signSeen ) {
            buff.insert( 0, 'N' );
        }

        return buff.toString();
    }

    @Override
    public Collection<ConstrainingFacet> getConstrainingFacetsForProperty(
        FormatSpecifications fs, Property p
    ) {
        // Before setProperties has stored a format, or for a null property, the superclass
        // decides.
        if( _format == null || p == null ) {
            return super.getConstrainingFacetsForProperty( fs, p );
        }

        String name = p.getName().getLocalName();

        // Numeric facets from the format apply to the "Format" property itself and to a
        // "DefaultValue" whose type is "SWIFTpattern2007".
        if( name.equals( "Format" )
            || ( name.equals( "DefaultValue" )
            && p.getType().strequals( "SWIFTpattern2007" ))) {
            return _format.getNumericFacets();
        } else {
            return super.getConstrainingFacetsForProperty( fs, p );
        }
    }

    public <T> T getFormatSpecificationTrait( FormatSpecificationTraitKey<T> key ) {
        // Traits come only from the format; the superclass is not consulted.
        return _format.getFormatSpecificationTrait( key );
    }
}
