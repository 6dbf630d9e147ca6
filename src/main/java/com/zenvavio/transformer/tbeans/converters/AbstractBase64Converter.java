package com.zenvavio.transformer.tbeans.converters;

import com.zenvavio.transformer.mom.BotConstructionException;
import com.zenvavio.util.Base64Encoder;

/**
 * Base64 text conversion, delegated to Base64Encoder.
 */
public abstract class AbstractBase64Converter extends AbstractBinaryConverter {

    /**
     * Decodes base64 text.
     * @return the decoded object
     * @throws BotConstructionException if the text cannot be decoded
     */
    public static Object decodeBase64(String value,
            Base64Encoder.CharacterTolerance characterTolerance) throws BotConstructionException {
        try { 
            return Base64Encoder.decode(value,characterTolerance);
        } catch (Base64Encoder.DecodingException ce) {
            // Only the message is carried over; the original exception is not attached as the
            // cause.
            throw new BotConstructionException(ce.getMessage());
        }
    }

    /**
     * Encodes bytes as base64 text.
     * @return the encoded representation of the object
     */
    public static String encodeBase64(byte[] byteValue, int lineBreak) {
        // lineBreak is passed unchanged to Base64Encoder.encode.
        return Base64Encoder.encode(byteValue, lineBreak);
    }

    public static final String PROP_TOLERANCE = "Tolerance";
    public static final String PROP_LINE_WRAP = "LineWrap";

    public final static String DECODE_RFC2045_ANY = "Any";

    public final static String DECODE_RFC2045_WSPACE = "Whitespace";

}
