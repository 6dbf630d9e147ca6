/*
 * Reads and writes fixed-width fields whose width counts Unicode code points.
 * validateConfiguration checks the length, FillChar, absent value and AcceptTruncatedData
 * properties, and setProperties caches them and derives the output fill character and a pre-filled
 * array of that width. parse consumes up to the width from the message content, records a short
 * field as a ParseException with its raw text as payload, and otherwise detects the absent value
 * or trims fill characters. format pads through padValue, or with zero bytes when the content
 * accepts bytes and the converter prefers binary; formatAbsent writes the absent value, the
 * pre-filled array or zero bytes.
 */
package com.zenvavio.transformer.tbeans.unicodefrl;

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
 * A parser for fixed-width fields whose width is measured in Unicode code points.
 * The parser can place a defined filler character (FillChar) in the empty space left over in the field.
 * If no filler character is specified, a single-character absent value is used, otherwise a space.
 * When a filler character is specified, it is trimmed from the parsed data on the padded side.
 *
 * If too few characters are found, a ParseException is added to the node, unless AcceptTruncatedData is set
 * and either nothing was found or the field is left justified.
 */
public class UnicodeFrlParser extends Parser
{
    private static final String FILLCHAR_NAME = "FillChar";
    private static final String ACCEPT_TRUNCATED_DATA = "AcceptTruncatedData";

    /**
     * Binary output is padded with this zero byte, never with the fill character.
     */
    private static final byte PAD_BYTE = 0;
    /**
     * Field width in code points for parse and padValue, but in bytes on the binary format path.
     */
    private int _width;
    private char _fillChar;
    private boolean _hasFillChar;
    private String _absentValue;
    private boolean _leftJustify = true;
    /**
     * Chosen once in setProperties and shared by the text formatting paths and _filling.
     */
    private char _outputFillChar;
    /**
     * Holds _width copies of _outputFillChar, built only when the width is positive, and is
     * written by formatAbsent when there is no absent value.
     */
    private char[] _filling;
    private boolean _acceptTruncatedData = false;

    @Override
    public void validateConfiguration(ConfigObject owner, TBeanConfiguration configuration)
    {
        super.validateConfiguration(owner, configuration);
        int width = FixedWidthAssistant.validateMandatoryLength(configuration);
        // Fill character, absent value and truncation flag are checked only once a positive
        // mandatory length has been validated.
        if (width > 0)
        {
            Object o = configuration.getPropertyValue(FILLCHAR_NAME);
            if (o != null)
            {
                if (!(o instanceof String))
                {
                    configuration.setPropertyUnusable(FILLCHAR_NAME, "Must be a string");
                }
                else
                {
                    // Escapes are interpreted before the length test, so an escape sequence that
                    // yields one character is accepted.
                    String es = StringUtils.interpEscapes((String)o);
                    if (es.length() != 1)
                    {
                        configuration.setPropertyUnusable(FILLCHAR_NAME, "Must evaluate to a single character");
                    }
                }
            }
            FixedWidthAssistant.validateAbsentValue(configuration, width);
            o = configuration.getPropertyValue(ACCEPT_TRUNCATED_DATA);
            if (o != null)
            {
                if (!(o instanceof Boolean))
                {
                    configuration.setPropertyUnusable(ACCEPT_TRUNCATED_DATA, "Must be boolean");
                }
            }
        }
    }

    @Override
    public void setProperties(ConfigObject owner, Map properties, TBeanConfiguration configuration)
    {
        super.setProperties(owner, properties, configuration);
        _width = FixedWidthAssistant.getLengthProperty(properties);
        _leftJustify = FixedWidthAssistant.isLeftJustified(properties);
        String prop = (String) properties.get(FILLCHAR_NAME);
        if (prop != null)
        {
            String pad = StringUtils.interpEscapes(prop);
            // Validation requires exactly one character after escapes, so charAt(0) is the whole
            // fill value.
            _fillChar =  pad.charAt(0);
            _hasFillChar = true;
        }
        _absentValue = FixedWidthAssistant.getAbsentValue(properties, _width);
        Boolean accept = (Boolean)properties.get(ACCEPT_TRUNCATED_DATA);
        _acceptTruncatedData = accept != null ? accept : false;
        if (_hasFillChar)
        {
            _outputFillChar = _fillChar;
        }
        else if (FixedWidthAssistant.isEffectiveSingleChar(_absentValue))
        {
            _outputFillChar = _absentValue.charAt(0);
        }
        else
        {
            // everything else resolves to a space - including an empty absentValue
            _outputFillChar = ' ';
        }
        if (_width > 0)
        {
            _filling = new char[_width];
            Arrays.fill(_filling, _outputFillChar);
        }
    }

