/*
 * A ValidatedMessage carrying one payload of any type, which stays null until setObject is called.
 */
package com.zenvavio.transformer.exposedservices;

public class ValidatedObjectMessage extends ValidatedMessage {

  private Object object;

  public ValidatedObjectMessage() {
    super();
  }

  public Object getObject() {
    return object;
  }

  public void setObject(Object object) {
    this.object = object;
  }

}
