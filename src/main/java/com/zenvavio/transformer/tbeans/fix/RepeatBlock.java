package com.zenvavio.transformer.tbeans.fix;

import com.zenvavio.transformer.configfiles.ConfigObject;
import com.zenvavio.transformer.dad.BusinessObjectType;
import com.zenvavio.transformer.dad.ComplexContentInterface;
import com.zenvavio.transformer.dad.ComponentDefinition;
import com.zenvavio.transformer.dad.DadNode;
import com.zenvavio.transformer.dad.FormatSpecifications;
import com.zenvavio.transformer.dad.TBeanConfiguration;
import com.zenvavio.transformer.mom.MomNode;
import com.zenvavio.transformer.mom.MomNodeException;
import com.zenvavio.transformer.mom.ReadableMessageContent;
import com.zenvavio.transformer.tbeans.Parser;

import java.math.BigInteger;
import java.nio.charset.CharacterCodingException;
import java.util.Map;

/**
 * Peeking parser for a repeat block. It matches when the next tag equals the tag of the block's
 * first child, and consumes nothing.
 */
public class RepeatBlock extends Parser {
	
	// This class is used as a default parser for an element when all of the following are true:
	//		1)	It has two children
	//		2)	It's first child defines a repeat count with an integer value and an associated tag
	// It only peeks for the repeat count tag without consuming any content.

	private String _peekString;

	@Override
	public int instancePattern() {
		// Reports instance pattern 2 to the parser framework.
		return CONTEXT_SPECIFIC;
	}

	@Override
	public void validateConfiguration(ConfigObject owner, TBeanConfiguration configuration) {
		DadNode ownerNode = ComponentDefinition.getDadNode(owner);
		if (ownerNode == null) {
			configuration.setReferenceUnusable("Cannot be selected as a Default Parser");
			return;
		}
		ComplexContentInterface cci = ownerNode.dgetComplexContent(DadNode.RUNTIME_TREE);
		if (cci.dgetChildCount() == 2) {
			DadNode repeatCountNode = cci.dgetChild(0);
			BusinessObjectType rptBOT = repeatCountNode.dgetBOT();
			String rptTag = getRepeatCountTag(repeatCountNode);
			if ((rptBOT != null) && (rptBOT.getValueClass() == BigInteger.class) && (rptTag != null))
				return;
		}
		configuration.setReferenceUnusable("Must have 2 children where first child  is an integer and has a tag");
	}

	@Override
	public void setProperties(ConfigObject owner, Map properties, TBeanConfiguration configuration) {
		DadNode ownerNode = ComponentDefinition.getDadNode(owner);
		// Assumes validateConfiguration has passed, so the owner node and its first child exist.
		ComplexContentInterface cci = ownerNode.dgetComplexContent(DadNode.RUNTIME_TREE);
		DadNode repeatCount = cci.dgetChild(0);
		_peekString = getRepeatCountTag(repeatCount);
	}
	
	@Override
	public short parse(DadNode owner, Map properties, MomNode newNode, ReadableMessageContent messageContent, boolean isOnlyValidPossibility) throws MomNodeException, CharacterCodingException {
		// This is a peeker - make sure it has the correct tag.
		int startPos = messageContent.getPosition();
		int endPos = messageContent.indexOf(FieldParser.TAG_DELIMITER);
		if (endPos == -1) {
			return TYPE_ABSENT;
		}
		// Compares only the tag ahead of '='; the position is left unchanged so the child parsers
		// read the field themselves.
		String foundTag = messageContent.peekString(startPos,endPos);
		if (foundTag.equals(_peekString)) {
			// this is it, let's get out of here without changing the position.
			newNode.foundByParser(-1, messageContent.getPosition(),-1);
			return PRESENT;
		} else {
			return ABSENT;
		}
	}
	private String getRepeatCountTag(DadNode repeatCountNode) {
		FormatSpecifications fs = repeatCountNode.dgetFormatSpecifications();
		if (fs != null) {
			Map repeatCountProps = fs.dgetPropertiesMap();
			return (String)repeatCountProps.get(FieldParser.TAG_NAME);
		} 
		return null;
	}
}
