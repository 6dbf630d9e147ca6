/*
 * Subfield pattern format for CTM, built on OGDFormat, with three changes. The 'p' pattern type is
 * refused, a CHARACTER_UNEXPECTED result from pattern matching counts as success, and there are
 * helpers for converters to validate node values and XML strings. Converters cast their format to
 * this class to call checkString before converting XML input.
 */
package com.zenvavio.transformer.tbeans.ctm;

import com.zenvavio.transformer.mom.BotConstructionException;
import com.zenvavio.transformer.mom.ConverterConstraintException;
import com.zenvavio.transformer.mom.ReadableMessageContent;
import com.zenvavio.transformer.mom.SimpleNode;
import com.zenvavio.transformer.mom.StringRMC;
import com.zenvavio.transformer.tbeans.FormatMatch;
import com.zenvavio.transformer.tbeans.ogd.OGDFormat;
import com.zenvavio.transformer.tbeans.swift.FormatMatchStatus;
import com.zenvavio.transformer.tbeans.swift.SwiftBotConstructionException;
import com.zenvavio.transformer.tbeans.swift.SwiftConverterException;
import com.zenvavio.util.StringUtils;

import java.nio.charset.CharacterCodingException;

public class CTMFormat extends OGDFormat {
	public CTMFormat(String format) {
		super(format);
	}

	protected int identifyType(char ch, StringRMC rmc) {
		// A 'p' in the pattern is reported as an unrecognized type.
		if (ch == 'p') {
			return UNRECOGNIZED_FORMAT_TYPE;
		}
		return super.identifyType(ch, rmc);
	}

	protected String getFormatsValidationError() {
		return "invalid CTM subfield pattern";
	}
	
	public FormatMatchStatus matchPatternPart(FormatMatch.Pattern p,
			ReadableMessageContent rmc, FormatMatch.SpecialDelimit delimit, String[] codes)
			throws CharacterCodingException {
		// for CTM, "CHARACTER_UNEXPECTED" is always treated as a match.
		
		FormatMatchStatus rtn = super.matchPatternPart(p, rmc, delimit, codes);
		// Every other status, success or failure, passes through unchanged.
		if (rtn == FormatMatchStatus.CHARACTER_UNEXPECTED) {
			rtn = FormatMatchStatus.OK;
		}
		return rtn;
	}

	public String getValidatedValue(SimpleNode node)
			throws ConverterConstraintException {
		String value = node.getStringValue();
		// Non-blank values are checked against the pattern. Blank values skip that check and fail
		// only when the pattern has a fixed-length block. The value is returned exactly as read
		// from the node.
		if (StringUtils.isNotBlank(value))
			validateAgainstFormat(value);
		else {
			if (hasFixedLengthBlock())
				throw new SwiftConverterException(
						FormatMatchStatus.SUBFIELD_TOO_SHORT);
		}
		return value;
	}

	public void checkString(String value) throws BotConstructionException {
		FormatMatchStatus status = payloadMatch(value);
		// The failing status is carried in the exception, so callers can tell which rule failed.
		if (status != FormatMatchStatus.OK)
			throw new SwiftBotConstructionException(status);
	}
}
