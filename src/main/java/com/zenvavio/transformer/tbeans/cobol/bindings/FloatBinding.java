/*
 * Converts a COBOL single-precision float field to and from BigDecimal through the LegStar float
 * converter, with a width the library reports without needing the item's picture.
 */
package com.zenvavio.transformer.tbeans.cobol.bindings;

import com.legstar.coxb.convert.CobolConversionException;
import com.legstar.coxb.convert.simple.CobolFloatSimpleConverter;
import com.legstar.coxb.impl.CFloatBinding;
import com.zenvavio.transformer.mom.BotConstructionException;
import com.zenvavio.transformer.tbeans.cobol.legstar.model.XsdDataItem;

import java.math.BigDecimal;

public class FloatBinding extends MainframeBytesToJavaObjectBinding<BigDecimal> {

    public FloatBinding(XsdDataItem cobolElement) {
        super(cobolElement, CFloatBinding.calcFloatByteLength());
    }

    @Override
    public BigDecimal fromBytes(byte[] bytes) throws BotConstructionException, CobolConversionException {
        // The float is widened to double before BigDecimal.valueOf, so a decoded 0.1f becomes
        // 0.10000000149011612 rather than 0.1.
        return BigDecimal.valueOf(CobolFloatSimpleConverter.fromHostSingle(getByteLength(), bytes, 0).floatValue());
    }

    @Override
    protected void toByteArray(BigDecimal object, byte[] byteArray) throws CobolConversionException {
        // floatValue keeps only float precision, so values with more or finer digits lose them
        // before being written.
        CobolFloatSimpleConverter.toHostSingle(object.floatValue(), byteArray, 0);
    }

}
