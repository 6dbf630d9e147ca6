/*
 * Reads and writes SWIFT blocks framed as '{', a block identifier ending in ':', content and a
 * terminator. setProperties derives from the "Tag" and "SystemBlock" properties the identifier, a
 * block number taken from a single leading digit, and the terminator. parse checks the opening
 * and, except for system blocks and blocks 3 and 5, locates the terminator ahead of the children.
 * parseAfterChildren consumes it after the children. The format methods write the same framing
 * around complex or simple content.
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
import com.zenvavio.transformer.mom.ParseException;
import com.zenvavio.transformer.mom.ReadableMessageContent;
import com.zenvavio.transformer.mom.SimpleNode;
import com.zenvavio.transformer.mom.WritableMessageContent;
import com.zenvavio.transformer.mom.WriteMessageContentException;
import com.zenvavio.transformer.tbeans.Parser;

import java.nio.charset.CharacterCodingException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Parse SWIFT block formatted data.
 */
public class BlockParser extends Parser {

    private static final char BLOCK_START = '{';
    private static final char[] BLOCK_END = new char[] {'}'};
    /**
     * Terminator of block 4: carriage return, line feed, '-' and '}'.
     */
    private static final char[] DATA_BLOCK_END = new char[] {'\r', '\n', '-', '}'};

    /**
     * Name of the optional Boolean property that marks a system block.
     */
    private static final String SYSTEM_BLOCK = "SystemBlock";

    private String _blockID;
    /**
     * Zero unless the identifier is a single digit followed by ':'.
     */
    private int _blockNum;
    private boolean _systemBlock = false;

    private char[] _blockEnd;
    private SwiftFormat _format;

    public void validateConfiguration( ConfigObject owner, TBeanConfiguration configuration ) {
        Object o = configuration.getPropertyValue( "Tag" );
        // A missing Tag makes the whole reference unusable, while a non-string Tag marks only that
        // property unusable.
        if( o == null ) {
            configuration.setReferenceUnusable(
                "Block Parser requires a value for Block Identifier"
            );
        } else if( !( o instanceof String )) {
            configuration.setPropertyUnusable( "Tag", "must be a string" );
        }
    }

    public void setProperties( ConfigObject owner, Map properties, TBeanConfiguration configuration ) {
        _blockID = (String)properties.get( "Tag" );

        Boolean b = (Boolean)properties.get( SYSTEM_BLOCK );
        if( b != null ) {
            // Without the property the flag keeps its false default.
            _systemBlock = b;
        }

        // The block identifier always ends with ':'
        if( _blockID.indexOf( ':' ) == -1 ) {
            // "4" becomes "4:"; an identifier with ':' anywhere, such as "4:", is left as is.
            _blockID = _blockID + ':';
        }

        _blockNum = 0;
        // "4:" gives block number 4; "12:" gives 0 because its second character is not ':'.
        if( _blockID.length() > 1 && _blockID.charAt( 1 ) == ':' ) {
            char first = _blockID.charAt( 0 );
            if( Character.isDigit( first )) {
                _blockNum = Character.digit( first, 10 );
            }
        }

        // System blocks end with '}', as do the other non-system blocks,
        // except block 4, which ends with "\r\n-}".

        if( _systemBlock ) {
            // System blocks always end with '}', even when their identifier is numeric.
            _blockEnd = BLOCK_END;
        } else {
            if( _blockNum == 4 ) {
                _blockEnd = DATA_BLOCK_END;
            } else {
                _blockEnd = BLOCK_END;
            }
        }

        // Used only by format to write a simple node's value.
        _format = (SwiftFormat)properties.get( "Format" );
    }

