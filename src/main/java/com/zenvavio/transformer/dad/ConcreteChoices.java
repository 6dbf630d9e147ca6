package com.zenvavio.transformer.dad;

/**
 * Interface representing the model shown by the
 * concrete choices dialog.
 *
 */
public interface ConcreteChoices
    extends ViewOnlyDadNode
{
}
