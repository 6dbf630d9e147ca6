package com.zenvavio.transformer.mom;

/**
 * Interface to allow formatter to use property values from the tree being passed in to a Parse Action
 * @tgInternal
 */
public interface IParseState
{
  /**
   * Node whose property values the parser reads.
   */
  EmulatesMomNode getContextNode();
  IParseState copyConstruct();
}