    public short parse( DadNode owner, Map properties, MomNode newNode, ReadableMessageContent messageContent, boolean isOnlyValidPossibility )
        throws MomNodeException, CharacterCodingException {
        if( messageContent.readChar() != BLOCK_START ) {
            // TYPE_ABSENT means no block starts here at all, while a different identifier below
            // gives ABSENT.
            return TYPE_ABSENT;
        }

        // Reads as many characters as the identifier has, two for "4:".
        String tag = messageContent.readString( _blockID.length() );
        if( tag.compareTo( _blockID ) != 0 ) {
            return ABSENT;
        }

        if( _systemBlock || _blockNum == 3 || _blockNum == 5 ) {
            // Searching for '}' would find the first closing brace, which in blocks holding nested
            // {...} sub-blocks is not the block's own end, so no terminator offset is recorded
            // here.
            newNode.foundByParser( -1, messageContent.getPosition(), -1 );
        } else {
            int endPos = messageContent.indexOf( _blockEnd );
            if( endPos == -1 ) {
                // A block 4 without its terminator is a hard parse error; other blocks without one
                // are simply absent.
                if( _blockNum == 4 ) {
                    throw new ParseException( "Expected \"[CR][LF]-}\" to terminate block 4", null );
                }

                return ABSENT;
            }

            // For block 4 with the terminator found at offset 100, the first argument is 104, the
            // offset just past "\r\n-}".
            newNode.foundByParser( endPos + _blockEnd.length, messageContent.getPosition(), endPos );
        }

        return PRESENT;
    } // parse

    public void parseAfterChildren( DadNode owner, Map properties, MomNode newNode, ReadableMessageContent messageContent, boolean isOnlyValidPossibility )
        throws MomNodeException, CharacterCodingException {
        int startPos = messageContent.getPosition();
        char[] trailer = messageContent.readChars( _blockEnd.length );
        // On a mismatch the position is restored and the error is attached to the node instead of
        // thrown, so parsing goes on.
        if( !Arrays.equals( trailer, _blockEnd )) {
            messageContent.setPosition( startPos );
            newNode.addException( new ParseException( "Missing end of block", null, owner ));
        }
    }

    public void formatBeforeChildren( DadNode owner, Map properties, ComplexNode node, WritableMessageContent messageContent )
        throws WriteMessageContentException {
        // The char is concatenated with the String, producing text such as "{4:".
        messageContent.append( BLOCK_START + _blockID );
    }

    public void formatAfterChildren( DadNode owner, Map properties, ComplexNode node, WritableMessageContent messageContent )
        throws WriteMessageContentException {
        messageContent.append( _blockEnd );
    }

    public void format( DadNode owner, Map properties, SimpleNode node, WritableMessageContent messageContent )
        throws WriteMessageContentException {
        messageContent.append( BLOCK_START + _blockID );
        // The value is written between the same opening and terminator that parse and
        // parseAfterChildren expect.
        SwiftStatic.formatSimpleValue( messageContent, node, _format );
        messageContent.append( _blockEnd );
    }

    public String getTagForDisplay( FormatSpecifications fs ) {
        // A null fs is treated as having no properties, giving null.
        Map ph = ( fs == null ? Collections.EMPTY_MAP : fs.dgetPropertiesMap() );

        Object prop = ph.get( "Tag" );

        if( prop instanceof String ) {
            String s = (String)prop;

            // Reads the raw Tag property, not the stored identifier, so a tag of "4" or "4:"
            // yields null while "ABC" is returned as is; a missing or non-string tag also yields
            // null.
            if( s.length() == 1 || ( s.length() > 1 && s.charAt( 1 ) == ':' )) {
                char c = s.charAt( 0 );
                if( Character.isDigit( c )) {
                    return null;
                }
            }

            return s;
        } else {
            return null;
        }
    }

    public <T> T getFormatSpecificationTrait( FormatSpecificationTraitKey<T> key ) {
        // Keys are compared by identity; only TAG is answered, with the identifier including its
        // ':'.
        if( key==FormatSpecificationTraitKey.TAG ) {
            return (T)_blockID;
        }

        return null;
    }

    /**
     * Same type of behaviour intended as method above.
     */
    public Map<FormatSpecificationTraitKey, Object> getFormatSpecificationTraits() {
        // A new map is built on each call, so callers may change it.
        Map map = new HashMap();
        map.put( FormatSpecificationTraitKey.TAG, _blockID );
        return map;
    }
}
