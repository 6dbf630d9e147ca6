/*
 * A ValidatedMessage that carries a text payload, which stays null until setText is called.
 */
package com.zenvavio.transformer.exposedservices;

public class ValidatedStringMessage extends ValidatedMessage {

  private String text;

  public ValidatedStringMessage() {
    super();
  }

  public String getText() {
    return text;
  }

  public void setText(String text) {
    this.text = text;
  }

}
