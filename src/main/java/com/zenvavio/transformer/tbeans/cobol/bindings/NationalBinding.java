/*
 * Supplies only the byte length of a national field, computed from its picture; both conversion
 * methods throw IllegalStateException, so the values themselves must be converted elsewhere.
 */
package com.zenvavio.transformer.tbeans.cobol.bindings;

import com.legstar.coxb.convert.CobolConversionException;
import com.legstar.coxb.impl.CNationalBinding;
import com.zenvavio.transformer.mom.BotConstructionException;
import com.zenvavio.transformer.tbeans.cobol.legstar.model.XsdDataItem;

public class NationalBinding extends MainframeBytesToJavaObjectBinding<String> {
    public NationalBinding(XsdDataItem cobolElement) {
        super(cobolElement, CNationalBinding.calcNationalByteLength(cobolElement.getPicture()));
    }

    @Override
    public String fromBytes(byte[] bytes) throws BotConstructionException, CobolConversionException {
        throw new IllegalStateException("Should use National Converter");
    }

    /**
     * toBytes calls this only for a non-null object and does not catch IllegalStateException, so
     * the exception reaches the caller, while a null object still yields a zero-filled buffer.
     */
    @Override
    protected void toByteArray(String object, byte[] byteArray) throws CobolConversionException {
        throw new IllegalStateException("Should use National Converter");
    }
}
