package com.zenvavio.transformer.util;

/**
 * A helper class to store a key which represents a list of strings to be
 * traversed by a method which wants to take elements from the start of the
 * list until there are none left. If you want an object which represents a
 * slice of a NestedMap, see the <code>NestedMapView</code> class.
 *
 * @see NestedMap
 * @see NestedMapView
 */
public class NestedMapKey
{
  /**
   * null means every element has been popped.
   */
  private String _remainder;

  NestedMapKey( final String initialKey )
  {
    _remainder = initialKey;
  }

  /**
   * Removes the first element of the key, such that subsequent uses of this method return
   * successively less of the original complete key.
   *
   * @param separator the separator between elements in the key
   * @return the first element of the key
   */
  public String pop( char separator )
  {
    if (_remainder==null)
    {
      return null;
    }

    String popped;

    final int i = _remainder.indexOf(separator);

    if (i==-1) //no further key separator
    {
      popped = _remainder;

      _remainder = null; //end of key
    }
    else if (i==0 && _remainder.indexOf( separator, 1 )==-1)
    {
      //just a single separator - remove it

      popped = _remainder.substring( 1 );

      _remainder = null;
    }
    else
    {
      popped = _remainder.substring(0, i);

      _remainder = _remainder.substring(i + 1); //skip the separator
    }

    return popped;
  }

  /**
   * Takes the last element instead of the first; a key with no separator is returned whole and
   * ends the key.
   */
  public String popEnd( char separator )
  {
    if (_remainder==null)
    {
      return null;
    }

    String popped;

    final int i = _remainder.lastIndexOf(separator);

    if (i==-1) //no previous key separator
    {
      popped = _remainder;

      _remainder = null; //end of key
    }
    else
    {
      popped = _remainder.substring(i + 1);

      _remainder = _remainder.substring(0, i);
    }

    return popped;
  }

  public String toString()
  {
    return _remainder;
  }
}
