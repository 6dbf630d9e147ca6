/*
 * Converters from a BigInteger transformer value to BigInteger, Integer, Long or Short external
 * values, each with a primitive variant except BigInteger. Subclasses supply convertNumeric and
 * the external class. The reverse direction, inherited from NumericBOT, returns the external value
 * as it is.
 */
package com.zenvavio.transformer.externalobjects.socs;

import java.math.BigInteger;

public abstract class IntegerBOT<E> extends NumericBOT<BigInteger,E>
{
    public IntegerBOT()
    {
    }

    @Override
    public Class<BigInteger> getBotClass() {
        return BigInteger.class;
    }

    public static class ToBigInteger extends IntegerBOT<BigInteger>
    {
        @Override
        protected BigInteger convertNumeric(BigInteger transformerObject) {
            return transformerObject;
        }

        @Override
        public Class<BigInteger> getExternalObjectClass() {
            return BigInteger.class;
        }
    }

    public static class ToInteger extends IntegerBOT<Integer>
    {
        @Override
        public Class<Integer> getExternalObjectClass() {
            return Integer.class;
        }

        @Override
        protected Integer convertNumeric(BigInteger transformerObject) {
            // intValue keeps only the low 32 bits and never throws, so 2147483648 becomes
            // -2147483648 instead of raising a DataException.
            return transformerObject == null ? null : transformerObject.intValue();
        }
    }

    public static class ToPrimitiveInteger extends ToInteger
    {
        @Override
        public Class<Integer> getExternalObjectClass() {
            // Each primitive variant reuses its parent's conversion and only reports the primitive
            // class for exact matching.
            return int.class;
        }
    }

    public static class ToLong extends IntegerBOT<Long>
    {
        @Override
        protected Long convertNumeric(BigInteger transformerObject) {
            // longValue keeps the low 64 bits, so 9223372036854775808 becomes Long.MIN_VALUE.
            return transformerObject == null ? null : 
                transformerObject.longValue();
        }

        @Override
        public Class<Long> getExternalObjectClass() {
            return Long.class;
        }
    }
    
    public static class ToPrimitiveLong extends ToLong
    {
        @Override
        public Class<Long> getExternalObjectClass() {
            return long.class;
        }
    }

    public static class ToShort extends IntegerBOT<Short>
    {
        @Override
        protected Short convertNumeric(BigInteger transformerObject) {
            // intValue cuts the value to 32 bits and the cast cuts it to 16, so 65536 becomes 0
            // and 32768 becomes -32768.
            return transformerObject == null ? null : 
                (short)transformerObject.intValue();
        }

        @Override
        public Class<Short> getExternalObjectClass() {
            return Short.class;
        }
    }
    
    public static class ToPrimitiveShort extends ToShort
    {
        @Override
        public Class<Short> getExternalObjectClass() {
            return short.class;
        }
    }
}
