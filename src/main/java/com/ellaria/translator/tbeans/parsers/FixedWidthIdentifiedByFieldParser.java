/*
 * Parses a field whose content length comes from an earlier identifying field, reading exactly
 * that many characters. It also chooses the type of a complex node from that field's text.
 * setProperties builds a TargetNodeProvider from the IdentifyingFieldPath property, and parse and
 * getResultOfAttempt use it to find the identifying SimpleNode relative to the node being parsed.
 * validateConfiguration requires a BOT owner and an explicit identifying field earlier in the
 * message; when the owner is mandatory, the identifying field must also be single and mandatory.
 * Formatting writes the stored string value back unchanged.
 */
package com.ellaria.translator.tbeans.parsers;

import com.zenvavio.transformer.configfiles.ConfigObject;
import com.zenvavio.transformer.dad.ComplexContentInterface;
import com.zenvavio.transformer.dad.DadNode;
import com.zenvavio.transformer.dad.TBeanConfiguration;
import com.zenvavio.transformer.dad.simpletypes.Path;
import com.zenvavio.transformer.mom.ComplexNode;
import com.zenvavio.transformer.mom.EmulatesMomNode;
import com.zenvavio.transformer.mom.MomNode;
import com.zenvavio.transformer.mom.MomNodeException;
import com.zenvavio.transformer.mom.ParseException;
import com.zenvavio.transformer.mom.ReadableMessageContent;
import com.zenvavio.transformer.mom.SimpleNode;
import com.zenvavio.transformer.mom.WritableMessageContent;
import com.zenvavio.transformer.mom.WriteMessageContentException;
import com.zenvavio.transformer.tbeans.parsers.TargetNodeProvider;

import java.math.BigInteger;
import java.nio.charset.CharacterCodingException;
import java.util.Map;

public class FixedWidthIdentifiedByFieldParser extends AbstractIdentifiedByField
{

	private static final String NAME_FIELD_NAME = "IdentifyingFieldPath";

	/**
	 * Must run before parse or getResultOfAttempt, since both read _identifyingValueProvider.
	 */
	public void setProperties(ConfigObject owner, Map properties, TBeanConfiguration configuration)
	{
		_identifyingValueProvider = new TargetNodeProvider(configuration.getPropertyDefinition(NAME_FIELD_NAME), (Path) properties.get(NAME_FIELD_NAME), owner);
	}

	public short parse(DadNode owner, Map properties, MomNode newNode, ReadableMessageContent messageContent, boolean isOnlyValidPossibility) throws MomNodeException,
			CharacterCodingException
	{
		// A missing identifying node, or one without a value, gives ABSENT and consumes nothing.
		SimpleNode identifiedNode = (SimpleNode) _identifyingValueProvider.getTargetNode(newNode);
		if (identifiedNode == null || identifiedNode.getObjectValue() == null)
		{
			return ABSENT;
		}
		// The identifying value must be a BigInteger. For example, a value of 5 at position 0 over
		// "ABCDEFG" consumes "ABCDE" and leaves the position at 5.
		int width = ((BigInteger) identifiedNode.getObjectValue()).intValue();
		int startPos = messageContent.getPosition();
		parseFixedLengthData(owner, newNode, messageContent, width);
		// Spans run from the position before skipping, so a short read gives a span shorter
		// than width; the node is marked again here over parseFixedLengthData's marking.
		int endPos = messageContent.getPosition();
		newNode.foundByParser(endPos, startPos, endPos);
		// When no characters were consumed the result is SKIP_EMPTY_PARCEL, for example with width
		// 0 or with the content already at its end.
		return (startPos == endPos ? SKIP_EMPTY_PARCEL : PRESENT);
	}

