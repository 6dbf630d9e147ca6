/*
 * A serialization instruction that marks output as XML and carries one XMLSerializer format
 * option, checked in the constructor.
 */
package com.zenvavio.transformer.tbeans.testers.dataregion;

import com.zenvavio.transformer.util.XMLSerializer;

public class XMLSerializationInstruction extends MomNodeSerializationInstruction
{

    public final short _formatOption;
    public XMLSerializationInstruction(short formatOption)
    {
        // Only the five listed XMLSerializer constants are accepted; any other short throws
        // IllegalArgumentException and no instance is created.
        switch (formatOption)
        {
            case XMLSerializer.SERIALIZE_UNFORMATTED:
            case XMLSerializer.SERIALIZE_FORMATTED:
            case XMLSerializer.SERIALIZE_AS_FRAGMENT:
            case XMLSerializer.SERIALIZE_FORMATTED_WITH_NO_PREFIX:
            case XMLSerializer.SERIALIZE_UNFORMATTED_WITH_NO_PREFIX:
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
