/*
 * Passes raw bytes through unchanged for octet-stream, index and pointer-like fields, with the
 * width sized by the library from the picture and the COBOL usage.
 */
package com.zenvavio.transformer.tbeans.cobol.bindings;

import com.legstar.coxb.convert.CobolConversionException;
import com.legstar.coxb.impl.COctetStreamBinding;
import com.zenvavio.transformer.mom.BotConstructionException;
import com.zenvavio.transformer.tbeans.cobol.legstar.model.XsdDataItem;

public class OctetStreamBinding extends MainframeBytesToJavaObjectBinding<byte[]> {
    public OctetStreamBinding(XsdDataItem cobolElement) {
        // A null usage is replaced by the string UNKNOWN before the length is computed.
        super(cobolElement,
                COctetStreamBinding.calcOctetStreamByteLength(
                        cobolElement.getPicture(),
                        cobolElement.getUsageForCobol() != null ? cobolElement.getUsageForCobol() : "UNKNOWN"));
    }

    @Override
    public byte[] fromBytes(byte[] bytes) throws BotConstructionException, CobolConversionException {
        // The caller's own array is returned, with no copy and no length check.
        return bytes;
    }

    @Override
    protected void toByteArray(byte[] object, byte[] byteArray) throws CobolConversionException {
        // For example, with a 4-byte field a 6-byte input keeps only its first 4 bytes, and a
        // 2-byte input leaves bytes 2 and 3 zero.
        int length = Math.min(object.length, byteArray.length);
        System.arraycopy(object, 0, byteArray, 0, length);
    }
}
