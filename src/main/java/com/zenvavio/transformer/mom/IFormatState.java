package com.zenvavio.transformer.mom;

/**
 * Interface to allow formatter to use property values from the tree passed in to a Format Action
 */
public interface IFormatState
{
  /**
   * Node whose property values the formatter reads.
   */
  EmulatesMomNode getContextNode();
}
