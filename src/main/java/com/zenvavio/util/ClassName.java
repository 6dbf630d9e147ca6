/*
 * Returns a class name without its package: the text after the last dot, or the whole name when
 * there is no dot.
 */
package com.zenvavio.util;

public class ClassName {

    private ClassName() {
    }

    public static String getUnqualifiedClassName(Object o) {
        return getUnqualifiedClassName(o.getClass());
    }

    public static String getUnqualifiedClassName(Class clazz) {
        String className = clazz.getName();
        className = className.substring(className.lastIndexOf('.') + 1);
        return className;
    }

}