    @Override
    public short parse(DadNode owner,
                       Map properties,
                       MomNode newNode,
                       ReadableMessageContent messageContent,
                       boolean isOnlyValidPossibility) throws MomNodeException, CharacterCodingException
    {
        int startPos = messageContent.getPosition();
        // Everything from the current position to the limit is peeked as text, so the width can be
        // counted in code points and then turned back into a char offset.
        String remainder = messageContent.peekString(startPos, messageContent.getLimit());
        int codePointsSeen;
        int characterOffset;
        try {
            // offsetByCodePoints throws IndexOutOfBoundsException when fewer than _width code
            // points remain; the catch then measures how many there are.
            characterOffset = remainder.offsetByCodePoints(0, _width);
            codePointsSeen = _width;
        }
        catch(IndexOutOfBoundsException ignored) {
            // will get something less than required length
            int max = _width;
            // At most _width chars are examined; for example a remainder of "ab" with width 5
            // gives 2 code points seen and a char offset of 2.
            if (remainder.length() < max) {
                max = remainder.length();
            }
            codePointsSeen = remainder.codePointCount(0, max);
            characterOffset = remainder.offsetByCodePoints(0, codePointsSeen);
        }
        int endPos = startPos + characterOffset;
        // The position advances past whatever was read, even when the field turns out short.
        messageContent.setPosition(endPos);
        int dataStart = startPos;
        int dataEnd = endPos;
        // For example width 5 with 3 code points found fails on a right-justified field even with
        // AcceptTruncatedData, but passes on a left-justified one.
        if (codePointsSeen != _width && !(
            _acceptTruncatedData && (codePointsSeen == 0 || _leftJustify))) {
            ParseException pe = new ParseException(
                "Insufficient characters for field " +
                owner.getName().toString() + ": required " + _width + " found " + codePointsSeen, null
            );
            newNode.addException(pe);
            // The raw, untrimmed text becomes the payload, and format writes it back unpadded
            // while the ParseException is present.
            String input = messageContent.peekString(startPos, endPos);
            if (newNode instanceof SimpleNode)
            {
                ((SimpleNode)newNode).setPayloadDirectly(input);
            }
        }
        else
        {
            if (_absentValue != null)
            {
                String peekValue = messageContent.peekString(startPos, endPos);
                // The absent value is compared with the raw field before any trimming; a match
                // registers an empty data range and skips the parcel.
                if (_absentValue.equals(peekValue))
                {
                    // we have an absent - register it and return
                    newNode.foundByParser(endPos, dataStart, dataStart);
                    return SKIP_EMPTY_PARCEL;
                }
            }
            if (_hasFillChar)
            {
                // Fill characters are trimmed only on the padded side: the right for
                // left-justified fields, the left otherwise.
                if (_leftJustify)
                {
                    dataEnd = messageContent.trimFieldRight(startPos, endPos, _fillChar);
                }
                else
                {
                    dataStart = messageContent.trimFieldLeft(startPos, endPos, _fillChar);
                }
            }
        }

        newNode.foundByParser(endPos, dataStart, dataEnd);
        // A field made only of fill characters, or a truncated field with nothing in it, ends with
        // dataStart equal to dataEnd and is skipped as empty.
        return (dataStart == dataEnd) ? SKIP_EMPTY_PARCEL : PRESENT;
    }

