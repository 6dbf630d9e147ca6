package com.zenvavio.transformer.mom;

import com.zenvavio.transformer.dad.DadNode;

/**
 * Placeholder for the target of a path step while a property reference is being resolved, allowing the target
 * node or nodeset to be found, created or removed, and giving access to the DadNode that defines it.
 */
public interface IMomPathContextPlaceholder<T>
{
  //
  // Phase 1 - not yet found
  //
  /**
   * If the desired node exists, return it, else return null without creating.
   */
  T get();
  /**
   * If the desired node exists, return it, else create it and return it.
   *
   * @throws MomNodeException
   */
  T getOrCreate(ExceptionMask em) throws MomNodeException;
  //
  // Phase 2 - resolved at least in part
  //
  /**
   * If the desired node exists remove it, else no-op.
   */
  void remove(ExceptionMask em) throws MomNodeException;
  /**
   * Returns the effective DadNode reference for the node or nodeset this placeholder manages.
   */
  DadNode getDadNode();
  /**
   * Permits a more precise definition to be provided at a time subsequent to the creation of the placeholder.
   */
  void narrowDadNode(DadNode dn);
  /**
   * Returns the object that provides the root of the context, or null if there is none.
   */
  Object getRoot();
}
