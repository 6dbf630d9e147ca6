/*
 * Reads and writes a field or group marked by an optional start delimiter, an optional tag (with
 * optional prefix and suffix) and an end that is either consumed, only looked ahead for, or both.
 * validateConfiguration checks the properties against whether the node is simple or complex, and
 * setProperties turns them into the fields that the parsing and formatting methods share. parse
 * consumes the start and tag, then finds the payload by searching for the end sequence and reports
 * it through foundByParser. When the end is transparent, the end delimiter is instead checked
 * after a complex node's children, in getResultOfAttempt or parseAfterChildren. The formatting
 * methods write the same delimiters around the value or the children.
 */
package com.zenvavio.transformer.tbeans.parsers;

import com.zenvavio.transformer.configfiles.ConfigObject;
import com.zenvavio.transformer.dad.ComplexContentInterface;
import com.zenvavio.transformer.dad.ComponentDefinition;
import com.zenvavio.transformer.dad.DadNode;
import com.zenvavio.transformer.dad.DadNodeUtils;
import com.zenvavio.transformer.dad.FormatSpecificationTraitKey;
import com.zenvavio.transformer.dad.FormatSpecifications;
import com.zenvavio.transformer.dad.TBeanConfiguration;
import com.zenvavio.transformer.mom.ComplexNode;
import com.zenvavio.transformer.mom.EmulatesMomNode;
import com.zenvavio.transformer.mom.MomNode;
import com.zenvavio.transformer.mom.MomNodeException;
import com.zenvavio.transformer.mom.ParseException;
import com.zenvavio.transformer.mom.ReadableMessageContent;
import com.zenvavio.transformer.mom.SimpleNode;
import com.zenvavio.transformer.mom.WritableMessageContent;
import com.zenvavio.transformer.mom.WriteMessageContentException;
import com.zenvavio.transformer.tbeans.Parser;
import com.zenvavio.util.StringUtils;

import java.nio.charset.CharacterCodingException;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

/**
 * Parser that recognizes a specific delimiter sequence
 */
public class GenericDelimitedParser extends Parser {

	/**
	 * Start delimiter, matched and consumed before anything else; null when the property is
	 * missing or interprets to an empty string.
	 */
	private String _consumedStart;
	private String _tagPrefix;
	private String _tagSuffix;
	private String _tag;
	/**
	 * Only affects getTagForDisplay, never parsing or formatting.
	 */
	private boolean _displayTag = true;

	/**
	 * When true, the position returns to before the tag, so the tag stays inside the payload and
	 * prefixDelimiter does not write it.
	 */
	private boolean _tagIsPeeked;
	/**
	 * Characters skipped before the tag is matched; validation allows a value above zero only for
	 * a peeked tag, because for an unpeeked tag the payload starts after the tag and the skipped
	 * characters would be dropped.
	 */
	private int _tagOffset;
	/**
	 * End delimiter that becomes part of the parcel, so the position moves past it.
	 */
	private String _consumedEnd;
	/**
	 * End sequence that must follow the payload but is not consumed, leaving it for whatever
	 * parses next.
	 */
	private String _peekedEnd;
	private String _absentValue;
	private boolean _formatAbsent;
	private boolean _formatAbsentChildren;

	/**
	 * Zero when there is no consumed end, which makes isParseSuccessful succeed without reading
	 * anything.
	 */
	private int _consumedEndLength;
	/**
	 * Consumed end followed by peeked end, searched for as one sequence; null means the end is
	 * transparent and parse does not search.
	 */
	private char[] _seekableEnd;

	private static final String START_DELIMITER = "StartDelimiter";
	private static final String TAG_PREFIX = "TagPrefix";
	private static final String TAG = "Tag";
	private static final String TAG_SUFFIX = "TagSuffix";
	private static final String DISPLAY_TAG = "DisplayTag";

	private static final String TAG_IS_PEEKED = "TagIsPeeked";
	private static final String TAG_OFFSET = "TagOffset";
	private static final String END_DELIMITER = "EndDelimiter";
	private static final String END_TRANSPARENT = "EndTransparent";
	private static final String PEEKED_DELIMITER = "PeekedDelimiter";
	private static final String FORMAT_ABSENT = "FormatAbsent";
	private static final String FORMAT_ABSENT_CHILDREN = "FormatAbsentChildren";

