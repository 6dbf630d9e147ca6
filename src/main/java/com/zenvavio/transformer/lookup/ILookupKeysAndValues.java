/*
 * Key-and-value finder that returns the value held for a key.
 */
package com.zenvavio.transformer.lookup;

public interface ILookupKeysAndValues<K, V> extends IKeyAndValueFinder {

    V getValue(K key);
}