	/**
	 * Without an identifier, the result is SKIP_EMPTY_PARCEL only if the node has no content yet
	 * still spans payload. For example, payloadStart 10 and payloadEnd 14 give SKIP_EMPTY_PARCEL,
	 * while 10 and 10 give ABSENT. With an identifier, its text is passed to setGlassSlipper and
	 * TYPE_PRESENT is returned.
	 */
	public short getResultOfAttempt(DadNode owner, Map properties, ComplexNode newNode, ReadableMessageContent messageContent, boolean isOnlyValidPossibility)
			throws MomNodeException, CharacterCodingException
	{
		SimpleNode sn = ((SimpleNode) _identifyingValueProvider.getTargetNode(newNode));
		boolean identifierAbsent;
		String identifierValue;
		if (sn == null)
		{
			identifierValue = "";
			identifierAbsent = true;
		}
		else
		{
			identifierValue = sn.getStringValue();
			identifierAbsent = identifierValue == null;
		}
		if (identifierAbsent)
		{
			if (newNode.nodeIsEmpty() && newNode.getPayloadStart() < newNode.getPayloadEnd())
			{
				return SKIP_EMPTY_PARCEL;
			}
			return ABSENT;
		}
		else
		{
			newNode.setGlassSlipper(identifierValue);
			return TYPE_PRESENT;
		}
	}

	/**
	 * The && chain runs each check only if the earlier ones pass. The occurrence rule for the
	 * identifying field is applied only when the owner itself is mandatory.
	 */
	public void validateConfiguration(ConfigObject owner, TBeanConfiguration configuration)
	{
		DadNode ownerNode = validateOwnerNode(owner, configuration);
		if (ownerNode == null)
		{
			return;
		}
		if (assertBOTNode(ownerNode, configuration) && assertIdentifiedFieldIsPrior(ownerNode, configuration, NAME_FIELD_NAME) && isMandatory(ownerNode))
		{
			assertIdentifiedFieldMandAndSingle(ownerNode, configuration, NAME_FIELD_NAME);
		}
	}

	/**
	 * Writes the children of the absent node only when the node has runtime complex content;
	 * otherwise nothing is written.
	 */
	public void formatAbsent(EmulatesMomNode absentee, int repetition, int maxRepeats, DadNode dadNode, Map properties, WritableMessageContent messageContent)
			throws WriteMessageContentException
	{
		ComplexContentInterface cci = dadNode.dgetComplexContent(DadNode.RUNTIME_TREE);
		if (cci != null)
		{
			ComplexNode.formatChildrenOfAbsentNode(absentee, dadNode, messageContent);
		}
	}

	/**
	 * A null value writes nothing. The value is appended as it is, with no padding or trimming to
	 * any width.
	 */
	public void format(DadNode owner, Map properties, SimpleNode node, WritableMessageContent messageContent) throws WriteMessageContentException
	{
		String value = node.getStringValue();
		if (value != null)
			messageContent.append(value);
		return;
	}

	/**
	 * skipChars may skip fewer characters than requested near the end of the content. For example,
	 * length 5 with 3 characters left skips 3 and adds "required 5 found 3", yet the node is still
	 * marked over the 3 characters read.
	 */
	private void parseFixedLengthData(DadNode owner, MomNode newNode, ReadableMessageContent rmc, int length) throws CharacterCodingException
	{
		int startPos = rmc.getPosition();
		int skipped = rmc.skipChars(length);
		int endPos = rmc.getPosition();
		if (skipped != length)
		{
			newNode.addException(insufficientData(owner, length, skipped, startPos, endPos));
		}
		newNode.foundByParser(endPos, startPos, endPos);
	}

	/**
	 * The exception's offset and limit cover the characters actually read, so the error points at
	 * the short span.
	 */
	private ParseException insufficientData(DadNode owner, int width, int found, int startPos, int endPos)
	{
		ParseException pe = new ParseException("Insufficient characters for field " + owner.getName().toString() + ": required " + width + " found " + found, null);
		pe.setRmcOffset(startPos);
		pe.setRmcLimit(endPos);
		return pe;
	}

	private TargetNodeProvider _identifyingValueProvider;

}
