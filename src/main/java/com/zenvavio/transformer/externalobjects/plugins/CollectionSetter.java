package com.zenvavio.transformer.externalobjects.plugins;

/**
 * Allows the exernal object manager to set the value of a
 * Java Object array or collection.  The setter is called
 * once to create the collection or array.
 */
public interface CollectionSetter extends Setter {

	/**
	 * Receives each element in turn; allElementsAdded must be called once at the end, or some
	 * implementations never store the result.
	 */
	public interface ElementAdder {
		public void addElement(Object element);
		public void allElementsAdded();
	}

  public ElementAdder initializeCollection(Object target);
}
