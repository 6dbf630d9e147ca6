/*
 * Reports a converter's external class, transformer class and configured name.
 */
package com.zenvavio.transformer.externalobjects.plugins;

public interface PrimitiveBOTDetails {
    public Class<?> getExternalObjectClass();
    public Class<?> getBotClass();
    public String getConverterName();
}
