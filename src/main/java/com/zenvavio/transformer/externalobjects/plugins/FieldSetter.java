/*
 * Setter that writes a given value into a given object.
 */
package com.zenvavio.transformer.externalobjects.plugins;

public interface FieldSetter extends Setter {

  public void setValue(Object object, Object value);

}
