/*
 * Passes byte arrays between the transformer and the external object unchanged, returning the same
 * array reference in both directions, so edits through one side show on the other.
 */
package com.zenvavio.transformer.externalobjects.socs;

public class ByteArrayAndBinaryBOT extends SOCImplementingTBean<byte[], byte[]>
{
    public ByteArrayAndBinaryBOT()
    {
        
    }

    @Override
    public Object transformerFromExternalObject(byte[] externalObject) {
       return externalObject;
    }

    @Override
    public byte[] externalObjectFromTransformer(byte[] transformerObject) {
       return transformerObject;
    }

    @Override
    public Class<byte[]> getBotClass() {
        return byte[].class;
    }

    @Override
    public Class<byte[]> getExternalObjectClass() {
        return byte[].class;
    }
}
