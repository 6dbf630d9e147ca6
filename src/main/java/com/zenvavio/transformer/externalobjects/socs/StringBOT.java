/*
 * Converters whose transformer type is String. ToString passes strings through unchanged, while
 * ToCharArray copies between String and char[], mapping null to null.
 */
package com.zenvavio.transformer.externalobjects.socs;

public abstract class StringBOT<E> extends SOCImplementingTBean<String,E>
{
    public StringBOT()
    {
        
    }

    @Override
    public Class<String> getBotClass() {
        return String.class;
    }

    public static class ToString extends StringBOT<String>
    {
        @Override
        public Class<String> getExternalObjectClass() {
            return String.class;
        }

        @Override
        public Object transformerFromExternalObject(String externalObject) {
            return externalObject;
        }

        @Override
        public String externalObjectFromTransformer(String transformerObject) {
            return transformerObject;
        }
    }

    public static class ToCharArray extends StringBOT<char[]>
    {
        @Override
        public Class<char[]> getExternalObjectClass() {
            return char[].class;
        }

        @Override
        public String transformerFromExternalObject(char[] externalObject) {
            // new String copies the array, so later edits to the char array do not change the
            // transformer value.
            return externalObject == null ? null : new String(externalObject);
        }

        @Override
        public char[] externalObjectFromTransformer(String transformerObject) {
            // toCharArray returns a new array on each call.
            return transformerObject == null ? null : transformerObject.toCharArray();
        }
    }
}
