/*
 * Key finder that answers whether a given value is present.
 */
package com.zenvavio.transformer.lookup;

public interface IReverseLookupKeys<V> extends IKeyFinder {

    boolean containsValue(V key);

}
