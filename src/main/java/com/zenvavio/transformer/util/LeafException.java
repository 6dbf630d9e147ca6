/*
 * Raised when a NestedMapKey resolves to a leaf node.
 */
package com.zenvavio.transformer.util;

public class LeafException extends NestedMapException
{
  LeafException(final String text)
  {
    super("NestedMapKey relates to a leaf node - " + text);
  }
}
