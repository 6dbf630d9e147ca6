/*
 * Key finder that answers whether a given key is present.
 */
package com.zenvavio.transformer.lookup;

public interface ILookupKeys<K> extends IKeyFinder {

    boolean containsKey(K key);

}
