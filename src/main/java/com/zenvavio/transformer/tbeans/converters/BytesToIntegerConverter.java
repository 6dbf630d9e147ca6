package com.zenvavio.transformer.tbeans.converters;

import com.zenvavio.transformer.configfiles.ConfigObject;
import com.zenvavio.transformer.dad.TBeanConfiguration;
import com.zenvavio.transformer.mom.BotConstructionException;
import com.zenvavio.transformer.mom.ConverterConstraintException;
import com.zenvavio.transformer.mom.SimpleNode;
import com.zenvavio.transformer.tbeans.propertytypes.OptionPropertyValue;

import java.math.BigInteger;
import java.util.Map;

/**
 * This converter handles BigInteger values stored as byte strings. The stored
 * bytes are two's complement signed or unsigned depending on the
 * Normalization property. Validation rejects data that will not fit within the
 * defined mandatory length.
 */
public class BytesToIntegerConverter
    extends AbstractIntegerConverter {
    // Instance data
    int _width;
    boolean _unsigned;
    boolean _littleEndian;
    // Named attribute
    public static final String NAME_ENDIAN = "Endian";

    /**
     * {@inheritDoc}
     *
     * @param botConfigurationOwner {@inheritDoc}
     * @param cfg {@inheritDoc}
     */
    public void validateConfiguration(ConfigObject botConfigurationOwner,
                                      TBeanConfiguration cfg) {
        super.validateConfiguration(botConfigurationOwner, cfg);
        // This requires a length to be configured, because _width sizes every decode and encode.
        FixedWidthAssistant.validateMandatoryLength(cfg);
    }

    /**
     * {@inheritDoc}
     *
     * @param owner {@inheritDoc}
     * @param properties {@inheritDoc}
     * @param cfg {@inheritDoc}
     */
    public void setProperties(ConfigObject owner, Map properties,
                              TBeanConfiguration cfg) {
        super.setProperties(owner, properties, cfg);
        _width = FixedWidthAssistant.getLengthProperty(properties);
        _unsigned = Normalizer.isUnsigned(properties);
        OptionPropertyValue tmp = (OptionPropertyValue)
                properties.get(NAME_ENDIAN);
        // Default configuration is Little
        _littleEndian = tmp == null  ||  "Little".
                equals(tmp.getValue());
    }

    /**
     * Copies a byte array to an output array starting from the leftmost byte.
     * @param out destination array
     * @param oIdx index in destination array
     * @param in source array
     * @param iIdx index in source array
     * @return new index position within the output array
     */
    private int copyForward(byte[] out, int oIdx, byte[] in, int iIdx) {
        int count = in.length - iIdx;
        while (count-- > 0) {
            out[oIdx++] = in[iIdx++];
        }
        return oIdx;
    }

    /**
     * Copies a byte array to an output array starting from the rightmost byte.
     * @param out destination array
     * @param oIdx index in destination array
     * @param in source array
     * @param iIdx index in source array
     * @return new index position within the output array
     */
    private int copyBackward(byte[] out, int oIdx, byte[] in, int iIdx) {
        int count = in.length - iIdx;
        while (count-- > 0) {
            // This reads the source from its end, so the byte order is reversed.
            out[oIdx++] = in[iIdx + count];
        }
        return oIdx;
    }

    /**
     * Decodes the input byte array as an integer
     * @param val input byte array (logically an integer)
     * @return the decoded integer
     * @throws BotConstructionException when there are more bytes than the
     *                        configured width
     */
    private BigInteger decodeBytes(byte[] val)
        throws BotConstructionException {
        if (val.length > _width) {
            throw new BotConstructionException("Too many bytes for Integer");
        }
        byte[] twosComplement;
        // A single signed byte is already a full two's complement value, so no padding is needed.
        if (_width == 1  &&  !_unsigned) {
            // Easy - BigInteger can cope with one signed byte
            twosComplement = val;
        }
        else {
            // We must extend to '_width' bytes.
            // For unsigned, a leading zero byte keeps the value positive.
            int idx = 0;
            if (_unsigned) {
                // For unsigned values, one extra leading zero byte stops BigInteger from treating
                // a set top bit as negative. For example, with a width of 1, 0xFF gives {0, 0xFF},
                // which is 255.
                twosComplement = new byte[_width + 1];
                // Byte prefix
                twosComplement[idx++] = 0;
            }
            else {
                twosComplement = new byte[_width];
            }
            int extendLen = _width - val.length;
            if (extendLen > 0) {
                byte extendByte;
                if (_unsigned) {
                    extendByte = 0;
                }
                else {
                    // Sign extension
                    byte mostSignificant = _littleEndian? val[val.length - 1] :
                            val[0];
                    extendByte = (byte) (((mostSignificant & 0x80) == 0x80) ?
                            -1 : 0);
                }
                while (extendLen-- > 0) {
                    twosComplement[idx++] = extendByte;
                }
            }
            if (_littleEndian) {
                // Padding was written first, because BigInteger reads big-endian. Little-endian
                // input is therefore reversed into place after the padding.
                copyBackward(twosComplement, idx, val, 0);
            }
            else {
                copyForward(twosComplement, idx, val, 0);
            }
        }
        return new BigInteger(twosComplement);
    }

    /**
     * Encodes the input integer as a byte array
     * @param value input integer
     * @return output byte array
     */
    private byte[] encodeBytes(BigInteger value) {
        // Get the big-endian two's complement representation.
        byte[] twosComplement = value.toByteArray();
        // And extend it to the defined size, dropping a leading zero byte
        byte[] val = new byte[_width];
        // toByteArray adds a leading 0 only when a positive value's top bit would otherwise look
        // negative. For example, 255 gives {0, 0xFF}, and that zero byte is dropped so the value
        // fits width 1.
        byte mostSignificant = twosComplement[0];
        boolean hasExtraUnsignedBit = (mostSignificant == 0);
        // If usable is more than _width, the writes overrun val and throw, so validate must be run
        // first.
        int usable = hasExtraUnsignedBit? twosComplement.length - 1 :
                twosComplement.length;
        int extendLen = _width - usable;
        int idx = 0;
        if (_littleEndian) {
            // Littlendian - reverse the bytes then pad at the right
            idx = copyBackward(val, idx, twosComplement,
                    hasExtraUnsignedBit? 1 : 0);
            if (extendLen > 0) {
                // Sign extension
                byte extendByte = (byte) (((mostSignificant & 0x80) == 0x80) ?
                        -1 : 0);
                while (extendLen-- > 0) {
                    val[idx++] = extendByte;
                }
            }
        }
        else {
            // Bigendian - pad at the left then copy the bytes
            if (extendLen > 0) {
                // Sign extension
                byte extendByte = (byte) (((mostSignificant & 0x80) == 0x80) ?
                        -1 : 0);
                while (extendLen-- > 0) {
                    val[idx++] = extendByte;
                }
            }
            copyForward(val, idx, twosComplement,
                    hasExtraUnsignedBit? 1 : 0);
        }
        return val;
    }

    /**
     * Checks that the attribute's BigInteger value will fit within the
     * configured storage length.
     *
     * {@inheritDoc}
     *
     * @param node {@inheritDoc}
     * @throws ConverterConstraintException {@inheritDoc}
     */
    public void validate(SimpleNode node)
        throws ConverterConstraintException {
        BigInteger val = (BigInteger) node.getObjectValue();
        // Is value too large for our configuration?
        byte[] twosComplement = val.toByteArray();
        // For unsigned storage a leading zero byte does not count toward the width, as in
        // encodeBytes. So unsigned 255 fits width 1, signed 255 needs 2, and -129 needs 2.
        int required = (_unsigned && twosComplement[0] == 0) ? twosComplement.length - 1 :
                twosComplement.length;
        if (required > _width || (_unsigned && val.signum() < 0)) {
            throw new ConverterConstraintException("Integer Magnitude",
                    "Value too large for storage length: " + _width);
        }
    }

    /**
     * {@inheritDoc}
     *
     * @return {@inheritDoc}
     */
    public boolean prefersBinaryContent() {
        return true;
    }
    
    /**
     * {@inheritDoc}
     *
     * @param bytes {@inheritDoc}
     * @return {@inheritDoc}
     * @throws BotConstructionException {@inheritDoc}
     */
    public Object objectFromBytes(byte[] bytes)
        throws BotConstructionException {
        return decodeBytes(bytes);
    }

    /**
     * {@inheritDoc}
     *
     * @param obj {@inheritDoc}
     * @return {@inheritDoc}
     */
    public byte[] bytesFromObject(Object obj) {
        return encodeBytes((BigInteger) obj);
    }
}
