/*
 * Gives true when s ends with pattern, which includes the case of an empty pattern.
 */
package com.zenvavio.transformer.tbeans.deciders;

public class EndsWith extends StringDecider {
  public EndsWith() {
    super();
  }

  protected boolean decide(String s, String pattern) {
    return s.endsWith(pattern);
  }
}
