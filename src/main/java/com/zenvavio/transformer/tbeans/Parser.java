package com.zenvavio.transformer.tbeans;

import com.zenvavio.transformer.dad.DadNode;
import com.zenvavio.transformer.dad.FormatSpecificationTraitKey;
import com.zenvavio.transformer.dad.FormatSpecifications;
import com.zenvavio.transformer.mom.ComplexNode;
import com.zenvavio.transformer.mom.EmulatesMomNode;
import com.zenvavio.transformer.mom.MomNode;
import com.zenvavio.transformer.mom.MomNodeException;
import com.zenvavio.transformer.mom.ReadableMessageContent;
import com.zenvavio.transformer.mom.SimpleNode;
import com.zenvavio.transformer.mom.WritableMessageContent;
import com.zenvavio.transformer.mom.WriteMessageContentException;

import java.nio.charset.CharacterCodingException;
import java.util.Collections;
import java.util.Map;

/**
 * Base for parsers: parse reads content into nodes, and the format hooks write it back. Every hook
 * does nothing by default.
 */
public abstract class Parser extends TBean {
	
	/**
	 * Each result code is also the index of its name in RESULT_STRINGS, so new codes must be added
	 * there in the same order.
	 */
	public static final short 	PRESENT = 0,					// Node is present.
			TYPE_PRESENT = 1,					// Node, complex, is "present typed".
			ABSENT = 2,							// Node is absent.
			TYPE_ABSENT = 3,					// Node is not present, and not of the same "type" as this node
			ATTEMPT = 4,						// The result is determined afterwards through getResultOfAttempt.
			SKIP_EMPTY_PARCEL = 5,				// An empty parcel is skipped.
			PRESENT_NOT_LAZY = 6;				// Node is present, not lazily.

	/**
	 * A code outside 0 to 6 throws ArrayIndexOutOfBoundsException.
	 */
	public static String getDescriptionOfResult(short result) {
		return RESULT_STRINGS[result];
	}

	private static final String[] RESULT_STRINGS = { "PRESENT", "TYPE_PRESENT", "ABSENT", "TYPE_ABSENT", "ATTEMPT", "SKIP_EMPTY_PARCEL","PRESENT_NOT_LAZY" };

	public abstract short parse(DadNode dadNode, Map varMap, MomNode destinationNode, ReadableMessageContent in, boolean stillLooking) throws ReadableMessageContent.UnderflowException, CharacterCodingException, MomNodeException;

	public void finalizeComplexParse(MomNode results) {
	}

	/**
	 * Must be overridden by any parser whose parse returns ATTEMPT.
	 */
	public short getResultOfAttempt(DadNode rootDn, Map varMap, ComplexNode pn, ReadableMessageContent rmc, boolean stillLooking) throws MomNodeException, CharacterCodingException {
		throw new UnsupportedOperationException("getResultOfAttempt called on non-attempting parser");
	}

	// ================= USER EVENTS ==================

	public void parseAfterChildren(DadNode dadNode, Map varMap, MomNode destinationNode, ReadableMessageContent in, boolean stillLooking) throws MomNodeException, CharacterCodingException {
		// do nothing
	}

	/**
	 * Content counts as delimited unless a parser says otherwise.
	 */
	public boolean isContentDelimited(DadNode dadNode) {
		return true;
	}

	/**
	 * Decides whether a node with no content may still be parsed successfully.
	 */
	public boolean cinderella(DadNode dadNode, Map varMap, Object glassSlipper) {
		// By default a node with no content never parses successfully.
		return false;
	}

	public void format(DadNode dadNode, Map varMap, SimpleNode mn, WritableMessageContent out) throws WriteMessageContentException {
		// do nothing
	}

	public void formatBeforeChildren(DadNode dadNode, Map varMap, ComplexNode mn, WritableMessageContent out) throws WriteMessageContentException {
		// do nothing
	}

	public void formatAfterChildren(DadNode dadNode, Map varMap, ComplexNode mn, WritableMessageContent out) throws WriteMessageContentException {
		// do nothing
	}

	public void formatAbsent(EmulatesMomNode absentee, int repetition, int maxRepeats, DadNode dotNode, Map varMap, WritableMessageContent out) throws WriteMessageContentException {
		// do nothing
	}

	// ================= UTILITY ==================

	public static final String DISPLAYED_TAG_PROPERTY_NAME = "DisplayedTag";

	// Returns the tag for use when displaying messages when
	// different from the normal tag value.
	public String getTagForDisplay(FormatSpecifications fsDat) {
		// Null when there are no format specifications or no DisplayedTag is set.
		return getFsStringProperty(fsDat, DISPLAYED_TAG_PROPERTY_NAME);
	}

	public <T> T getFormatSpecificationTrait(FormatSpecificationTraitKey<T> key) {
		return null;
	}

	public Map<FormatSpecificationTraitKey, Object> getFormatSpecificationTraits() {
		return Collections.emptyMap();
	}

	protected String getFsStringProperty(FormatSpecifications fsDat, String prop) {
		// Null at each step gives null, not an exception; a value that is not a String fails on
		// the cast.
		Map ph = (fsDat == null ? null : fsDat.dgetPropertiesMap());
		return (ph == null ? null : (String) ph.get(prop));
	}
}
