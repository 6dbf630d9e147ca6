/*
 * Converters whose transformer type is Boolean pass values through unchanged to a Boolean external
 * property. The primitive subclass differs only in reporting boolean.class as its external class.
 */
package com.zenvavio.transformer.externalobjects.socs;

public abstract class BooleanBOT<E> extends SOCImplementingTBean<Boolean,E>
{
    public BooleanBOT()
    {
    }

    @Override
    public Class<Boolean> getBotClass() {
        return Boolean.class;
    }

    public static class ToBoolean extends BooleanBOT<Boolean>
    {

        @Override
        public Boolean transformerFromExternalObject(Boolean externalObject) {
            return externalObject;
        }

        @Override
        public Boolean externalObjectFromTransformer(Boolean transformerObject) {
            return transformerObject;
        }

        @Override
        public Class<Boolean> getExternalObjectClass() {
            return Boolean.class;
        }
    }

    public static class ToPrimitiveBoolean extends ToBoolean
    {
        @Override
        public Class<Boolean> getExternalObjectClass() {
            // The primitive class is accepted as Class<Boolean>, so the inherited identity test in
            // canProvideSOCForClass matches boolean properties but not Boolean ones.
            return boolean.class;
        }
    }
}
