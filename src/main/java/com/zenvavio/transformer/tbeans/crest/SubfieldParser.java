/*
 * Parses one subfield by running the configured CrestFormat against the readable content at its
 * current position, then records the matched span on the new node. setProperties must run first,
 * because parse and format both use the format object it stores. parse returns PRESENT or ABSENT.
 * format writes a simple node's value back out through the same format object. That object is
 * shared by every call on this parser and is locked while matching.
 */
package com.zenvavio.transformer.tbeans.crest;

import com.zenvavio.transformer.configfiles.ConfigObject;
import com.zenvavio.transformer.dad.DadNode;
import com.zenvavio.transformer.dad.TBeanConfiguration;
import com.zenvavio.transformer.mom.ComplexNode;
import com.zenvavio.transformer.mom.MomNode;
import com.zenvavio.transformer.mom.MomNodeException;
import com.zenvavio.transformer.mom.ReadableMessageContent;
import com.zenvavio.transformer.mom.SimpleNode;
import com.zenvavio.transformer.mom.WritableMessageContent;
import com.zenvavio.transformer.mom.WriteMessageContentException;
import com.zenvavio.transformer.tbeans.DefinedPosition;
import com.zenvavio.transformer.tbeans.FormatMatch;
import com.zenvavio.transformer.tbeans.Parser;
import com.zenvavio.transformer.tbeans.swift.FormatMatchStatus;

import java.nio.charset.CharacterCodingException;
import java.util.Map;

public class SubfieldParser extends Parser {
	private static final String NAME_FORMAT = "Format";

	/**
	 * Set by setProperties and null until then; with a null value, the synchronized block in parse
	 * throws NullPointerException.
	 */
	private CrestFormat _format;

	public void setProperties(ConfigObject owner, Map properties,
			TBeanConfiguration configuration) {
		_format = (CrestFormat) properties.get(NAME_FORMAT);
	}

	public short parse(DadNode owner, Map properties, MomNode newNode,
			ReadableMessageContent messageContent,
			boolean isOnlyValidPossibility) throws MomNodeException,
			CharacterCodingException {
		int startPos = messageContent.getPosition();
		ComplexNode parentNode = newNode.getParent();
		// When the node has no parent, -1 is passed as the end bound instead of a parent payload
		// end.
		int parentPayloadEnd = (parentNode == null) ? -1 : parentNode
				.getPayloadEnd();
		
		// Matching is serialized on the shared format instance, so concurrent parses through this
		// parser never run parseMatch on it at the same time.
		synchronized (_format) {
			FormatMatchStatus status = _format.parseMatch(messageContent, false,
					DefinedPosition.effectiveDefinitionPosition(newNode),
					parentPayloadEnd, isOnlyValidPossibility,
					FormatMatch.SpecialDelimit.NONE, null, false);
			int endPos = messageContent.getPosition();
			// A failed match still counts as present if it consumed characters. The payload then
			// starts after the head skip but, unlike the OK case, keeps its tail. For example,
			// start 10, consumed to 15, head skip 1 gives payload 11..15.
			if (status != FormatMatchStatus.OK) {
				if (endPos > startPos) {
					int startPayload = startPos
							+ _format.headSkipToPayload();
					newNode.foundByParser(endPos, startPayload, endPos);
					return PRESENT;
				}
				return ABSENT;
			}
			if (endPos == startPos)
				return ABSENT; // a zero-length match is not a match
			int startPayload = startPos + _format.headSkipToPayload();
			// For example, start 10, end 20, head skip 2 and tail skip 1 give node end 20 and
			// payload 12..19.
			int endPayload = endPos - _format.tailSkipToPayload();
			newNode.foundByParser(endPos, startPayload, endPayload);
			return PRESENT;
		}
	}

	public void format(DadNode owner, Map properties, SimpleNode node,
			WritableMessageContent messageContent)
			throws WriteMessageContentException {
		// Writing delegates wholly to the format and, unlike parse, takes no lock on it.
		_format.formatSimpleValue(messageContent, node);
	}
}
