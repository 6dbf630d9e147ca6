package com.zenvavio.transformer.tbeans.swift;

import com.zenvavio.transformer.dad.DadNode;
import com.zenvavio.transformer.mom.MomNode;
import com.zenvavio.transformer.mom.MomNodeException;
import com.zenvavio.transformer.mom.ReadableMessageContent;
import com.zenvavio.transformer.mom.SimpleNode;
import com.zenvavio.transformer.mom.WritableMessageContent;
import com.zenvavio.transformer.mom.WriteMessageContentException;
import com.zenvavio.transformer.tbeans.Parser;

import java.nio.charset.CharacterCodingException;
import java.util.Map;

/*****************************************************************
 * FreeFormTagParser parses SWIFT message fields delimited by "\r\n:tag:".
 *****************************************************************/
public class FreeFormTagParser extends Parser {

	/**
	 * This duplicates FieldParser.findTag. It consumes three characters even when it returns null.
	 */
	protected String findTag(ReadableMessageContent rmc) throws CharacterCodingException {

		String lookahead = rmc.readString(3);
		if (!lookahead.equals("\r\n:"))
      return null;

		int startPos = rmc.getPosition();

		int endPos = rmc.indexOf(':');
		if (endPos == -1)
			return null;

		String foundTag = rmc.readString(endPos-startPos);
		rmc.skipChars(1); // skip the colon after the tag
		return foundTag;
	}

	/*** Attempt to parse ***/

    /**
	 * Parse tag, ignore contents
     * @param properties : configuration Property Map<code>
	 *
     * @return <code>0 = Parse Complete</code>; <code>3 = Field entirely unmatched (no error)</code>
	 *
	 * @link dependency
	 * @clientArgument <code>Map</code>
	 * @clientRequire <code>foundByParser</code>
	 */
	@Override
	public short parse(DadNode owner, Map properties,
											MomNode newNode,
											ReadableMessageContent messageContent,
											boolean isOnlyValidPossibility) throws MomNodeException, CharacterCodingException {
											
		int startPos = messageContent.getPosition();

		// Look for tag
		String tag = findTag(messageContent);
		if (tag == null)
			return TYPE_ABSENT;	// No match

		// Value is the tag between the colons
		int endPos = messageContent.getPosition();
		// The value bounds skip the leading "\r\n:" and the trailing colon, so for "\r\n:20:" the
		// value is "20".
		newNode.foundByParser(endPos, startPos + 3, endPos - 1);
		return PRESENT;

	}

	/*** Format ***/

	/**
	 * Format <code>:Tag:</code>
	 */
	@Override
	public void format(DadNode owner, Map properties, SimpleNode node,
										WritableMessageContent wmc) throws WriteMessageContentException {

		String value = node.getStringValue();
		// The node value is written as the tag itself, and no field content follows it.
		wmc.append("\r\n:" + value + ':');
	}

}
