/*
 * Converts COBOL zoned-decimal fields between host bytes and BigDecimal through the LegStar
 * zoned-decimal converter, passing the item's sign layout in both directions. The width depends on
 * the total digits and on whether the sign has a byte of its own. The sign byte values come from
 * the host context for one fixed EBCDIC code page.
 */
package com.zenvavio.transformer.tbeans.cobol.bindings;

import com.legstar.coxb.convert.CobolConversionException;
import com.legstar.coxb.convert.simple.CobolZonedDecimalSimpleConverter;
import com.legstar.coxb.host.HostContext;
import com.legstar.coxb.impl.CZonedDecimalBinding;
import com.zenvavio.transformer.tbeans.cobol.legstar.model.XsdDataItem;

import java.math.BigDecimal;

public class ZonedDecimalBinding extends ByteBasedNumericWithPic {
    /**
     * This Java charset name is used only to look up the host's sign byte values in both
     * conversions.
     */
    public static final String EBCDIC_CHARSET_NAME = "IBM01140";

    public ZonedDecimalBinding(XsdDataItem cobolElement) {
        // The width takes both the total digits and the separate-sign flag, since a separate sign
        // occupies a byte of its own.
        super(cobolElement,
                CZonedDecimalBinding.calcZonedDecimalByteLength(
                        cobolElement.getTotalDigits(),
                        cobolElement.isSignSeparate()));
    }

    @Override
    protected BigDecimal bigDecimalFromBytes(byte[] bytes) throws CobolConversionException {
        // The signed, separate and leading flags together fix where the sign sits: inside a digit
        // byte or in its own byte, at the front or at the end.
        return CobolZonedDecimalSimpleConverter.fromHostSingle(
                getByteLength(), _xdi.getTotalDigits(), _xdi.getFractionDigits(),
                _xdi.isSigned(),
                _xdi.isSignSeparate(),
                _xdi.isSignLeading(),
                bytes,
                0,
                HostContext.getHostIntegerSigns(EBCDIC_CHARSET_NAME));
    }

    @Override
    protected void bigDecimalToByteArray(BigDecimal object, byte[] byteArray) throws CobolConversionException {
        // Writing passes the same layout flags and sign table as reading, plus a value the base
        // class has already set to the fraction-digit scale.
        CobolZonedDecimalSimpleConverter.toHostSingle(
                object,
                getByteLength(),
                _xdi.getTotalDigits(),
                _xdi.getFractionDigits(),
                _xdi.isSigned(),
                _xdi.isSignSeparate(),
                _xdi.isSignLeading(),
                byteArray,
                0,
                HostContext.getHostIntegerSigns(EBCDIC_CHARSET_NAME));
    }

}
