/*
 * Represents a path of DadNodes as a chain of links. Each link holds one node and points to the
 * path before it, and the chain ends in an empty link with no node and a count of zero. Extending
 * a path adds a new link that shares the old chain, and each link stores its own count. Readers
 * walk from the last node back toward the root and stop at the empty link.
 */
package com.zenvavio.transformer.dad.nodewalker;

import com.zenvavio.transformer.dad.DadNode;

/**
 * Class for encapsulating a path of ancestors, built as a single linked list
 * 
 * 
 */
public class AncestorNodes
{
  private AncestorNodes _parentPath;
  private DadNode _lastPathComponent;
  private int _pathCount;

  public AncestorNodes()
  {
    _parentPath = null;
    _lastPathComponent = null;
    _pathCount = 0;
  }

  /**
   * Builds a one-node path whose parent is a fresh empty link, so walks that stop on a null node
   * end there.
   */
  public AncestorNodes(DadNode parent)
  {
    _parentPath = new AncestorNodes();
    _lastPathComponent = parent;
    _pathCount = 1;
  }

  public AncestorNodes(AncestorNodes ancestors, DadNode parent)
  {
    _parentPath = ancestors;
    _lastPathComponent = parent;
    // Needs a non-null ancestors chain; the count is one more than the prefix's, so a prefix of 2
    // gives 3.
    _pathCount = _parentPath._pathCount + 1;
  }

  public DadNode[] getPath()
  {
    // For A, B, C the count is 3, and the loop writes C, B and A into slots 2, 1 and 0.
    int i = getPathCount();
    DadNode[] result = new DadNode[i];

    // The links run from the last component back to the root, so fill the
    // array from the end.
    for (AncestorNodes path = this; path._lastPathComponent != null; path = path._parentPath)
      result[--i] = path._lastPathComponent;

    return result;
  }

  public DadNode getLastPathComponent()
  {
    return _lastPathComponent;
  }

  public AncestorNodes getParent()
  {
    return _parentPath;
  }

  public int getPathCount()
  {
    return _pathCount;
  }

  public DadNode getPathComponent(int element)
  {
    int pathLength = getPathCount();
    if (element < 0 || element >= pathLength)
      throw new IllegalArgumentException("Index " + element
          + " is out of the specified range");
    AncestorNodes path = this;
    // Steps back pathLength - 1 - element links; with 3 nodes, element 0 takes two steps to reach
    // A.
    for (int i = pathLength - 1; i != element; i--)
      path = path._parentPath;

    return path._lastPathComponent;
  }

  public boolean contains(DadNode node)
  {
    for (AncestorNodes path = this; path != null; path = path._parentPath)
      if (path._lastPathComponent == node)
        return true;

    return false;
  }

  public boolean hasSameLastPathComponents(AncestorNodes other)
  {
    // Nodes are compared by identity, and equal counts let both chains be walked in step down to
    // their empty links.
    if (_pathCount != other._pathCount)
      return false;

    AncestorNodes thisNode = this;
    AncestorNodes otherNode = other;

    // We can compare just as well from the ends, still only n long
    while (thisNode != null)
    {
      if (thisNode._lastPathComponent != otherNode._lastPathComponent)
        return false;
      thisNode = thisNode._parentPath;
      otherNode = otherNode._parentPath;
    }

    return true;
  }

  public String pathToString()
  {
    if (_lastPathComponent == null)
    {
      return "";
    }

    // Inserting each parent at the front yields root-first local names, such as "A, B, C".
    StringBuilder sb = new StringBuilder(_lastPathComponent.getName().getLocalName());

    for (AncestorNodes parentPath = _parentPath; parentPath._lastPathComponent != null; parentPath = parentPath._parentPath)
    {
      sb.insert(0, ", ");
      sb.insert(0, parentPath._lastPathComponent.getName().getLocalName());
    }
    return sb.toString();
  }
}
