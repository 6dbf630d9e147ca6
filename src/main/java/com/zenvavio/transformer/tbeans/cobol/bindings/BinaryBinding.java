/*
 * Converts COBOL binary integer and fixed-point fields between host bytes and Java numbers by
 * delegating to the LegStar simple binary converter, while the base class turns the decoded
 * BigDecimal into the value handed to callers.
 */
package com.zenvavio.transformer.tbeans.cobol.bindings;

import com.legstar.coxb.convert.CobolConversionException;
import com.legstar.coxb.convert.simple.CobolBinarySimpleConverter;
import com.legstar.coxb.impl.CBinaryBinding;
import com.zenvavio.transformer.tbeans.cobol.legstar.model.XsdDataItem;

import java.math.BigDecimal;

public class BinaryBinding extends ByteBasedNumericWithPic {
    public BinaryBinding(XsdDataItem cobolElement) {
        // The field width comes from the library's length rule for the item's total digits and is
        // fixed here for the life of the binding.
        super(cobolElement, CBinaryBinding.calcBinaryByteLength(cobolElement.getTotalDigits()));
    }

    @Override
    protected BigDecimal bigDecimalFromBytes(byte[] bytes) throws CobolConversionException {
        return CobolBinarySimpleConverter.fromHostSingle(
                getByteLength(), _xdi.isSigned(),
                _xdi.getTotalDigits(), _xdi.getFractionDigits(), bytes, 0);
    }

    /**
     * Only the length and the sign go to the writer, because the base class has already set the
     * value to the field's scale before calling this.
     */
    @Override
    protected void bigDecimalToByteArray(BigDecimal object, byte[] byteArray) throws CobolConversionException {
        CobolBinarySimpleConverter.toHostSingle(object, getByteLength(), _xdi.isSigned(), byteArray, 0);
    }

}
