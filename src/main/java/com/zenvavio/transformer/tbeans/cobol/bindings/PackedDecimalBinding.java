/*
 * Converts COBOL packed-decimal fields between host bytes and BigDecimal with the LegStar
 * packed-decimal converter, and lets the base class map results to BigInteger or a scaled
 * BigDecimal. The width is derived from the total digits alone, and both directions work from
 * offset 0 of the given array.
 */
package com.zenvavio.transformer.tbeans.cobol.bindings;

import com.legstar.coxb.convert.CobolConversionException;
import com.legstar.coxb.convert.simple.CobolPackedDecimalSimpleConverter;
import com.legstar.coxb.impl.CPackedDecimalBinding;
import com.zenvavio.transformer.tbeans.cobol.legstar.model.XsdDataItem;

import java.math.BigDecimal;

public class PackedDecimalBinding extends ByteBasedNumericWithPic {
    public PackedDecimalBinding(XsdDataItem cobolElement) {
        super(cobolElement, CPackedDecimalBinding.calcPackedDecimalByteLength(cobolElement.getTotalDigits()));
    }

    @Override
    protected BigDecimal bigDecimalFromBytes(byte[] bytes) throws CobolConversionException {
        // Decoding passes the length and the total and fraction digits, but no signed flag.
        return CobolPackedDecimalSimpleConverter.fromHostSingle(
                getByteLength(), _xdi.getTotalDigits(), _xdi.getFractionDigits(), bytes, 0);
    }

    @Override
    protected void bigDecimalToByteArray(BigDecimal object, byte[] byteArray) throws CobolConversionException {
        // Writing adds the signed flag, and it receives a value the base class has already set to
        // the fraction-digit scale.
        CobolPackedDecimalSimpleConverter.toHostSingle(
                object,
                getByteLength(),
                _xdi.getTotalDigits(),
                _xdi.getFractionDigits(),
                _xdi.isSigned(),
                byteArray,
                0);
    }
}
