/*
 * Holds the metadata for one field of an external class: its name, value class, whether it is a
 * collection, how to read it, how to write it, and the factory for child objects. The two static
 * helpers build non-collection details that use PUBLIC_CONSTRUCTOR as the child factory. One
 * derives the field from accessor methods and the other from a reflective Field.
 */
package com.zenvavio.transformer.externalobjects.plugins;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class FieldDetailsImpl implements FieldDetails {

  // instance fields
  private String _fieldName;
  private Class _fieldClass;
  private boolean _isCollection;
  private Getter _getter;
  private Setter _setter;
  private ChildObjectFactory _factory;

  public FieldDetailsImpl(String fieldName, Class fieldClass, boolean isCollection, Getter getter, Setter setter, ChildObjectFactory factory) {
    _fieldName = fieldName;
    _fieldClass = fieldClass;
    _isCollection = isCollection;
    _getter = getter;
    _setter = setter;
    _factory = factory;
  }

  // ======= implementation of FieldDetails =======

  public String getFieldName() {
    return _fieldName;
  }

  public Class getFieldClass() {
    return _fieldClass;
  }

  public boolean isCollection() {
    return _isCollection;
  }

  public Getter getGetter() {
    return _getter;
  }

  public Setter getSetter() {
    return _setter;
  }

  public ChildObjectFactory getChildObjectFactory() {
    return _factory;
  }

  // ======= convenience methods to create FieldDetails =======

  public static FieldDetails makeSimpleFieldDetailsByMethod(String fieldName, Method getMethod, Method setMethod) {
    // The getter's return type wins when both methods are given. With only a setter, its first
    // parameter type is used, so a write-only field still gets a class.
    Class fieldClass;
    if (getMethod != null) {
      fieldClass = getMethod.getReturnType();
    } else if (setMethod != null) {
      fieldClass = setMethod.getParameterTypes()[0];
    } else {
      throw new IllegalArgumentException("getMethod and setMethod should not both be null");
    }

    ChildObjectFactory factory = ObjectFactoryByConstructor.PUBLIC_CONSTRUCTOR; // default option expects a parameterless public constructor
    // A missing accessor stays null, so the details can be read-only or write-only.
    FieldGetter getter = getMethod == null ? null : new FieldGetterByMethod(getMethod);
    FieldSetter setter = setMethod == null ? null : new FieldSetterByMethod(setMethod);

    return new FieldDetailsImpl(fieldName, fieldClass, false, getter, setter, factory);
  }

  public static FieldDetails makeSimpleFieldDetailsByField(final Field field) {
    // The Field is never made accessible here, so access to a non-public field fails with
    // IllegalAccessException, rethrown unchecked.
    FieldGetter getter = new FieldGetter() {
      public Object getValue(Object object) {
        try {
          return field.get(object);
        } catch (IllegalAccessException e) {
          throw new RuntimeException(e);
        }
      }
    };

    FieldSetter setter = new FieldSetter() {
      public void setValue(Object object, Object value) {
        try {
          field.set(object, value);
        } catch (IllegalAccessException e) {
          throw new RuntimeException(e);
        }
      }
    };

    ChildObjectFactory factory = ObjectFactoryByConstructor.PUBLIC_CONSTRUCTOR; // default option expects a parameterless public constructor

    return new FieldDetailsImpl(field.getName(), field.getType(), false, getter, setter, factory);
  }

}
