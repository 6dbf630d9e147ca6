/*
 * Extends labelled sequence parsing with a second decision made after the children are parsed.
 * parse turns a PRESENT result of the superclass into ATTEMPT. getResultOfAttempt then compares
 * the glass slipper left on the new node with the configured Qualifier. A match consumes the
 * slipper and confirms the sequence, while a different value gives TYPE_PRESENT. cinderella
 * applies the same string test to a slipper passed in. The Qualifier is also added to the display
 * tag and to the reported traits.
 */
package com.zenvavio.transformer.tbeans.swift;

import com.zenvavio.transformer.configfiles.ConfigObject;
import com.zenvavio.transformer.dad.DadNode;
import com.zenvavio.transformer.dad.FormatSpecificationTraitKey;
import com.zenvavio.transformer.dad.FormatSpecifications;
import com.zenvavio.transformer.dad.TBeanConfiguration;
import com.zenvavio.transformer.mom.ComplexNode;
import com.zenvavio.transformer.mom.MomNode;
import com.zenvavio.transformer.mom.MomNodeException;
import com.zenvavio.transformer.mom.ReadableMessageContent;

import java.nio.charset.CharacterCodingException;
import java.util.Map;

/**
 * Labelled sequence parser that is accepted only when the glass slipper left by its
 * children matches the configured qualifier.
 */
public class ChildIdentifiedSequenceParser extends LabelledSequenceParser {

    /**
     * Null until setProperties finds a Qualifier; the matching methods call equals on it.
     */
    private String _seekIdentity = null;

    public void validateConfiguration( ConfigObject owner, TBeanConfiguration configuration ) {
        super.validateConfiguration( owner, configuration );

        Object o = configuration.getPropertyValue( "Qualifier" );

        // A missing Qualifier makes the whole reference unusable.
        if( o == null ) {
            configuration.setReferenceUnusable
                (
                    "Child Identified Sequence Parser requires a value for Qualifier"
                );
        }
    }

    public void setProperties( ConfigObject owner, Map properties, TBeanConfiguration configuration ) {
        super.setProperties( owner, properties, configuration );

        String tmp;

        // A null Qualifier leaves the previous value in place.
        if( ( tmp = (String)properties.get( "Qualifier" )) != null ) {
            _seekIdentity = tmp;
        }
    }

    public short parse( DadNode owner, Map properties, MomNode newNode, ReadableMessageContent messageContent, boolean isOnlyValidPossibility )
        throws MomNodeException, CharacterCodingException {
        short result = super.parse( owner, properties, newNode, messageContent, isOnlyValidPossibility );
        if( result == PRESENT ) {
            // Defers the decision until the children have run; every other result of the
            // superclass is passed through unchanged.
            return ATTEMPT;
        } else {
            return result;
        }
    }

    public short getResultOfAttempt( DadNode owner, Map properties, ComplexNode newNode, ReadableMessageContent messageContent, boolean isOnlyValidPossibility )
        throws MomNodeException, CharacterCodingException {
        Object glassSlipper = newNode.getGlassSlipper();

        // With Qualifier "ABC": no slipper gives ABSENT, "ABC" gives PRESENT and clears the
        // slipper, and "XYZ" or a non-string gives TYPE_PRESENT.
        if( glassSlipper == null ) {
            return ABSENT;
        } else if( glassSlipper instanceof String && _seekIdentity.equals( glassSlipper )) {
            newNode.setGlassSlipper( null );
            return PRESENT;
        } else {
            return TYPE_PRESENT;
        }
    }

    public boolean cinderella( DadNode owner, Map properties, Object glassSlipper ) {
        // Same test as getResultOfAttempt, but the slipper is not cleared.
        return glassSlipper instanceof String && _seekIdentity.equals( glassSlipper );
    }

    String getIdentity() {
        return _seekIdentity;
    }

    public String getTagForDisplay( FormatSpecifications fs ) {
        String tagForDisplay = super.getTagForDisplay( fs );
        // Appends the qualifier in brackets, so a tag "T" with qualifier "Q" shows as "T [Q]"; a
        // null tag stays null.
        return tagForDisplay == null ? null : ( tagForDisplay + " [" + _seekIdentity + ']' );
    }

    public <T> T getFormatSpecificationTrait( FormatSpecificationTraitKey<T> key ) {
        // A non-null trait from the superclass wins; QUALIFIER is answered only when the
        // superclass returns null for it.
        T rtn = super.getFormatSpecificationTrait( key );
        if( rtn != null ) {
            return rtn;
        } else if( key==FormatSpecificationTraitKey.QUALIFIER ) {
            return (T)_seekIdentity;
        }

        return null;
    }

    public Map<FormatSpecificationTraitKey, Object> getFormatSpecificationTraits() {
        Map map = super.getFormatSpecificationTraits();
        // The qualifier is added only when one was configured.
        if( _seekIdentity != null ) {
            map.put( FormatSpecificationTraitKey.QUALIFIER, _seekIdentity );
        }
        return map;
    }
}
