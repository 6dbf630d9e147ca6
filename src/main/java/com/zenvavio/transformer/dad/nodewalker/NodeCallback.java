package com.zenvavio.transformer.dad.nodewalker;

import com.zenvavio.transformer.dad.DadNode;

/**
 * Class to implement to receive call backs from the NodeWalker
 * 
 *
 */
public class NodeCallback
{
  /**
   * Process node before traversing any children - return true to include
   * children
   * 
   * @param node The node being visited
   * @param ancestors The hierarchical ancestor path to node. The last node is
   * node's immediate parent.
   */
  public boolean processPreChildren(DadNode node, AncestorNodes ancestors)
  {
    // Returning false skips every child, but processPostChildren is still called for the node.
    return true;
  }

  /**
   * Process node after returning from visiting all children of node
   * 
   * @param node The node being visited
   * @param ancestors The hierarchical ancestor path to node. The last node is
   * node's immediate parent.
   */
  public void processPostChildren(DadNode node, AncestorNodes ancestors)
  {
  }

  /**
   * Process a child node - any operation on children can be done here.
   * 
   * @param node The leaf node being processed
   * @param ancestors The hierarchical ancestor path to node. The last node is
   * node's immediate parent.
   */
  public void processLeaf(DadNode node, AncestorNodes ancestors)
  {
  }
  
  /**
   * NodeWalker will make a call here on detecting an infinite processing loop
   * based on the container/child relationship. For example:
   * 
   * Definitions.OrderOut.RequestIdentifiers.BotOrder.UserAreaOut.ContractData1.EmissionBasisData.BasisFactorStruct.BasisFactorData.ContainerElement.BasisFactorStruct
   * 
   * would be a guaranteed infinite loop. 
   * 
   * TODO: In practice loops must escape loop containment hierarchies by conditional
   * processing in the callback (e.g. only process a limited number iterations 
   * of a particular hierarchy, etc.)
   * 
   * @param path The container hierarchy 
   */
  public void infiniteLoopNotification(AncestorNodes path)
  {
  }
}
