/*
 * Shared lookup base: a cache reset, key and value property definitions, and the key Class.
 */
package com.zenvavio.transformer.lookup;

import com.zenvavio.transformer.dad.PropertyDefinitionSet;

public interface IKeyFinder<K> {

    void resetCache();

    PropertyDefinitionSet getKeyAndValuePropertyDefinitionSet();

    Class<K> getKeyClass();
}