    @Override
    public void format(DadNode owner,
                       Map properties,
                       SimpleNode node,
                       WritableMessageContent messageContent) throws WriteMessageContentException
    {
        // A node reporting parse exceptions is written back as its original value without padding,
        // matching the payload stored by parse.
        boolean hasParseException = node.hasExceptions(ParseException.RevealParseExceptions);
        // Bytes are used only when the content accepts them and the converter prefers binary;
        // otherwise the string value is padded in chars.
        if (messageContent.supportsAppendBytes() && owner.dgetConverter().prefersBinaryContent())
        {
            // can be sure that data should be written as bytes
            byte[] value = node.getByteValue();
            if (hasParseException)
            {
                messageContent.append(value);
            }
            else
            {
                formatFrl(value, messageContent);
            }
        }
        else
        {
            String value = node.getStringValue();
            if (hasParseException)
            {
                // write original data
                messageContent.append(value);
            }
            else
            {
                formatFrl(value, messageContent);
            }
        }
    }

    @Override
    public void formatAbsent(EmulatesMomNode absentee,
                             int repetition,
                             int maxRepeats,
                             DadNode dadNode,
                             Map properties,
                             WritableMessageContent messageContent) throws WriteMessageContentException
    {
        if (messageContent.supportsAppendBytes() && dadNode.dgetConverter().prefersBinaryContent())
        {
            // Binary absent output is _width zero bytes, regardless of any absent value or fill
            // character.
            byte[] output = new byte[_width];
            Arrays.fill(output, PAD_BYTE);
            messageContent.append(output);
        }
        else
        {
            if (_absentValue != null)
            {
                messageContent.append(_absentValue);
            }
            else
            {
                messageContent.append(_filling);
            }
        }
    }

    private void formatFrl(String value, WritableMessageContent messageContent) throws WriteMessageContentException
    {
        char[] output = UnicodeFrlParser.padValue(value, _width, _outputFillChar, _leftJustify);
        messageContent.append(output);
    }

    /**
     * Pads to width code points but sizes the array in chars; null gives width fill chars, and "a"
     * plus one surrogate pair at width 4, left-justified, gives 5 chars: the value then two fill
     * chars.
     */
    public static char[] padValue(String value, int width, char outputFillChar, boolean leftJustify)
    {
        if (value == null)
        {
            char[] output = new char[width];
            Arrays.fill(output, outputFillChar);
            return output;
        }
        int len = value.codePointCount(0, value.length());
        int padsRequired = width - len;
        // A value that exceeds width is written whole, with no padding.
        int length = value.length() + Math.max(padsRequired, 0);
        char[] output = new char[length];
        int valueStart = 0;
        if (padsRequired > 0)
        {
            int fillStart;
            if (leftJustify)
            {
                valueStart = 0;
                fillStart = value.length();
            }
            else
            {
                // Right justification places the padding first and copies the value after it.
                valueStart = padsRequired;
                fillStart = 0;
            }
            Arrays.fill(output, fillStart, fillStart + padsRequired, outputFillChar);
        }
        if (value.length() > 0)
        {
            value.getChars(0, value.length(), output , valueStart);
        }
        return output;
    }

    /**
     * Here the width counts bytes: a value longer than _width keeps only its first _width bytes,
     * whereas the char path writes long values whole.
     */
    private void formatFrl(byte[] value, WritableMessageContent messageContent) throws WriteMessageContentException
    {
        byte[] output = new byte[_width];
        int valueStart = 0;
        if (value != null)
        {
            int len = Math.min(_width, value.length);
            int fillWidth = _width - len;
            if (fillWidth > 0)
            {
                int fillStart;
                if (_leftJustify)
                {
                    valueStart = 0;
                    fillStart = len;
                }
                else
                {
                    valueStart = fillWidth;
                    fillStart = 0;
                }
                Arrays.fill(output, fillStart, fillStart + fillWidth, PAD_BYTE);
            }
            if (len > 0)
            {
                System.arraycopy(value, 0, output, valueStart, len);
            }
        }
        else
        {
            // missing value - output pad bytes
            Arrays.fill(output, PAD_BYTE);
        }
        messageContent.append(output);
    }



}
