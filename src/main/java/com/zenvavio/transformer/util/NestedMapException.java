package com.zenvavio.transformer.util;

/**
 * An exception to be thrown from a method which attempts to do something using a NestedMapKey as a parameter and
 * fails for a reason which is not covered by another more specific exception.
 */
public class NestedMapException extends RuntimeException
{
  /**
   * Visible only within this package, so other code can catch it but not throw it.
   */
  NestedMapException(final String text)
  {
    super(text);
  }
}
