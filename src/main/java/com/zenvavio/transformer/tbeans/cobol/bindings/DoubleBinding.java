/*
 * Converts a COBOL double-precision float field to and from BigDecimal through the LegStar double
 * converter, with a width the library reports without needing the item's picture.
 */
package com.zenvavio.transformer.tbeans.cobol.bindings;

import com.legstar.coxb.convert.CobolConversionException;
import com.legstar.coxb.convert.simple.CobolDoubleSimpleConverter;
import com.legstar.coxb.impl.CDoubleBinding;
import com.zenvavio.transformer.tbeans.cobol.legstar.model.XsdDataItem;

import java.math.BigDecimal;

public class DoubleBinding extends MainframeBytesToJavaObjectBinding<BigDecimal> {
    public DoubleBinding(XsdDataItem cobolElement) {
        super(cobolElement, CDoubleBinding.calcDoubleByteLength());
    }

    @Override
    public BigDecimal fromBytes(byte[] bytes) throws CobolConversionException {
        // BigDecimal.valueOf takes the double's canonical string form, so a decoded 0.1d gives the
        // BigDecimal 0.1 rather than its exact binary expansion.
        return BigDecimal.valueOf(CobolDoubleSimpleConverter.fromHostSingle(getByteLength(), bytes, 0).doubleValue());
    }

    @Override
    protected void toByteArray(BigDecimal object, byte[] byteArray) throws CobolConversionException {
        // doubleValue drops any digits beyond double precision before the value is encoded at
        // offset 0.
        CobolDoubleSimpleConverter.toHostSingle(object.doubleValue(), byteArray, 0);
    }
}
