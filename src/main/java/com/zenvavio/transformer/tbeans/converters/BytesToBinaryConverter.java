package com.zenvavio.transformer.tbeans.converters;

/**
 * This converter handles conversion of raw byte arrays to byte array
 * BOTs.
 */
public class BytesToBinaryConverter
    extends AbstractBase16Converter {

    /**
     * Return true
     *
     * @return The value <code>true</code>
     */
    public boolean prefersBinaryContent() {
        // Returning true asks for raw bytes rather than text for this converter.
        return true;
    }
}
