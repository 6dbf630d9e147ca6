package com.zenvavio.transformer.tbeans.parsers;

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
import com.zenvavio.transformer.tbeans.converters.FixedWidthAssistant;
import com.zenvavio.util.StringUtils;

import java.nio.charset.CharacterCodingException;
import java.util.Arrays;
import java.util.Map;

/**
 * Parses input which consists of single fields contained within a specified
 * number of characters. The filling character is a blank space unless one of
 * the following conditions is true, in which case it is a specified
 * <code>FillChar</code>:
 * <ol>
 * <li><code>FillChar</code> is specified
 * <li><code>AbsentValue</code> is specified, and evaluates to a single character
 * </ol>
 * <code>FillChar</code> has priority over <code>AbsentValue</code> in
 * determining the filling character.
 */
public class FrlParser extends Parser {
	public static final String FILLCHAR_NAME = "FillChar";

	// Name of property that controls acceptance of truncated data
	private static final String ACCEPT_TRUNCATED_DATA = "AcceptTruncatedData";

	private static final byte PAD_BYTE = 0;

	protected int _width;

	// Filling character specified with the FillChar property, if any
	protected char _fillChar;

	protected boolean _hasFillChar;

	// If true, fill characters are on the right of the value, otherwise on the left
	protected boolean _leftJustify = true;

	protected String _absentValue;

	// Resolved filling character used when formatting: the FillChar if specified,
	// otherwise a single-character AbsentValue, otherwise a blank space
	private char _outputFillChar;

	// The output filling character repeated to the field width.
	// It is not used if an absent value is specified
	private char[] _filling;

	// If true, data that is too short is accepted when the field is left
	// justified or nothing was found
	private boolean _acceptTruncatedData = false; // default

	@Override
	public void validateConfiguration(ConfigObject owner, TBeanConfiguration configuration) {
		super.validateConfiguration(owner, configuration);
		int width = FixedWidthAssistant.validateMandatoryLength(configuration);

		if (width > 0) {
			Object o = configuration.getPropertyValue(FILLCHAR_NAME);
			if (o != null) {
				if (!(o instanceof String)) {
					configuration.setPropertyUnusable(FILLCHAR_NAME, "Must be a string");
				}
				else {
					String es = StringUtils.interpEscapes((String) o);
					if (es.length() != 1) {
						configuration.setPropertyUnusable(FILLCHAR_NAME, "Must evaluate to a single character");
					}
				}
			}
			FixedWidthAssistant.validateAbsentValue(configuration, width);

			o = configuration.getPropertyValue(ACCEPT_TRUNCATED_DATA);
			if (o != null && !(o instanceof Boolean)) {
				configuration.setPropertyUnusable(ACCEPT_TRUNCATED_DATA, "Must be boolean");
			}
		}
	}

	@Override
	public void setProperties(ConfigObject owner, Map properties, TBeanConfiguration configuration) {
		super.setProperties(owner, properties, configuration);

		_width = FixedWidthAssistant.getLengthProperty(properties);

		_leftJustify = FixedWidthAssistant.isLeftJustified(properties);

		String prop = (String) (properties.get(FILLCHAR_NAME));
		if (prop != null) {
			String pad = StringUtils.interpEscapes(prop);
			_fillChar = pad.charAt(0);
			_hasFillChar = true;
		}

		_absentValue = FixedWidthAssistant.getAbsentValue(properties, _width);

		Boolean accept = (Boolean) properties.get(ACCEPT_TRUNCATED_DATA);
		_acceptTruncatedData = accept != null && accept;

		if (_hasFillChar) {
			_outputFillChar = _fillChar;
		}
		else if (FixedWidthAssistant.isEffectiveSingleChar(_absentValue)) {
			_outputFillChar = _absentValue.charAt(0);
		}
		else {
			_outputFillChar = ' ';
		}

		if (_width > 0) {
			_filling = new char[_width];
			Arrays.fill(_filling, _outputFillChar);
		}
	}

	@Override
	public short parse(DadNode owner, Map properties, MomNode newNode, ReadableMessageContent messageContent, boolean isOnlyValidPossibility)
			throws MomNodeException, CharacterCodingException {
		// Parsing always consumes up to the field width, even when fewer characters remain in the
		// content.
		final int startPos = messageContent.getPosition();
		int skipped = messageContent.skipChars(_width);
		int endPos = messageContent.getPosition();

		// A short field is treated as full when every remaining character up to the end of the
		// content is the fill character. For example, width 10 with 6 characters before the limit
		// and only fill characters after it counts as 10 characters.
		if (skipped < _width && endPos < messageContent.size()) {
			String peekString = messageContent.peekString(endPos, messageContent.size());
			if (peekString.replace(String.valueOf(_fillChar), "").isEmpty()) {
				// So that the rest of the target string contains the fill character only
				skipped = _width;
				endPos = startPos + skipped;
			}
		}

		int dataStart = startPos;
		int dataEnd = endPos;

		// A short field is an error unless truncated data is accepted. Even then, a right
		// justified field that found some characters is rejected, because its value would lie
		// against the wrong edge. Finding nothing at all is always accepted under that setting.
		if (skipped != _width && (!_acceptTruncatedData || skipped != 0 && !_leftJustify)) {
			ParseException pe = new ParseException("Insufficient characters for field " + owner.getName().toString() +
					": required " + _width + " found " + skipped, null);
			pe.setRmcOffset(startPos);
			pe.setRmcLimit(endPos);
			newNode.addException(pe);

			// The raw characters found are kept as the payload so the value survives and can be
			// written back unchanged by format.
			String input = messageContent.peekString(startPos, endPos);
			if (newNode instanceof SimpleNode) {
				((SimpleNode) newNode).setPayloadDirectly(input);
			}
		}
		else {
			if (_absentValue != null) {
				String peekValue = messageContent.peekString(startPos, endPos);
				// An exact match with the absent value gives an empty payload at the start and
				// result 5, so no trimming applies.
				if (_absentValue.equals(peekValue)) {
					newNode.foundByParser(endPos, dataStart, dataStart);
					return SKIP_EMPTY_PARCEL;
				}
			}

			// Fill characters are trimmed only when FillChar was given. A blank fill derived by
			// default or from AbsentValue is left in the payload.
			if (_hasFillChar) {
				if (_leftJustify) {
					dataEnd = messageContent.trimFieldRight(startPos, endPos, _fillChar);
				}
				else {
					dataStart = messageContent.trimFieldLeft(startPos, endPos, _fillChar);
				}
			}
		}

		newNode.foundByParser(endPos, dataStart, dataEnd);
		// Result 5 marks a field that held nothing but filling.
		return (dataStart == dataEnd ? SKIP_EMPTY_PARCEL : PRESENT);
	}