	/**
	 *  Checks that the String value of a property, if specified,
	 *  is valid and returns the value.
	 */
	private String getStringConfigProperty(TBeanConfiguration config, String name) {
		// A value that is not a string marks the property unusable and is treated as unspecified.
		Object prop = config.getPropertyValue(name);
		if (prop != null) {
			if (prop instanceof String) {
				return StringUtils.interpEscapes((String) prop);
			}
			config.setPropertyUnusable(name, "must be a string");
		}
		return null;
	}

	/**
	 * Checks that the property is specified and is a boolean, and returns its value.
	 * @return Optional.empty if the property is not there, otherwise the value.
	 */
	private Optional<Boolean> getRequiredBoolean(TBeanConfiguration config, String name) {
		Object value = config.getPropertyValue(name);
		// A missing value and a value of the wrong type are both flagged, so these properties are
		// mandatory wherever this is called.
		if (!(value instanceof Boolean)) {
			config.setReferenceUnusable(name + " must be specified");
			return Optional.empty();
		}

		return Optional.of((Boolean) value);
	}

	@Override
	public void validateConfiguration(ConfigObject owner, TBeanConfiguration configuration) {
		boolean someDelimiterSpecified = false;

		DadNode dn = ComponentDefinition.getDadNode(owner);
		// A node counts as simple when it has no DadNode or its DadNode has no compositor.
		boolean isSimpleNode = ((dn == null) || (DadNodeUtils.dgetCompositor(dn) == null));

		String startDelimiter = getStringConfigProperty(configuration, START_DELIMITER);
		if (startDelimiter != null && startDelimiter.length() > 0) {
			someDelimiterSpecified = true;
		}

		String tag = getStringConfigProperty(configuration, TAG);
		if (tag != null && tag.length() > 0) {
			someDelimiterSpecified = true;
			// A Tag requires TagIsPeeked; TagOffset is checked only once that flag is usable.
			Optional<Boolean> isPeeked = getRequiredBoolean(configuration, TAG_IS_PEEKED);
			if (isPeeked.isPresent()) {
				Object offset = configuration.getPropertyValue(TAG_OFFSET);
				if (offset != null) {
					if (!(offset instanceof Integer)) {
						configuration.setPropertyUnusable(TAG_OFFSET, "Must be an integer");
					}
					else {
						int width = (Integer) offset;
						if (width < 0) {
							configuration.setPropertyUnusable(TAG_OFFSET, "Must be non-negative");
						}
						else if (width > 0 && Boolean.FALSE.equals(isPeeked.get())) {
							configuration.setPropertyUnusable(TAG_OFFSET, "Value can only be > 0 for peeked Tag");
						}
					}
				}
			}
		}

		// The end stays transparent unless an EndDelimiter has EndTransparent false or a
		// PeekedDelimiter is given.
		boolean endTransparent = true;
		String endDelimiter = getStringConfigProperty(configuration, END_DELIMITER);
		if (endDelimiter != null && endDelimiter.length() > 0) {
			someDelimiterSpecified = true;
			Optional<Boolean> transparent = getRequiredBoolean(configuration, END_TRANSPARENT);
			if (transparent.isPresent()) {
				endTransparent = transparent.get();
			}
		}

		String peekedEnd = getStringConfigProperty(configuration, PEEKED_DELIMITER);
		if (peekedEnd != null && peekedEnd.length() > 0) {
			someDelimiterSpecified = true;
			// A peeked delimiter must be searched for, so it always makes the end non-transparent.
			endTransparent = false;
		}

		if (isSimpleNode) {
			// parse returns ABSENT for a simple node whose end it cannot find, so a simple node
			// needs a seekable end.
			if (endTransparent) {
				configuration.setReferenceUnusable("Simple Node requires a non-transparent End Delimiter or Peeked Delimiter");
			}
		}
		else if (!someDelimiterSpecified) {
			String msg = "At least one of " + START_DELIMITER + ", " + TAG + ", " + END_DELIMITER +
					" or " + PEEKED_DELIMITER + " must be specified";
			configuration.setReferenceUnusable(msg);
		}

		String absentValue = getStringConfigProperty(configuration, "AbsentValue"); // Hard wired
		if (absentValue != null) {
			absentValue = StringUtils.interpEscapes(absentValue);
			// An AbsentValue that interprets to an empty string is allowed on complex nodes
			// because setProperties ignores it.
			if (absentValue.length() > 0 && !isSimpleNode) {
				configuration.setPropertyUnusable("AbsentValue", "Can only be specified if node is simple");
			}
		}

		boolean formatAbsent = false;
		// FormatAbsent and FormatAbsentChildren are both required properties.
		Optional<Boolean> tmp = getRequiredBoolean(configuration, FORMAT_ABSENT);
		if (tmp.isPresent()) {
			formatAbsent = tmp.get();
		}

		tmp = getRequiredBoolean(configuration, FORMAT_ABSENT_CHILDREN);
		// FormatAbsentChildren may be true only on a complex node that also has FormatAbsent true.
		if (tmp.isPresent() && Boolean.TRUE.equals(tmp.get())) {
			if (isSimpleNode) {
				configuration.setPropertyUnusable(FORMAT_ABSENT_CHILDREN, "Can only be true if node is complex");
			}
			else if (!formatAbsent) {
				configuration.setPropertyUnusable(FORMAT_ABSENT, "Illegal combination of properties");
				configuration.setPropertyUnusable(FORMAT_ABSENT_CHILDREN, "Illegal combination of properties");
			}
		}
	}

