package com.zenvavio.transformer.tbeans.swift;

import com.zenvavio.transformer.dad.DadNode;
import com.zenvavio.transformer.dad.FormatSpecifications;
import com.zenvavio.transformer.mom.ComplexNode;
import com.zenvavio.transformer.mom.MomNode;
import com.zenvavio.transformer.mom.MomNodeException;
import com.zenvavio.transformer.mom.ReadableMessageContent;
import com.zenvavio.transformer.mom.WritableMessageContent;
import com.zenvavio.transformer.mom.WriteMessageContentException;

import java.nio.charset.CharacterCodingException;
import java.util.Collections;
import java.util.Map;

/**
* Parser for Swift sequences when the structure is well-defined to the level of tags.
*/
public class TaggedSequenceParser extends FieldParser
{
/**
* The point where the parser is asked if it can recognise the next piece of a message content is
* between the head tag and the first tag. Record the position in the new node.
*/
@Override
public short parse( DadNode owner, Map properties, MomNode newNode, ReadableMessageContent messageContent, boolean isOnlyValidPossibility )
		throws MomNodeException, CharacterCodingException
{
	// Return codes: 3 means no tag was found, 2 means a tag belonging to another sequence, and 0
	// means this sequence was found.
	String tag = findTag( messageContent );
	if ( tag == null )
		return TYPE_ABSENT;		// no tag found
	if ( !tag.equals( _seekTag ))
		return ABSENT;		// not this sequence
	// Records the position just after the head tag, which is where the children start; -1 marks
	// the values that are not known here.
	newNode.foundByParser( -1, messageContent.getPosition(), -1 );
	return PRESENT;		 // success
}
	
@Override
public void formatBeforeChildren( DadNode owner, Map properties, ComplexNode node, WritableMessageContent messageContent ) throws WriteMessageContentException
{	// Write the tag into the field being formatted.
	// Writes e.g. "\r\n:16R:" when _seekTag is "16R", before the children are formatted.
	messageContent.append( SwiftStatic.FIELD_START + _seekTag + SwiftStatic.TAG_SEPARATOR_CHAR );
}

/**
* Retrieve the tag from the format specification and wrap in colons, ready for use in a report.
*/
@Override
public String getTagForDisplay( FormatSpecifications fs )
{
	// A null specification is handled as if it had no properties, so the result is null.
	Map ph = fs == null ? Collections.EMPTY_MAP : fs.dgetPropertiesMap(); 
	Object prop = ph.get( SwiftStatic.NAME_TAG );
	if ( prop instanceof String )
	{
		StringBuilder sb = new StringBuilder();
		sb.append( SwiftStatic.TAG_SEPARATOR_CHAR );
		sb.append( prop );
		sb.append( SwiftStatic.TAG_SEPARATOR_CHAR );
		return sb.toString();
	}
	return null;
}

}
