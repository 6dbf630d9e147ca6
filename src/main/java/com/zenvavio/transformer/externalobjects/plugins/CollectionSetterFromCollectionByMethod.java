/*
 * Sets a collection property in one call. initializeCollection starts an empty collection, and the
 * returned adder gathers elements into it. allElementsAdded then passes the whole collection to
 * the inherited setter method, so nothing reaches the target before that call.
 */
package com.zenvavio.transformer.externalobjects.plugins;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;

public class CollectionSetterFromCollectionByMethod extends FieldSetterByMethod
		implements CollectionSetter {

	boolean _isSet;

	public CollectionSetterFromCollectionByMethod(Method method, boolean collectionIsSet) {
		super (method);
		_isSet = collectionIsSet;
	}

    public void setCollection(Object target, Collection collection) {
    	setValue(target, collection);
    }

	public ElementAdder initializeCollection(Object target) {
		// A set collection uses HashSet, where duplicate elements collapse and order is lost;
		// otherwise an ArrayList keeps order and duplicates.
		Collection c = _isSet ? new HashSet() : new ArrayList();
		return new ElementAdderViaCollection(target, c);
	}

	class ElementAdderViaCollection implements ElementAdder {

		private Object _target;
		private Collection _collection;

		ElementAdderViaCollection(Object target, Collection collection) {
			_target = target;
			_collection = collection;
		}

		public void addElement(Object element) {
			_collection.add(element);
		}

		public void allElementsAdded() {
			setValue(_target, _collection);
		}
	}

}