	private String getInterpretedString(Map properties, String name) {
		String tmp = (String) properties.get(name);
		tmp = StringUtils.interpEscapes(tmp);
		// An empty interpreted value counts as unspecified, while whitespace delimiters are kept.
		return (tmp != null && tmp.length() > 0) ? tmp : null;
	}

	@Override
	public void setProperties(ConfigObject owner, Map properties, TBeanConfiguration configuration) {
		// Relies on validateConfiguration having passed; the casts and unboxing below throw if a
		// required property is missing or of the wrong type.
		_consumedStart = getInterpretedString(properties, START_DELIMITER);

		_tag = getInterpretedString(properties, TAG);
		if (_tag != null) {
			_tagPrefix = StringUtils.interpEscapes((String) properties.get(TAG_PREFIX));
			_tagSuffix = StringUtils.interpEscapes((String) properties.get(TAG_SUFFIX));
			Boolean bool = (Boolean) properties.get(DISPLAY_TAG);
			_displayTag = (bool == null || bool);

			// Unboxing throws a NullPointerException if TagIsPeeked is absent, which validation
			// rules out whenever Tag is set.
			_tagIsPeeked = (Boolean) properties.get(TAG_IS_PEEKED);
			Integer offset = (Integer) properties.get(TAG_OFFSET);
			if (offset == null) {
				_tagOffset = 0;
			}
			else {
				_tagOffset = offset;
			}
		}

		boolean delimiterTransparent;
		_consumedEnd = getInterpretedString(properties, END_DELIMITER);
		if (_consumedEnd != null) {
			_consumedEndLength = _consumedEnd.length();
			// EndTransparent must be present whenever an EndDelimiter is.
			delimiterTransparent = (Boolean) properties.get(END_TRANSPARENT);
		}
		else {
			delimiterTransparent = true;
		}

		_peekedEnd = getInterpretedString(properties, PEEKED_DELIMITER);

		// For example, EndDelimiter ";" and PeekedDelimiter "\n" give the sequence ";\n"; a
		// transparent EndDelimiter alone leaves _seekableEnd null.
		if (_peekedEnd != null || !delimiterTransparent) {
			StringBuilder sb = new StringBuilder();
			if (_consumedEnd != null) {
				sb.append(_consumedEnd);
			}
			if (_peekedEnd != null) {
				sb.append(_peekedEnd);
			}
			_seekableEnd = sb.toString().toCharArray();
		}

		// Only a non-empty interpreted AbsentValue is kept.
		_absentValue = null;
		String absent = (String) properties.get("AbsentValue"); // Hard wired
		if (absent != null) {
			absent = StringUtils.interpEscapes(absent);
			if (absent.length() > 0) {
				_absentValue = absent;
			}
		}

		Boolean tmp = (Boolean) properties.get(FORMAT_ABSENT);
		_formatAbsent = (tmp != null && tmp);

		tmp = (Boolean) properties.get(FORMAT_ABSENT_CHILDREN);
		_formatAbsentChildren = (tmp != null && tmp);
	}

