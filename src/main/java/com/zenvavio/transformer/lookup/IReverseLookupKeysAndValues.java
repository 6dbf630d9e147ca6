/*
 * Key-and-value finder that returns the key mapped to a given value.
 */
package com.zenvavio.transformer.lookup;

public interface IReverseLookupKeysAndValues<K,V> extends IKeyAndValueFinder {

    K getKey(V key);

}
