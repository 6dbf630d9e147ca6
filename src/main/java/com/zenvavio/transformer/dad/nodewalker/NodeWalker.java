package com.zenvavio.transformer.dad.nodewalker;

import com.zenvavio.transformer.dad.ComplexContentInterface;
import com.zenvavio.transformer.dad.DadNode;

/**
 * Recursively walks a DadNode hierarchy
 * 
 * Calls back to NodeCallback to allow client to take appropriate action on each
 * node visited.
 * 
 * 
 */
public abstract class NodeWalker
{

  private NodeWalker()
  {
  }

  /**
   * Walks a DADNode tree
   * 
   * @param node The DADNode tree to traverse
   * @param callback The call-back object to receive call backs on node visits
   * @param which Specifies which complex content to traverse down, either the
   * schema or application complex content
   */
  public static void walk(DadNode node, NodeCallback callback,
      short which)
  {
    // The top node starts with an empty ancestor path, so its callbacks see a path count of zero.
    walk(node, new AncestorNodes(), callback, which);
  }

  /**
   * The recursive workhorse.
   * 
   * @param node The current node under visit
   * @param ancestors The path for the parent of node, last element is node's
   * immediate parent
   * @param callback The call-back object to receive call backs on node visits
   * @param which Specifies which complex content to traverse down, either the
   * schema or application complex content
   */
  private static void walk(DadNode node, AncestorNodes ancestors,
      NodeCallback callback, short which)
  {
    ComplexContentInterface complex = node.dgetComplexContent(which);
    if (complex == null)
    {
      callback.processLeaf(node, ancestors);
    }
    else
    {
      if (callback.processPreChildren(node, ancestors))
      {
        // The path passed to children includes this node, so a child that is its own container is
        // caught by contains.
        AncestorNodes ancestorsAndSelf = new AncestorNodes(ancestors, node);
        int count = complex.dgetChildCount();
        for (int i = 0; i < count; i++)
        {
          DadNode child = complex.dgetChild(i);
          // Guard against an infinite loop based on container hierarchy.
          if (!ancestorsAndSelf.contains(child))
          {
            walk(child, ancestorsAndSelf, callback, which);
          }
          else
          {
            callback.infiniteLoopNotification(ancestorsAndSelf);
          }
        }
      }
      // Runs whether or not children were visited, and is never called for leaves.
      callback.processPostChildren(node, ancestors);
    }
  }
}
