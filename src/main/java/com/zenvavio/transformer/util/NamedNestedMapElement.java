package com.zenvavio.transformer.util;

/**
 * A component part of a NestedMap which is aware of its name.
 *
 * @see NestedMap
 * @see NestedMapElement
 *
 */
public interface NamedNestedMapElement extends NestedMapElement
{
  /**
   * @return the name of this object.
   */
  String getName();
}