	@Override
	public void formatAbsent(EmulatesMomNode absentee, int repetition, int maxRepeats, DadNode dadNode, Map properties, WritableMessageContent messageContent)
			throws WriteMessageContentException {
		// Binary content gets zero bytes whatever the fill character or absent value.
		if (messageContent.supportsAppendBytes() && dadNode.dgetConverter().prefersBinaryContent()) {
			byte[] output = new byte[_width];
			Arrays.fill(output, PAD_BYTE); // Binary content is padded with zero bytes
			messageContent.append(output);
		}
		else if (_absentValue != null) {
			messageContent.append(_absentValue);
		}
		else {
			// The prebuilt filling is width long, so an absent field still occupies its full
			// width.
			messageContent.append(_filling);
		}
	}

	@Override
	public void format(DadNode owner, Map properties, SimpleNode node, WritableMessageContent messageContent) throws WriteMessageContentException {
		// A value that failed to parse is written as it was read, without padding, so the original
		// input comes back unchanged.
		boolean hasParseException = node.hasExceptions(ParseException.RevealParseExceptions);
		if (messageContent.supportsAppendBytes() && owner.dgetConverter().prefersBinaryContent()) {
			byte[] value = node.getByteValue();
			if (hasParseException) {
				messageContent.append(value);
			}
			else {
				formatFrl(value, messageContent);
			}
		}
		else {
			String value = node.getStringValue();
			if (hasParseException) {
				messageContent.append(value);
			}
			else {
				formatFrl(value, messageContent);
			}
		}
	}

	/**
	 * A helper method, used when generating a message, which formats a supplied string
	 * to fill the field width for this parser. This method may be used to format a
	 * value from an object which is not part of model.
	 * @param value The string value
	 * @param messageContent The place in which the formatted string is to be placed
	 * @throws WriteMessageContentException
	 * @throws ParseException if the value is longer than the field width
	 */
	public void format(String value, WritableMessageContent messageContent) throws WriteMessageContentException, ParseException {
		// A null value is allowed here and is written as pure filling.
		if (value != null && value.length() > _width) {
			throw new ParseException("Value " + value + " is longer than field width", null);
		}
		formatFrl(value, messageContent);
	}

	private void formatFrl(String value, WritableMessageContent messageContent) throws WriteMessageContentException {
		char[] output = padValue(value, _width, _outputFillChar, _leftJustify);
		messageContent.append(output);
	}

	/**
	 * Builds a char array of exactly width characters. Values longer than width are cut to their
	 * first width characters. For example, "ab" in width 5 with fill '*' gives "ab***" when left
	 * justified and "***ab" otherwise.
	 */
	public static char[] padValue(String value, int width, char outputFillChar, boolean leftJustify) {
		char[] output = new char[width];

		if (value != null) {
			int valueStart = 0;
			int len = Math.min(width, value.length());
			int fillWidth = width - len;
			if (fillWidth > 0) {
				int fillStart;
				if (leftJustify) {
					valueStart = 0;
					fillStart = len;
				}
				else {
					valueStart = fillWidth;
					fillStart = 0;
				}
				Arrays.fill(output, fillStart, fillStart + fillWidth, outputFillChar);
			}
			if (len > 0) {
				value.getChars(0, len, output, valueStart);
			}
		}
		else {
			Arrays.fill(output, outputFillChar);
		}
		return output;
	}

	/**
	 * Byte counterpart of padValue, always padding with zero bytes. Longer values keep only their
	 * first _width bytes.
	 */
	private void formatFrl(byte[] value, WritableMessageContent messageContent) throws WriteMessageContentException {
		byte[] output = new byte[_width];

		if (value != null) {
			int valueStart = 0;
			int len = Math.min(_width, value.length);
			int fillWidth = _width - len;
			if (fillWidth > 0) {
				int fillStart;
				if (_leftJustify) {
					valueStart = 0;
					fillStart = len;
				}
				else {
					valueStart = fillWidth;
					fillStart = 0;
				}
				Arrays.fill(output, fillStart, fillStart + fillWidth, PAD_BYTE);
			}
			if (len > 0) {
				System.arraycopy(value, 0, output, valueStart, len);
			}
		}
		else {
			Arrays.fill(output, PAD_BYTE);
		}
		messageContent.append(output);
	}
}
