/*
 * Writes a value by reflectively calling the stored one-argument method with the target and value.
 * Access failures become RuntimeException, and the method's own exceptions go to
 * ReflectionUtils.rethrowInvocationTargetException. invokeMethod is the override point for
 * subclasses.
 */
package com.zenvavio.transformer.externalobjects.plugins;

import com.zenvavio.transformer.util.ReflectionUtils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class FieldSetterByMethod implements FieldSetter {

  // instance fields
  protected Method _method;

  public FieldSetterByMethod(Method method) {
    _method = method;
  }

  // ======= implementation of FieldSetter interface =======

  public void setValue(Object object, Object value) {
    try {
      invokeMethod(object, value);
    } catch (IllegalAccessException e) {
      throw new RuntimeException(e);
    } catch (InvocationTargetException e) {
      ReflectionUtils.rethrowInvocationTargetException(e);
      // Covers the case where the rethrow call returns instead of throwing.
      throw new IllegalStateException("rethrowInvocationTargetException failed");
    }
  }

  // ======= protected methods =======

  protected void invokeMethod(Object object, Object value) throws IllegalAccessException, InvocationTargetException {
    _method.invoke(object, value);
  }

}
