package com.zenvavio.transformer.externalobjects.plugins;

import java.util.Collection;

/**
 * Allows the externals object manager to retrieve
 * the value of a Java Object Collection
 */
public interface CollectionGetter extends Getter {
	/**
	 * May return null, which the caller treats as an empty collection.
	 */
	public Collection getCollection(Object target);
}
