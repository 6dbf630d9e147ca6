package com.zenvavio.transformer.tbeans.swift;

import com.zenvavio.transformer.configfiles.ConfigObject;
import com.zenvavio.transformer.dad.DadNode;
import com.zenvavio.transformer.dad.TBeanConfiguration;
import com.zenvavio.transformer.mom.EmulatesMomNode;
import com.zenvavio.transformer.mom.MomNode;
import com.zenvavio.transformer.mom.MomNodeException;
import com.zenvavio.transformer.mom.ParseException;
import com.zenvavio.transformer.mom.ReadableMessageContent;
import com.zenvavio.transformer.mom.SimpleNode;
import com.zenvavio.transformer.mom.WritableMessageContent;
import com.zenvavio.transformer.mom.WriteMessageContentException;
import com.zenvavio.transformer.tbeans.Parser;

import java.nio.charset.CharacterCodingException;
import java.util.Map;

public class DataSourceSchemeParser extends Parser {


	@Override
	public void setProperties(ConfigObject owner, Map properties, TBeanConfiguration configuration) {
		super.setProperties(owner, properties, configuration);
	}

	
	/**
	 * This parser retrieves everything up to the next '/'. If the content is
	 * directly preceded by '//', an empty node is found and 5 is returned;
	 * otherwise 0 is returned. A missing trailing '/' is recorded as a parse exception.
	 */
	@Override
	public short parse(DadNode owner, Map properties, MomNode newNode,
			ReadableMessageContent messageContent, boolean isOnlyValidPossibility)
					throws MomNodeException, CharacterCodingException {

		int pos = messageContent.getPosition();
		// pos - 2 is only valid when at least two characters precede the current position.
		String previous = pos > 1 ? messageContent.peekString(pos - 2, pos) : "";
		
		// preceded by '//': the field is empty
		if ("//".equals(previous)) {
			// Empty node at pos with no characters consumed; the preceding '/' already ended the
			// field.
			newNode.foundByParser(pos, pos, pos);
			return SKIP_EMPTY_PARCEL;
		}

		else {
			// The first '/' from the current position ends the value; the slash itself is
			// consumed.
			int slash = messageContent.indexOf('/');
			int endPayload, endPos;
			if (slash == -1) {
				endPayload = messageContent.getLimit();
				endPos = endPayload;
				// Without a slash the rest of the content is taken and the error is recorded, not
				// thrown.
				newNode.addException(new ParseException("DSS missing trailing '/'", null));
			}
			else {
				endPayload = slash;
				endPos = endPayload + 1; //include trailing '/'
			}

			newNode.foundByParser(endPos, pos, endPayload);
			return PRESENT;
		}


	}

	/**
	 * An absent value is emitted as its trailing '/' only.
	 */
	@Override
	public void formatAbsent(EmulatesMomNode absentee, int repetition, int maxRepeats,
			DadNode dadNode, Map properties, WritableMessageContent wmc) throws WriteMessageContentException {
		wmc.append("/");
	}

	@Override
	public void format(DadNode owner, Map properties, SimpleNode node, WritableMessageContent wmc)
			throws WriteMessageContentException {
		String value = node.getStringValue();
		if (value != null)
			wmc.append(value);
		// A value parsed without a trailing '/' is written back without one, matching its input.
		if (node.getExceptions(ParseException.RevealParseExceptions, false) == null)
			wmc.append("/");

	}

}
