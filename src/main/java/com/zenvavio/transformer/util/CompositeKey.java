/*
 * Wraps an ordered array of parts, nulls allowed, as one map key: equality and hash follow the
 * parts position by position, and the hash is computed once and then cached.
 */
package com.zenvavio.transformer.util;

import com.zenvavio.util.StringUtils;

public class CompositeKey
{
  private Object[]  _key;
  private int       _parts;
  private int       _hashCode;

  public CompositeKey(Object... inputs)
  {
    _key = inputs;
    if (inputs != null)
    {
      _parts = _key.length;
    }
    else
    {
      // A null array gives zero parts, so it equals a key built with no arguments.
      _parts = 0;
    }
  }

  @Override
  public int hashCode()
  {
    // Zero means not yet computed, so a key whose hash really is 0 recomputes it on each call.
    int h = _hashCode;
    if (h == 0)
    {
      for (int i = 0; i < _parts; i++)
      {
        h = 31 * h + (_key[i] == null ? 0 : _key[i].hashCode());
      }
      _hashCode = h;
    }
    return h;
  }

  @Override
  public boolean equals(Object value)
  {
    if (value instanceof CompositeKey)
    {
      final CompositeKey other = (CompositeKey)value;
      if (other._parts != this._parts)
      {
        return false;
      }
      for (int x = 0; x < _parts; x++)
      {
        if (other._key[x] == null)
        {
          if (this._key[x] != null)
          {
            return false;
          }
        }
        else if (!other._key[x].equals(this._key[x]))
        {
          return false;
        }
      }
      return true;
    }
    else
    {
      return false;
    }
  }

  @Override
  public String toString()
  {
    return StringUtils.join(_key, ",");
  }

}
