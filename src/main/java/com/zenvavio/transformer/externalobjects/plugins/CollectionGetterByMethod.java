/*
 * Reads a collection property by invoking the method-based getValue of FieldGetterByMethod and
 * casting the result to Collection.
 */
package com.zenvavio.transformer.externalobjects.plugins;

import java.lang.reflect.Method;
import java.util.Collection;

public class CollectionGetterByMethod extends FieldGetterByMethod
		implements CollectionGetter {
  public CollectionGetterByMethod(Method method) {
    super(method);
  }
  public Collection getCollection(Object target) {
    return (Collection)getValue(target);
  }
}