	@Override
	public short parse(DadNode owner, Map properties, MomNode newNode, ReadableMessageContent messageContent,
			boolean isOnlyValidPossibility)
			throws MomNodeException, CharacterCodingException {
		if (_consumedStart != null) {
			// The start delimiter is consumed by the read; a mismatch means this definition does
			// not apply here.
			String found = messageContent.readString(_consumedStart.length());
			if (!found.equals(_consumedStart)) {
				return ABSENT;
			}
		}

		// ATTEMPT means other alternatives remain possible; it becomes PRESENT once a tag matches,
		// or for simple nodes once an end is found.
		short parseResult = (isOnlyValidPossibility ? PRESENT : ATTEMPT);

		int payloadStart = messageContent.getPosition();

		if (_tag != null) {
			// For example, offset 2 and tag "AB" on "xxAB..." skip "xx" and then match "AB"; a
			// peeked tag then resets to payloadStart, so the payload begins at "xxAB".
			if (_tagOffset > 0) {
				messageContent.skipChars(_tagOffset);
			}

			if (_tagPrefix != null) {
				String found = messageContent.readString(_tagPrefix.length());
				if (!found.equals(_tagPrefix)) {
					return ABSENT;
				}
			}
			String found = messageContent.readString(_tag.length());
			if (!found.equals(_tag)) {
				return ABSENT;
			}

			if (_tagSuffix != null) {
				found = messageContent.readString(_tagSuffix.length());
				if (!found.equals(_tagSuffix)) {
					return ABSENT;
				}
			}

			// A matching tag alone is enough to make the node present.
			parseResult = PRESENT;

			if (_tagIsPeeked) {
				messageContent.setPosition(payloadStart);
			}
			else {
				payloadStart = messageContent.getPosition();
			}
		}

		int payloadEnd;
		int parcelEnd;

		if (_seekableEnd != null) { // This is the common case
			boolean foundEnd = false;
			int idx = messageContent.indexOf(_seekableEnd);
			if (idx != -1) {
				payloadEnd = idx;
				// Only the consumed part belongs to the parcel; with ";\n" found at 10, the
				// payload ends at 10 and the parcel at 11, leaving the newline unread.
				parcelEnd = idx + _consumedEndLength;
				foundEnd = true;
			}
			else { // End sequence not found or partially consumed
				// With no match, the payload provisionally runs to the limit.
				parcelEnd = messageContent.getLimit();
				payloadEnd = parcelEnd;
				if (_peekedEnd != null) {
					if (_consumedEnd != null) {
						// The peeked part may lie beyond the limit, so check whether the limit
						// ends with the consumed delimiter; with a limit of 20 and ";" at 19, the
						// payload ends at 19 and the parcel at 20.
						int peekStart = payloadEnd - _consumedEndLength;
						if (peekStart >= payloadStart) {
							String check = messageContent.peekString(peekStart, payloadEnd);
							if (check.equals(_consumedEnd)) {
								payloadEnd -= _consumedEndLength;
								foundEnd = true;
							}
						}
						// An attempt whose consumed end was not found at the limit is rejected
						// rather than taking the rest of the content.
						if (parseResult == ATTEMPT && payloadEnd == parcelEnd) {
							return ABSENT;
						}
					}
					else { // Only the peeked end is specified
						// With only a peeked end, the end counts as found when that delimiter lies
						// just past the limit and the content is large enough to hold it.
						int peekLimit = parcelEnd + _peekedEnd.length();
						if (messageContent.size() >= peekLimit) {
							String beyond = messageContent.peekString(parcelEnd, peekLimit);
							if (_peekedEnd.equals(beyond)) {
								foundEnd = true;
							}
						}
					}
				}
			}

			// For a simple node still under attempt, a found end settles the result: an empty
			// payload gives SKIP_EMPTY_PARCEL, any other payload PRESENT.
			if (foundEnd && parseResult == ATTEMPT && newNode instanceof SimpleNode) {
				parseResult = ((payloadEnd == payloadStart) ? SKIP_EMPTY_PARCEL : PRESENT);
			}
		}
		else { // End is transparent, so we can go on for ever
			// Minus one leaves the extent open; the children decide where it ends, and the end
			// delimiter is checked after them.
			parcelEnd = -1;
			payloadEnd = -1;
		}

		// AbsentValue is allowed only on simple nodes, which validation requires to have a
		// seekable end, so payloadEnd is a real position here.
		if (parseResult == PRESENT && _absentValue != null) {
			String value = messageContent.peekString(payloadStart, payloadEnd);
			if (_absentValue.equals(value)) {
				parseResult = SKIP_EMPTY_PARCEL;
			}
		}

		// Simple nodes whose end could not be found cannot be parsed,
		// whatever the other delimiters are
		if (parseResult == ATTEMPT && newNode instanceof SimpleNode) {
			return ABSENT;
		}

		newNode.foundByParser(parcelEnd, payloadStart, payloadEnd);
		return parseResult;
	}

