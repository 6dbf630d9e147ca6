/*
 * Carries three display switches for the internal serialization type, and packs them into a bit
 * mask.
 */
package com.zenvavio.transformer.tbeans.testers.dataregion;

public class InternalSerializationInstruction extends MomNodeSerializationInstruction {
    public final boolean _showExceptions;
    public final boolean _showLineNumbers;
    public final boolean _showOffsets;

    public InternalSerializationInstruction(boolean showExceptions, boolean showLineNumbers, boolean showOffsets) {
        super();
        _showExceptions = showExceptions;
        _showLineNumbers = showLineNumbers;
        _showOffsets = showOffsets;
    }

    @Override
    public Type getType() {
        return Type.INTERNAL;
    }

    /**
     * Bit values are 1 for exceptions, 2 for offsets and 4 for line numbers; for example,
     * exceptions plus line numbers gives 1 | 4 = 5, and all three give 7.
     */
    public int getFlags() {
        int flags = 0;
        if (_showExceptions) {
            flags |= 1;
        }
        if (_showLineNumbers) {
            flags |= 4;
        }
        if (_showOffsets) {
            flags |= 2;
        }
        return flags;
    }
}
