/*
 * Tests whether a converter exists for a class and returns one.
 */
package com.zenvavio.transformer.externalobjects.plugins;

public interface SimpleObjectConverterFactory {
    boolean canProvideSOCForClass(Class clazz);
    SimpleObjectConverter getSOCForClass(Class clazz);
}
