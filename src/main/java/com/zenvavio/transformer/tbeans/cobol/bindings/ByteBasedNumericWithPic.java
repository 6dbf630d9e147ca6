/*
 * Serves as the base for numeric fields sized from a picture. Subclasses decode and encode a
 * BigDecimal, and an adapter picked once in the constructor maps that BigDecimal to and from the
 * Java value callers see. Items with no fraction digits exchange BigInteger values, and items with
 * fraction digits exchange BigDecimal values at the picture's scale.
 */
package com.zenvavio.transformer.tbeans.cobol.bindings;

import com.legstar.coxb.convert.CobolConversionException;
import com.zenvavio.transformer.mom.BotConstructionException;
import com.zenvavio.transformer.tbeans.cobol.legstar.model.XsdDataItem;

import java.math.BigDecimal;
import java.math.BigInteger;

public abstract class ByteBasedNumericWithPic extends MainframeBytesToJavaObjectBinding<Object> {

    DecimalToBOTAdapter _decimalToBOTAdapter;

    ByteBasedNumericWithPic(XsdDataItem cobolElement, int width) {
        super(cobolElement, width);
        // For example, 0 fraction digits gives the shared INTEGER adapter, and 2 fraction digits
        // gives a scaling adapter that writes values at scale 2.
        this._decimalToBOTAdapter = cobolElement.getFractionDigits() == 0 ? INTEGER : new DecimalScalingAdapter(cobolElement.getFractionDigits());
    }

    protected abstract BigDecimal bigDecimalFromBytes(byte[] bytes) throws CobolConversionException;
    protected abstract void bigDecimalToByteArray(BigDecimal object, byte[] byteArray) throws CobolConversionException;

    @Override
    public final Object fromBytes(byte[] bytes) throws CobolConversionException, BotConstructionException {
        return _decimalToBOTAdapter.decimalToBOT(bigDecimalFromBytes(bytes));
    }

    /**
     * The adapter casts the object, so it must be a BigInteger for integer fields and a BigDecimal
     * otherwise; a wrong type raises ClassCastException, which toBytes does not catch.
     */
    @Override
    protected void toByteArray(Object object, byte[] byteArray) throws CobolConversionException {
        bigDecimalToByteArray(_decimalToBOTAdapter.decimalFromBOT(object), byteArray);
    }

    interface DecimalToBOTAdapter {
        Object decimalToBOT(BigDecimal decimal) throws BotConstructionException;
        BigDecimal decimalFromBOT(Object bot);
    }

    private static class DecimalScalingAdapter implements DecimalToBOTAdapter {

        private int _fractionDigits;

        DecimalScalingAdapter(int fractionDigits) {
            _fractionDigits = fractionDigits;
        }

        @Override
        public BigDecimal decimalToBOT(BigDecimal decimal) throws BotConstructionException {
            return decimal;
        }

        @Override
        public BigDecimal decimalFromBOT(Object bot) {
            // setScale without a rounding mode throws ArithmeticException when digits would be
            // lost: with 2 fraction digits, 1.5 becomes 1.50 but 1.234 throws, and toBytes then
            // returns the zero-filled buffer.
            return ((BigDecimal) bot).setScale(_fractionDigits);
        }
    }

    static final DecimalToBOTAdapter INTEGER = new DecimalToBOTAdapter() {
        @Override
        public BigInteger decimalToBOT(BigDecimal decimal) throws BotConstructionException {
            try {
                // Exact conversion turns 12.00 into 12 but rejects 12.5, whose ArithmeticException
                // is rethrown as a BotConstructionException.
                return decimal.toBigIntegerExact();
            } catch (ArithmeticException e) {
                throw new BotConstructionException(e.getMessage());
            }
        }

        @Override
        public BigDecimal decimalFromBOT(Object bot) {
            return new BigDecimal((BigInteger) bot);
        }
    };
}
