/*
 * Extends the fixed-width FrlParser so that each field is also followed by a configured separator
 * and may be wrapped in double quotes. parse skips an optional opening quote, reads exactly _width
 * characters, skips an optional closing quote and then requires the separator, throwing
 * ParseException if either the width or the separator is missing. It then compares the raw data
 * with the inherited absent value and trims inherited fill characters before recording the node.
 * format and formatAbsent wrap the superclass output in quotes when quoting is on and always
 * append the separator.
 */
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
import com.zenvavio.util.StringUtils;

import java.nio.charset.CharacterCodingException;
import java.util.Map;

public class SeparatedFrlParser extends FrlParser {
    private static final String SEPARATOR_NAME = "Separator";
    private static final String QUOTE_OUTPUT = "QuoteOutput";
    private static final char DOUBLE_QUOTE = '\"';
    private String _fieldSeparator = "";
    /**
     * Cached in setProperties so that parse reads exactly this many characters after the field.
     */
    private int _separatorLen;
    private boolean _useQuotes = false;

    /**
     * Returns null when the property is unset or is not a String; in the second case the property
     * is also marked unusable.
     */
    private String getStringProperty(TBeanConfiguration config, String name) {
        Object prop = config.getPropertyValue(name);
        if (prop != null) {
            if (prop instanceof String) {
                return StringUtils.interpEscapes((String) prop);
            }
            else {
                config.setPropertyUnusable(name, "must be a string");
            }
        }
        return null;
    }

    /**
     * @see FrlParser#validateConfiguration(ConfigObject, TBeanConfiguration)
     */
    @Override
    public void validateConfiguration(ConfigObject owner, TBeanConfiguration configuration) {
        super.validateConfiguration(owner, configuration);
        String sep = getStringProperty(configuration, SEPARATOR_NAME);
        if (sep != null) {
            // Only a non-null empty separator is flagged here; a null result was either unset or
            // already marked unusable.
            if (sep.length() < 1) {
                configuration.setPropertyUnusable(SEPARATOR_NAME, "must have non-zero length");
            }
        }
    }

    /**
     * @see FrlParser#setProperties(ConfigObject, Map, TBeanConfiguration)
     */
    @Override
    public void setProperties(ConfigObject owner, Map properties, TBeanConfiguration configuration) {
        super.setProperties(owner, properties, configuration);
        _fieldSeparator = StringUtils.interpEscapes((String) properties.get(SEPARATOR_NAME));
        _separatorLen = _fieldSeparator.length();
        _useQuotes = (Boolean) properties.get(QUOTE_OUTPUT);
    }

    /**
     * @see FrlParser#parse(DadNode, Map, MomNode, ReadableMessageContent, boolean)
     */
    @Override
    public short parse(DadNode owner, Map properties, MomNode newNode, ReadableMessageContent messageContent, boolean isOnlyValidPossibility) throws MomNodeException, CharacterCodingException {

        int dataStart = messageContent.getPosition();

        
        // The opening quote is optional on input even when quoting is on; when present it is
        // skipped and not counted in the width.
        if (_useQuotes) {
            char next = messageContent.peekChar(dataStart);
            if (next == DOUBLE_QUOTE) {
                dataStart++;
                messageContent.setPosition(dataStart);
            }
        }
        // For example, a width of 5 on "ab" skips 2 characters and throws "required 5 found 2".
        int skipped = messageContent.skipChars(_width);
        if (skipped != _width) {
            throw new ParseException( "Insufficient characters for field " + owner.getName().toString() + ": required " + _width + " found " + skipped, null );
        }
        int endPos = messageContent.getPosition();
        // dataEnd is fixed before the closing quote and separator, so neither is part of the
        // value.
        int dataEnd = endPos;

        
        if (_useQuotes) {
            char next = messageContent.peekChar(endPos);
            if (next == DOUBLE_QUOTE) {
                messageContent.setPosition(endPos + 1);
            }
        }

        // With separator "," and width 3 on "\"abc\",", dataStart is after the opening quote,
        // dataEnd is after 'c', the closing quote is skipped, "," is read and endPos ends up after
        // the comma.
        String sep = messageContent.readString(_separatorLen);
        if (!_fieldSeparator.equals(sep)) {
            throw new ParseException( "Missing separator [" + _fieldSeparator + "] at end of field " + owner.getName().toString(), null );
        }
        endPos = messageContent.getPosition();

        
        
        // The absent value is compared with the untrimmed data, and a match records an empty data
        // range at dataStart.
        if (_absentValue != null) {
            String peekValue = messageContent.peekString(dataStart, dataEnd);
            if (_absentValue.equals(peekValue)) {
                newNode.foundByParser(endPos, dataStart, dataStart);
                return SKIP_EMPTY_PARCEL;
            }
        }
        
        
        // Left-justified fields lose trailing fill characters and right-justified fields lose
        // leading ones.
        if (_hasFillChar) {
            if (_leftJustify) {
                dataEnd = messageContent.trimFieldRight(dataStart, dataEnd, _fillChar);
            }
            else {
                dataStart = messageContent.trimFieldLeft(dataStart, dataEnd, _fillChar);
            }
        }
        newNode.foundByParser(endPos, dataStart, dataEnd);
        // A field made entirely of fill characters becomes an empty range and is reported as
        // SKIP_EMPTY_PARCEL, although the node is still recorded.
        return dataStart == dataEnd ? SKIP_EMPTY_PARCEL : PRESENT;
    }

    


    /**
     * Override to apply the field separator after the end of the last field
     */
    @Override
    public void formatAbsent (EmulatesMomNode absentee, int repetition, int maxRepeats, DadNode dadNode, Map properties, WritableMessageContent messageContent) throws WriteMessageContentException {
        if (_useQuotes) {
            messageContent.append(String.valueOf(DOUBLE_QUOTE));
        }
        super.formatAbsent(absentee, repetition, maxRepeats, dadNode, properties, messageContent);
        if (_useQuotes) {
            messageContent.append(String.valueOf(DOUBLE_QUOTE));
        }
        // The separator is written even for absent fields, so later fields stay in step with
        // parse.
        messageContent.append(_fieldSeparator);
    }

    /**
     * Override the superclass format() to apply the field separator after the end of the last field
     */
    @Override
    public void format(DadNode owner, Map properties, SimpleNode node, WritableMessageContent messageContent) throws WriteMessageContentException {
        if (_useQuotes) {
            messageContent.append(String.valueOf(DOUBLE_QUOTE));
        }
        super.format(owner, properties, node, messageContent);
        if (_useQuotes) {
            messageContent.append(String.valueOf(DOUBLE_QUOTE));
        }
        // The separator comes after the closing quote, in the same order parse expects.
        messageContent.append(_fieldSeparator);
    }
}
