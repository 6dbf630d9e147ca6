/*
 * Gives true when s contains pattern anywhere in it, which includes the case of an empty pattern.
 */
package com.zenvavio.transformer.tbeans.deciders;

public class Contains extends StringDecider {
  public Contains() {
    super();
  }

  protected boolean decide(String s, String pattern) {
    return s.contains(pattern);
  }
}
