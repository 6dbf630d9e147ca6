/*
 * Discovers bean-style properties of a class by pairing each public method starting with "set"
 * that the class itself declares with every public "get" or "is" method of the same suffix. Each
 * pair becomes a FieldDetails unless the manager ignores its field class. Inherited methods never
 * take part, because getMethods is always called with includeSuperclass false.
 */
package com.zenvavio.transformer.externalobjects.plugins;

import com.zenvavio.transformer.externalobjects.ExternalObjectManager;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class PublicSetAndGetMethodsDiscoverer implements FieldDiscoverer {
    public List<FieldDetails> discoverFields(Class clazz, ExternalObjectManager eom) {
        final Method[] methods = getMethods(clazz, false);
        // find setter and getter pairs
        final List<FieldDetails> fields = new ArrayList<FieldDetails>();

        // go through the methods and find the setter

        for (Method setter : methods) {
            String setterName = setter.getName();
            if (setterName.startsWith("set")) {
                // The suffix is kept exactly as written, so setName gives fieldName "Name" with
                // its capital letter, and a method named just "set" gives an empty suffix that
                // pairs with "get" or "is".
                String fieldName = setterName.substring(3);
                // find the getter to go with it
                for (Method reader : methods) {
                    // note that there could be more than one getter here
                    if (reader.getName().equals("get" + fieldName) || reader.getName().equals("is" + fieldName)) {
                        // Runs once for each matching reader, so a class with both getX and isX
                        // yields two FieldDetails for X.
                        final FieldDetails fd = FieldDetailsImpl.makeSimpleFieldDetailsByMethod(fieldName, reader, setter);
                        final Class fieldClass = fd.getFieldClass();

                        if (!(eom.ignoreFieldOfClass(fieldClass)))
                            fields.add(fd);
                    }
                }
            }
        }
        return fields;
    }

    private static Method[] getMethods(Class clazz, boolean includeSuperclass) {
        Method[] allPublicMethods = clazz.getMethods();

        if (includeSuperclass)
            return allPublicMethods;

        List<Method> list = new ArrayList<Method>(allPublicMethods.length);
        for (Method aMethod : allPublicMethods) {
            // Exact class equality drops public methods inherited from superclasses or interfaces.
            if (aMethod.getDeclaringClass().equals(clazz))
                list.add(aMethod);
        }
        return list.toArray(new Method[list.size()]);
    }
}
