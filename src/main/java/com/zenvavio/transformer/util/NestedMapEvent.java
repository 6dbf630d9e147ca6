/*
 * Describes a change to a NestedMap: the object that raised it, the map that changed, and the
 * child elements inserted or removed. It offers value equality and a readable string form.
 */
package com.zenvavio.transformer.util;

import java.util.Arrays;
import java.util.EventObject;

/**
 * An object describing an event which effects a NestedMap.
 *
 * @see NestedMap
 * @see StringNestedMapEntry
 * @see NestedMapEventListener
 * @see NestedMapEventSource
 */
public class NestedMapEvent extends EventObject
{
  private NestedMap _changed;
  private NestedMapElement[] _children;

  /**
   * Constructor
   *
   * @see NamedNestedMapElement
   * @see StringNestedMapEntry
   */
  public NestedMapEvent(final Object source, final NestedMap changed, final NestedMapElement... children)
  {
    super(source);

    _changed = changed;
    // A null children argument becomes an empty array, so getChildren and toString never see null.
    // A non-null array is kept by reference, so later changes to it show in the event.
    if (children == null)
    {
      _children = new NestedMapElement[0];
    }
    else
    {
      _children = children;
    }
  }

  /**
   * @return the NestedMap being changed.
   */
  public NestedMap getMap()
  {
    return _changed;
  }

  /**
   * @return the child components inserted or removed
   * @see NamedNestedMapElement
   * @see StringNestedMapEntry
   */
  public NestedMapElement[] getChildren()
  {
    return _children;
  }

  /**
   * Equality compares the changed map and the children element by element; the event source is not
   * compared.
   */
  public boolean equals(final Object o)
  {
    if (this==o)
    {
      return true;
    }
    if (o==null || getClass()!=o.getClass())
    {
      return false;
    }

    final NestedMapEvent that = (NestedMapEvent) o;

    if (!_changed.equals(that._changed))
    {
      return false;
    }
    if (!Arrays.equals(_children, that._children))
    {
      return false;
    }

    return true;
  }

  public int hashCode()
  {
    int result = _changed.hashCode();
    result = 31*result + (_children!=null ? Arrays.hashCode(_children) : 0);
    return result;
  }

  /**
   * Produces, for example, "NestedMapEvent (source=S, changed map=M, children=[a, b])".
   */
  public String toString()
  {
    final StringBuilder sb = new StringBuilder(100);
    sb.append("NestedMapEvent (source=");
    sb.append(getSource());
    sb.append(", changed map=");
    sb.append(_changed);
    sb.append(", children=[");
    for (int i=0; i<_children.length; i++)
    {
      sb.append(_children[i]);
      if (i< _children.length-1)
      {
        sb.append(", ");
      }
    }
    sb.append("])");

    return sb.toString();
  }
}
