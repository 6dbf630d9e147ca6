/*
 * Getter that reads a value from a given object and returns it as an Object.
 */
package com.zenvavio.transformer.externalobjects.plugins;

public interface FieldGetter extends Getter {

  public Object getValue(Object object);

}
