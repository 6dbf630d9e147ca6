package com.zenvavio.transformer.lookup;

import com.zenvavio.transformer.dad.PropertyDefinitionSet;

import java.util.Set;

/**
 * LookupMap provides a lookup service via the {@link #lookup(Object)} method.
 * <p>
 * The Object passed to lookup is often a Key with multiple fields which can be described by
 * {@link #getInputOutputPropertyDefinitionSet()}. The Object returned is often a value.
 * <p>
 * Most map implementations will implement multiple interfaces. The top level method at each interface provides
 * added abilities on top of the lower levels. This is distinction we make here. they include:
 * <ul>
 * <li>lookup and containsKey will usually be implemented.
 * <li>reverseLookup and contains value are added if the value is meaningful.
 * <li>getKeys() is added if the map can generate its keyset(the set of values accepted by lookup).
 * </ul>
 */
public interface LookupMap {

	/**
	 * Implementations that cache lookups must discard the cache here so later calls see current
	 * data.
	 */
	void resetCache();

	Object lookup(Object key);

	boolean containsKey(Object key);

	/**
	 * Only meaningful when supportsReverseLookup returns true.
	 */
	Object reverseLookup(Object key);

	boolean containsValue(Object key);

	/**
	 * Only meaningful when supportsGetKeys returns true.
	 */
	Set getKeys();

	PropertyDefinitionSet getInputOutputPropertyDefinitionSet();

	public boolean supportsGetKeys();

	boolean supportsReverseLookup();

}
