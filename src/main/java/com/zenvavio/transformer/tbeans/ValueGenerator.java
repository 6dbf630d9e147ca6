package com.zenvavio.transformer.tbeans;

import com.zenvavio.transformer.dad.ActionRuntime;

/**
 * Base class for TBeans that generate values.
 */
public abstract class ValueGenerator extends TBean {

  /**
   * This TBeans implementations return this type
   *
   * @return the class of the objects created by the Generator
   */
  abstract public Class getObjectClass();

  /**
  * Generates a value.
  *
  * @return the generated object
  */
  abstract public Object generateValue();

  /**
  * Generates a value; by default this calls {@code generateValue()}.
  *
  * @param actionRuntime the current Action Runtime
  * @return the generated object
  */
  public Object generateValue(ActionRuntime actionRuntime) {
    // Subclasses that ignore the runtime need only implement the no-argument form.
    return generateValue();
  }
}
