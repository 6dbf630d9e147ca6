package com.zenvavio.transformer.tbeans.testers.dataregion;

public class XMLSerializationInstruction extends MomNodeSerializationInstruction
{

    public final short _formatOption;
    public XMLSerializationInstruction(short formatOption)
    {
        // Only the listed format options are accepted; any other value fails at construction
        // rather than when formatting.
        switch (formatOption)
        {
            case 0:
            case 1:
            case 2:
            case 5:
            case 6:
                _formatOption = formatOption;
                break;
            default:
                throw new IllegalArgumentException("Unsupported formatOption " + formatOption);
        }
    }

    @Override
    public Type getType()
    {
        return Type.XML;
    }

}
