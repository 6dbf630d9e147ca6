/*
 * Key finder that can also return its whole key set.
 */
package com.zenvavio.transformer.lookup;

import java.util.Set;

public interface IDiscoverKeys <K> extends IKeyFinder {

    Set<K> getKeys();
}
