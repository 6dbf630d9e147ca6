/*
 * Converters from a BigDecimal transformer value to BigDecimal, Float or Double external values,
 * plus primitive float and double variants. Each subclass supplies only convertNumeric and its
 * external class. The reverse direction, inherited from NumericBOT, hands the external value back
 * unchanged.
 */
package com.zenvavio.transformer.externalobjects.socs;

import java.math.BigDecimal;

public abstract class DecimalBOT<E> extends NumericBOT<BigDecimal,E>
{
    public DecimalBOT()
    {
    }

    @Override
    public Class<BigDecimal> getBotClass() {
        return BigDecimal.class;
    }

    public static class ToBigDecimal extends DecimalBOT<BigDecimal>
    {

        @Override
        protected BigDecimal convertNumeric(BigDecimal transformerObject) {
            return transformerObject;
        }

        @Override
        public Class<BigDecimal> getExternalObjectClass() {
            return BigDecimal.class;
        }
    }

    public static class ToFloat extends DecimalBOT<Float>
    {
        @Override
        public Class<Float> getExternalObjectClass() {
            return Float.class;
        }

        @Override
        protected Float convertNumeric(BigDecimal transformerObject) {
            // floatValue rounds to the nearest float and turns magnitudes beyond Float.MAX_VALUE
            // into infinity rather than failing, so 1E39 becomes Infinity.
            return transformerObject == null ? null : transformerObject.floatValue();
        }
    }

    public static class ToPrimitiveFloat extends ToFloat
    {
        @Override
        public Class<Float> getExternalObjectClass() {
            // Reuses ToFloat's conversion and differs only in the class it is matched against.
            return float.class;
        }
    }

    public static class ToDouble extends DecimalBOT<Double>
    {
        @Override
        protected Double convertNumeric(BigDecimal transformerObject) {
            // doubleValue rounds in the same way, so 1E309 becomes Infinity without any
            // DataException.
            return transformerObject == null ? null :  transformerObject.doubleValue();
        }

        @Override
        public Class<Double> getExternalObjectClass() {
            return Double.class;
        }
    }

    public static class ToPrimitiveDouble extends ToDouble
    {
        @Override
        public Class<Double> getExternalObjectClass() {
            return double.class;
        }
    }
}
