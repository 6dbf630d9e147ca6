/*
 * Declares an interface that adds no members to ComplexContentInterface.
 */
package com.zenvavio.transformer.dad;

public interface ConcreteModelForAbstractType
  extends ComplexContentInterface
{
}