	@Override
	public short getResultOfAttempt(DadNode owner, Map properties, ComplexNode newNode, ReadableMessageContent messageContent,
			boolean isOnlyValidPossibility) throws MomNodeException, CharacterCodingException {

		// Reading the end delimiter consumes it; a mismatch turns the attempt into ABSENT,
		// otherwise the node's own attempt result stands.
		if (!isParseSuccessful(messageContent)) {
			return ABSENT;
		}

		return newNode.parseAttemptResult(messageContent);
	}

	@Override
	public void parseAfterChildren(DadNode owner, Map properties, MomNode newNode, ReadableMessageContent messageContent,
			boolean isOnlyValidPossibility) throws MomNodeException, CharacterCodingException {
		// The position is saved before the end delimiter is read, so a mismatch does not consume
		// the characters it read.
		int payloadEnd = messageContent.getPosition();

		if (!isParseSuccessful(messageContent)) {
			messageContent.setPosition(payloadEnd);
			newNode.addException(new ParseException("Missing end delimiter", null));
		}
	}

	private boolean isParseSuccessful(ReadableMessageContent messageContent) throws CharacterCodingException {
		if (_consumedEndLength > 0) {
			String found = messageContent.readString(_consumedEndLength);
			return found.equals(_consumedEnd);
		}
		return true;
	}

	@Override
	public void formatAbsent(EmulatesMomNode absentee, int repetition, int maxRepeats, DadNode dadNode, Map properties, WritableMessageContent messageContent)
			throws WriteMessageContentException {
		// Nothing is written for an absent node unless FormatAbsent is true; otherwise the
		// delimiters surround the absent value, the children or nothing.
		if (!_formatAbsent) {
			return;
		}

		prefixDelimiter(messageContent);
		if (_absentValue != null) {
			messageContent.append(_absentValue);
		}
		else if (_formatAbsentChildren) {
			// Children are formatted only when the node has complex content in the runtime tree.
			ComplexContentInterface cci = dadNode.dgetComplexContent(DadNode.RUNTIME_TREE);
			if (cci != null) {
				ComplexNode.formatChildrenOfAbsentNode(absentee, dadNode, messageContent);
			}
		}
		if (_consumedEnd != null) {
			messageContent.append(_consumedEnd);
		}
	}

	@Override
	public void formatBeforeChildren(DadNode owner, Map properties, ComplexNode node, WritableMessageContent messageContent)
			throws WriteMessageContentException {
		// Paired with formatAfterChildren, so the start delimiter and tag come before the children
		// and the consumed end after them.
		prefixDelimiter(messageContent);
	}

	@Override
	public void formatAfterChildren(DadNode owner, Map properties, ComplexNode node, WritableMessageContent messageContent)
			throws WriteMessageContentException {
		if (_consumedEnd != null) {
			messageContent.append(_consumedEnd);
		}
	}

	@Override
	public void format(DadNode owner, Map properties, SimpleNode node, WritableMessageContent messageContent) throws WriteMessageContentException {
		prefixDelimiter(messageContent);
		// A null value still gets its delimiters, producing an empty field.
		String value = node.getStringValue();
		if (value != null) {
			messageContent.append(value);
		}
		if (_consumedEnd != null) {
			messageContent.append(_consumedEnd);
		}
	}

	private void prefixDelimiter(WritableMessageContent wmc) throws WriteMessageContentException {
		if (_consumedStart != null) {
			wmc.append(_consumedStart);
		}
		// A peeked tag is read back as part of the payload, so it is left to the value rather than
		// written here.
		if (_tag != null && !_tagIsPeeked) {
			if (_tagPrefix != null) {
				wmc.append(_tagPrefix);
			}
			wmc.append(_tag);
			if (_tagSuffix != null) {
				wmc.append(_tagSuffix);
			}
		}
	}

	@Override
	public String getTagForDisplay(FormatSpecifications fs) {
		// Prefix and suffix are included only when they were configured, and only a tag with
		// DisplayTag true or unset is shown.
		if (_tag != null && _displayTag) {
			StringBuilder sb = new StringBuilder();
			if (_tagPrefix != null) {
				sb.append(_tagPrefix);
			}
			sb.append(_tag);
			if (_tagSuffix != null) {
				sb.append(_tagSuffix);
			}
			return sb.toString();
		}
		return null;
	}

	@Override
	public Map<FormatSpecificationTraitKey, Object> getFormatSpecificationTraits() {
		Map<FormatSpecificationTraitKey, Object> map = new HashMap<>();
		// The TAG trait is null when no tag is configured.
		map.put(FormatSpecificationTraitKey.TAG, _tag);
		return map;
	}
}
