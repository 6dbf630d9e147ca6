/*
 * Key-and-value finder that can also return all its entries as a Map.
 */
package com.zenvavio.transformer.lookup;

import java.util.Map;

public interface IDiscoverKeysAndValues<K, V> extends IKeyAndValueFinder {

    Map<K, V> getMap();
}
