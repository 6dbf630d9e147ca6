package com.zenvavio.transformer.util;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Lazily loaded concurrent cache.
 *
 *  Get data from this cache when a value can be cached if key has no value in the cache.
 *
 */
public class LazilyLoadedConcurrentCache<K, V>
{

  public interface ValueProvider<K, V>
  {
    public V provideValue(K key);
  }

  private final ValueProvider<K,V> _valueProvider;

  /**
   * The map is copy-on-write: readers take the volatile snapshot without locking, and writers
   * replace the whole map under the lock. The published map is never changed once it is visible.
   */
  volatile Map<K,V> _cache = Collections.emptyMap();
  int _cacheUpdateCount;

  public LazilyLoadedConcurrentCache(ValueProvider<K,V> valueProvider)
  {
    _valueProvider = valueProvider;
  }

  public V get(K key)
  {
    Map<K,V> currentCache = _cache; // snapshot
    V value = currentCache.get(key);
    if (value != null)
    {
      return value;
    }
    // Tells a cached null apart from an absent key, so a null result is computed only once.
    if (currentCache.containsKey(key))
    {
      return null;
    }
    //now for those keys which are not yet in cache
    synchronized (this)
    {
      currentCache = _cache; // get a fresh copy
      value = currentCache.get(key);
      if (value != null)
      {
        return value; // another thread has done whole block for the same key already
      }
      if (currentCache.containsKey(key))
      {
        return null; // ditto
      }
      // ok here's where we actually do the lookup if no cache hit
      value = provideUncachedValue(key);

      Map<K,V> newCache = new HashMap<K,V>(currentCache);
      newCache.put(key, value);
      // note that value returned by provideUncachedValue might be null - that's OK, we cache it any way
      // we want this cached NULL to only be used for callers coming later, after the lookup is complete
      _cache = Collections.<K,V>unmodifiableMap(newCache); // update canonical cache
      // Only written inside the lock, but it is not volatile, so readers outside the lock may see
      // a stale count.
      _cacheUpdateCount++;
      return value;
    }
  }

  private V provideUncachedValue(K key)
  {
    return _valueProvider.provideValue(key);
  }

}
