/*
 * Reads a value by reflectively calling the stored no-argument method on the target. Access
 * failures become RuntimeException, and exceptions thrown by the method itself go to
 * ReflectionUtils.rethrowInvocationTargetException. Subclasses may override invokeMethod to change
 * the call.
 */
package com.zenvavio.transformer.externalobjects.plugins;

import com.zenvavio.transformer.util.ReflectionUtils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class FieldGetterByMethod implements FieldGetter {

  // instance fields
  protected Method _method;

  public FieldGetterByMethod(Method method) {
    _method = method;
  }

  // ======= implementation of FieldGetter interface =======

  public Object getValue(Object object) {
    try {
      return invokeMethod(object);
    } catch (IllegalAccessException e) {
      throw new RuntimeException(e);
    } catch (InvocationTargetException e) {
      ReflectionUtils.rethrowInvocationTargetException(e);
    }
    // Reached only if the rethrow call returns normally; Java needs a return or throw on this
    // path.
    throw new IllegalStateException("rethrowInvocationTargetException failed");
  }

  // ======= protected methods =======

  protected Object invokeMethod(Object object) throws IllegalAccessException, InvocationTargetException {
    return _method.invoke(object);
  }

}
