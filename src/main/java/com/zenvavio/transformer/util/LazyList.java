/*
 * Keeps zero, one or many items in a single Object slot: null means no items, a plain object means
 * one item, and a LazyList means several. The static add, remove, size and get methods take that
 * slot's current value and work on it. add and remove can return a different object than they were
 * given, so callers must store the returned value back into their slot. Lists and arrays given to
 * add are flattened into the LazyList rather than nested.
 */
package com.zenvavio.transformer.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

public class LazyList extends ArrayList
{
  private LazyList()
  {
  }

  private LazyList(final LazyList initialList)
  {
    super(initialList);
  }

  /**
   * Returns the new slot value. A null item leaves the slot unchanged. An empty slot becomes the
   * item itself. A LazyList slot is appended to in place. Any other slot value is wrapped together
   * with the item in a new LazyList.
   */
  public static Object add( Object listObject, Object newObject )
  {
    if (newObject == null)
    {
      return listObject;
    }

    if (listObject == null)
    {
      if (newObject instanceof LazyList)
      {
        // Copying a LazyList argument stops later in-place appends through the returned slot from
        // changing the caller's list.
        return new LazyList( ( LazyList ) newObject );
      }

      return newObject;
    }

    if (listObject instanceof LazyList)
    {
      ( ( LazyList ) listObject ).addToLazyList( newObject );

      return listObject;
    }

    // Two separate values become one list, and either value is flattened if it is a List or array;
    // for example, add("a", "b") gives a LazyList of [a, b].
    LazyList list = new LazyList();

    list.addToLazyList( listObject );
    list.addToLazyList( newObject );

    return list;
  }

  /**
   * Lists, other collections and arrays are rejected as the item to remove. A LazyList drops the
   * first equal element in place and then collapses: with two or more left it returns the list,
   * with one left that element, and with none null. A single plain object is cleared only when it
   * equals the item.
   */
  public static Object remove( Object listObject, Object objectToRemove )
  {
    if (objectToRemove instanceof List)
    {
      throw new UnsupportedOperationException();
    }
    else if (objectToRemove instanceof Collection)
    {
      throw new UnsupportedOperationException();
    }
    else if (objectToRemove instanceof Object[])
    {
      throw new UnsupportedOperationException();
    }

    if (listObject == null)
    {
      return null;
    }

    if (listObject instanceof LazyList)
    {
      ( ( LazyList ) listObject ).remove( objectToRemove );

      if (( ( LazyList ) listObject ).size() > 1)
      {
        return listObject;
      }
      else if (( ( LazyList ) listObject ).size()==1)
      {
        return ( ( LazyList ) listObject ).get( 0 );
      }
      else
      {
        return null;
      }
    }

    if (listObject.equals( objectToRemove ))
    {
      return null;
    }
    else
    {
      return listObject;
    }
  }

  public static int size( Object listObject )
  {
    if (listObject == null)
    {
      return 0;
    }

    if (listObject instanceof List)
    {
      return ( ( List ) listObject ).size();
    }
    else if (listObject instanceof Object[])
    {
      return ( ( Object[] ) listObject ).length;
    }

    return 1;
  }

  public static Object get( Object listObject, int index )
  {
    if (listObject == null)
    {
      return null;
    }

    if (listObject instanceof List)
    {
      return ( ( List ) listObject ).get( index );
    }

    // A slot holding one plain object acts as a one-element list, so only index 0 returns it.
    if (index == 0 && !( listObject instanceof Object[] ))
    {
      return listObject;
    }

    if (listObject instanceof Object[])
    {
      return ( ( Object[] ) listObject )[index];
    }
    else if (listObject instanceof Collection)
    {
      throw new UnsupportedOperationException();
    }

    return null;
  }

  private void addToLazyList( Object newObject )
  {
    if (newObject instanceof List)
    {
      addAll( ( Collection ) newObject );
    }
    else if (newObject instanceof Object[])
    {
      final Object[] a = ( Object[] ) newObject;

      addAll( Arrays.asList( a ) );
    }
    else if (newObject != null)
    {
      add( newObject );
    }
  }
}
