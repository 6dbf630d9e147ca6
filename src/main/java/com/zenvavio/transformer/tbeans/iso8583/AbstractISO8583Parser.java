package com.zenvavio.transformer.tbeans.iso8583;

import com.zenvavio.transformer.dad.DadNode;
import com.zenvavio.transformer.dad.FormatSpecifications;
import com.zenvavio.transformer.dad.TBeanConfiguration;
import com.zenvavio.transformer.mom.ComplexNode;
import com.zenvavio.transformer.mom.IParseState;
import com.zenvavio.transformer.mom.MomNode;
import com.zenvavio.transformer.mom.ParseException;
import com.zenvavio.transformer.mom.ParseStateStack;
import com.zenvavio.transformer.mom.ReadableMessageContent;
import com.zenvavio.transformer.tbeans.Parser;

import java.nio.charset.CharacterCodingException;
import java.util.Map;

/**
 * Superclass for those Parsers used for the ISO 8583 family.
 */
public abstract class AbstractISO8583Parser extends Parser {

    private static final String NAME_BIT_FIELD = "BitNumber";
    /**
     * A value of 0 means no bit number is configured; every check below treats values of 0 or less
     * as unset.
     */
    protected int _fieldNumber;

    /**
     * Returns the bit number as the display tag, or null if none is set.
     * @param fs
     * @return String
     */
    public String getTagForDisplay(FormatSpecifications fs) {
        if (_fieldNumber > 0) {
            return Integer.toString(_fieldNumber);
        }
        return null;
    }

    /**
     * Validates the bit number property.
     * @param configuration
     */
    protected void validateBitFieldProperty(TBeanConfiguration configuration) {
        // Bit numbers are limited to 1..192, which allows up to three 64-bit maps.
        validatePositiveIntegerProperty(configuration, NAME_BIT_FIELD, FieldPresenceBitMap.MAX_FIELDS);
    }

    protected void validateMACFieldProperty(TBeanConfiguration configuration) {
        int fld = validatePositiveIntegerProperty(configuration, NAME_BIT_FIELD, FieldPresenceBitMap.MAX_FIELDS);
        // A MAC field must be the last bit of a 64-bit map. An out-of-range or missing value is
        // already reported by the call above and then reported again here, because -1 is not in
        // the allowed set.
        if (fld != FieldPresenceBitMap.PRIMARY_MAC_FIELD && fld != FieldPresenceBitMap.SECONDARY_MAC_FIELD && fld != FieldPresenceBitMap.TERTIARY_MAC_FIELD) {
            configuration.setPropertyUnusable(NAME_BIT_FIELD,"MAC Field Number must be one of: 64, 128 or 192");
        }
    }

    /**
     * A limit of 0 or less means there is no upper bound. When the value is non-positive or above
     * the limit, the problem is recorded but the value is still returned; -1 is returned only when
     * the property is missing or not an integer.
     */
    protected int validatePositiveIntegerProperty(TBeanConfiguration configuration, String name, int limit) {
        Object propValue = configuration.getPropertyValue(name);
        if (propValue == null) {
            configuration.setReferenceUnusable("Mandatory property "+ name+ " must be supplied");
            return -1;
        } else if (!(propValue instanceof Integer)) {
            configuration.setPropertyUnusable(name, "Must be an integer");
            return -1;
        }
        int value = ((Integer)propValue).intValue();
        if (value <= 0) {
            configuration.setPropertyUnusable(name, "Must be greater than 0");
        } else if (limit > 0 && value > limit) {
            configuration.setPropertyUnusable(name, "Must be less than or equal to " + limit); 
        }
        return value;
    }

    protected void setBitFieldProperty(Map properties) {
        Integer value = (Integer)properties.get(NAME_BIT_FIELD);
        // A missing property leaves the field number at 0, which disables the bit-map check in
        // isFieldPresent.
        _fieldNumber = (value == null) ? 0 : value.intValue();
    }

    /**
     * Checks the bit map of the current ISO 8583 parse state for this field.
     * @param node MomNode
     * @return boolean false if no bit number is set; otherwise true if there is no bit map or the field is present
     */
    protected boolean isFieldPresent(MomNode node) {
        // With no bit number the field counts as absent. With a bit number but no ISO 8583 parse
        // state on the stack, it counts as present.
        if (_fieldNumber > 0) {
            IParseState state = ParseStateStack.peekState(node);
            if (state instanceof ISO8583ParseState) {
                FieldPresenceBitMap map = ((ISO8583ParseState) state).getMap();
                return (map.isPresent(_fieldNumber));
            }
        } else {
            return false;
        }
        return true;
    }

    /**
     * Reads data from an RMC and packs it into a newly created MOM Node.
     * Checks for sufficient data.
     *
     * @param owner the DadNode at which TBean parsed the data
     * @param newNode the node at which data is to be placed. Exceptions are recorded here.
     * @param rmc ReadableMessageContent
     * @return short
     * @throws java.nio.charset.CharacterCodingException
     * @throws com.zenvavio.transformer.mom.ParseException
     */
    protected short parseFixedLengthData(DadNode owner, MomNode newNode, ReadableMessageContent rmc, int length)
            throws CharacterCodingException, ParseException {
        int startPos = rmc.getPosition();
        // skipChars may move fewer than length characters at the end of the data. The shortfall is
        // recorded on the node instead of thrown, so parsing continues with whatever data was
        // found.
        int skipped = rmc.skipChars(length);
        int endPos = rmc.getPosition();
        if (skipped != length) {
            newNode.addException(insufficientData(owner, length, skipped, startPos, endPos));
        }
        newNode.foundByParser(endPos, startPos, endPos);
        // Complex nodes return flag value 6 and simple nodes return 0; the meaning of these flags
        // is defined by the Parser contract.
        return (newNode instanceof ComplexNode) ? PRESENT_NOT_LAZY : PRESENT;
    }

    /**
     * Pad this value to the required length. Pad will be on the right if left-justifying, else on the left.
     * @param value
     * @param outputLength
     * @return String
     */
    protected String padOutputValue(String value, int outputLength, char outputFillChar, boolean leftJustify) {
        if (value == null) {
            return fillValue("", outputLength, outputFillChar, leftJustify);
        }
        int valueLength = value.length();
        // An overlong value is silently cut to outputLength, keeping its leftmost characters
        // whatever the justification.
        if (valueLength > outputLength) {
            // TODO too long?
            return value.substring(0, outputLength);
        }
        if (valueLength == outputLength) {
            return value;
        }
        // The argument passed here is the number of fill characters, not the total width. For
        // example, "42" at width 5 gives 3 fill characters, so right-justified with '0' it becomes
        // "00042".
        return fillValue(value, outputLength - valueLength, outputFillChar, leftJustify);
    }

    /**
     * The offsets mark the range actually consumed, so the error points at the partial data.
     */
    protected ParseException insufficientData(DadNode owner, int width, int found, int startPos, int endPos) {
        ParseException pe = new ParseException("Insufficient characters for field " + owner.getName().toString()
                            + ": required " + width + " found " + found, null);
        pe.setRmcOffset(startPos);
        pe.setRmcLimit(endPos);
        return pe;
    }

    private String fillValue(String value, int fillWidth, char outputFillChar, boolean leftJustify) {
        StringBuilder sb = new StringBuilder();
        if (leftJustify) {
            sb.append(value);
            for (int x = 0; x < fillWidth; x++) {
                sb.append(outputFillChar);
            }
        } else {
            for (int x = 0; x < fillWidth; x++) {
                sb.append(outputFillChar);
            }
            sb.append(value);
        }
        return sb.toString();
    }
}
