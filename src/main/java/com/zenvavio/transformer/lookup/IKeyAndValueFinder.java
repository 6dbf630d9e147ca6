/*
 * Key finder that also reports the Class of its values.
 */
package com.zenvavio.transformer.lookup;

public interface IKeyAndValueFinder<K, V> extends IKeyFinder<K> {

    Class<V> getValueClass();
}
