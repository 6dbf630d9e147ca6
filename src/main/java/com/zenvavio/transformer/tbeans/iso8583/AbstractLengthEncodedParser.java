package com.zenvavio.transformer.tbeans.iso8583;

import com.zenvavio.transformer.configfiles.ConfigObject;
import com.zenvavio.transformer.dad.ComplexContentInterface;
import com.zenvavio.transformer.dad.DadNode;
import com.zenvavio.transformer.dad.TBeanConfiguration;
import com.zenvavio.transformer.mom.ComplexNode;
import com.zenvavio.transformer.mom.MomNode;
import com.zenvavio.transformer.mom.ParseException;
import com.zenvavio.transformer.mom.ReadableMessageContent;
import com.zenvavio.transformer.mom.SimpleNode;
import com.zenvavio.transformer.mom.WritableMessageContent;
import com.zenvavio.transformer.mom.WriteMessageContentException;
import com.zenvavio.transformer.tbeans.Parser;

import java.nio.charset.CharacterCodingException;
import java.util.Map;

/**
 * A field whose data is preceded by its length, written as a decimal number of
 * _lengthEncodingLength digits; here _length is the maximum allowed data length.
 */
public abstract class AbstractLengthEncodedParser extends AbstractLengthBasedParser implements ITellDataSize {

    private static final String NAME_LENGTH_ENCODING = "LengthEncodingLength";
    private int _lengthEncodingLength;

    public int getOutputDataSize(MomNode node) {
        if (node instanceof SimpleNode) {
            String value = ((SimpleNode)node).getStringValue();
            if (value == null) {
                return _lengthEncodingLength;
            } else {
                // The size counts the value truncated to _length, matching formatLengthEncoded.
                return _lengthEncodingLength + Math.min(_length, value.length());
            }
        }
        // complex node
        return _lengthEncodingLength + getComplexDataSize((ComplexNode)node);
    }

    /**
     * Adds a check for a positive _lengthEncodingLength.
     * @param configuration
     */
    public void validateConfiguration(ConfigObject owner, TBeanConfiguration configuration) {
        super.validateConfiguration(owner, configuration);
        validatePositiveIntegerProperty(configuration, NAME_LENGTH_ENCODING, -1);
    }

    /**
     * Initialises.
     * @param properties
     * @param configuration
     */
    @Override
    public void setProperties(ConfigObject owner, Map properties, TBeanConfiguration configuration) {
        super.setProperties(owner, properties, configuration);
        // This overrides the justification built by the fixed-length path: default parameters are
        // used, so data is trimmed and padded only as those defaults decide.
        _just = new JustificationParameters();
        Integer value = (Integer)properties.get(NAME_LENGTH_ENCODING);
        _lengthEncodingLength = (value == null) ? 0 : value.intValue();
    }

    public void formatBeforeChildren(DadNode owner, Map properties, ComplexNode node, WritableMessageContent messageContent)
            throws WriteMessageContentException {
        // A complex node's length prefix is the sum of its children's output sizes, so every child
        // must report its size accurately or the prefix will not match the bytes written.
        int outputLen = getComplexDataSize(node);
        messageContent.append(encodeLength(outputLen));
    }

    /**
     * Formats the data value into the write buffer.
     */
    public void format(DadNode owner, Map properties, SimpleNode node, WritableMessageContent messageContent)
            throws WriteMessageContentException {
        // Build the complete content of the field here
        formatLengthEncoded(node, messageContent);
    }

    /**
     * Parses length-encoded data from an RMC and packs it into a newly created MOM Node.
     * Reads the encoded length, then parses data of that length, trimming it if a trim character has been supplied.
     *
     * @param owner the DadNode at which TBean parsed the data
     * @param newNode the node at which data is to be placed. Exceptions are recorded here.
     * @param rmc ReadableMessageContent
     * @return short Flags value to be output from Parser
     * @throws CharacterCodingException
     * @throws ParseException
     */
    protected short parseLengthEncoded(DadNode owner, MomNode newNode, ReadableMessageContent rmc)
            throws CharacterCodingException, ParseException {
        int startPos = rmc.getPosition();
        String lenStr = rmc.readString(_lengthEncodingLength);
        // A short length prefix is recorded on the node and parsing continues; the parse below
        // then rejects an empty or partial number.
        if (lenStr.length() < _lengthEncodingLength) {
            newNode.addException(insufficientData(owner, _lengthEncodingLength, lenStr.length(), startPos, rmc.getPosition()));
        }
        try {
            int length = Integer.parseInt(lenStr);
            // Integer.parseInt accepts a leading sign, so a negative value must be rejected
            // separately.
            if (length < 0) {
                throw new ParseException("Illegal value for Length Encoding: " + length, null);
            }
            // An overlong encoded length is recorded on the node but still parsed in full, so the
            // data stays in step with the input.
            if (length > _length) {
                newNode.addException(new ParseException("Encoded Length " + length +" exceeds maximum allowed "
                        + _length, null));
            }
            return parseGivenLength(owner, newNode, rmc, length);
        } catch (NumberFormatException e) {
            throw new ParseException("Unacceptable data in Length Encoding", e);
        }
    }

    /**
     * The data (truncated to the maximum length) is prefixed by its encoded length.
     * @param node
     * @param messageContent
     */
    protected void formatLengthEncoded(SimpleNode node, WritableMessageContent messageContent) {
        String value = node.getStringValue();
        if (value == null) {
            messageContent.append(encodeLength(0));
        } else {
            // Output is cut to _length characters, and the prefix encodes the truncated length so
            // prefix and data always agree.
            int len = Math.min(_length, value.length());
            char[] output = new char[len];
            value.getChars(0, len, output, 0);
            messageContent.append(encodeLength(output.length));
            messageContent.append(output);
        }
    }

    /**
     * Zero-pads the length on the left to the length-encoding width.
     * @param length int
     * @return String
     */
    protected String encodeLength(int length) {
        String code = Integer.toString(length);
        // For example, a length of 7 with a width of 3 encodes as "007". A length with more digits
        // than the width is cut to its leftmost digits, so the prefix becomes wrong.
        return padOutputValue(code, _lengthEncodingLength, '0', false);
    }
/**
 * Tell how much output space is needed to hold a complex node's children.
 * @param node
 */
protected int getComplexDataSize(ComplexNode node) {
    if (node == null) {
        return 0;
    }
    int length = 0;
    ComplexContentInterface cci = node.getComplexContentType();
    for (int i = 0; i < cci.dgetChildCount(); i++) {
        DadNode dn = cci.dgetChild(i);
        Parser p = dn.dgetParser();
        // Only repeating children use the current repeat count; non-repeating ones count exactly
        // one occurrence.
        boolean repeating = dn.getMaxOccurs().isRepeating();
        int maxRep = 1;
        if (repeating) {
            maxRep = node.getCurrentRepeats(i);
        }
        for (int j = 0; j < maxRep; j++) {
            MomNode child = node.getChild(i, j);

            // Children whose parser cannot report a size add nothing unless they are complex, in
            // which case their own children are summed recursively.
            if (p instanceof ITellDataSize) {
                length += ((ITellDataSize)p).getOutputDataSize(child);
            } else if (child instanceof ComplexNode) {
                length += getComplexDataSize((ComplexNode)child);
            }
        }
    }
    return length;
}

}
