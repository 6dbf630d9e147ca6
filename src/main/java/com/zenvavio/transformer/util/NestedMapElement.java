package com.zenvavio.transformer.util;

/**
 * The interface which must be supported by an object which is to be a direct or indirect child of a NestedMap.
 *
 * @see NestedMap
 * @see StringNestedMapEntry
 */
public interface NestedMapElement
{
	/**
	 * Interface method which is called when the component has been added as a child of a NestedMap.
	 *
	 * @param parent the parent NestedMap
	 * @param relativeName the name of this object within its parent NestedMap.
	 * @see NestedMap
	 */
	void attachedToParent(final NestedMap parent, final String relativeName);

	/**
	 * Interface method which is called when the component has been removed from its parent NestedMap.
	 *
	 */
	void removedFromParent();

	/**
	 * Interface method which asks the object for a reference to its parent NestedMap.
	 */
	NestedMap getParent();

	/**
	 * Interface method which asks the object for its name.
	 */
	String getRelativeName();
}
