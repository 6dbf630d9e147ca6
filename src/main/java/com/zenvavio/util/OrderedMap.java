/*
 * Keeps string keys with their values in insertion order inside one ArrayList of element pairs, so
 * entries can be reached both by key and by position. Each lookup by key is a linear scan from
 * index 0. A flag set only through the private constructor makes each mutating method throw
 * IllegalStateException.
 */
package com.zenvavio.util;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

/**
 * <p>To store a set of Unique Keys and their Associated Values, together
 * with convenient methods for finding indices of data.  Dups are prevented in Keys,
 * but not in Values</p>
 *
 *
 **/
@Deprecated
public class OrderedMap {

	/**
	 * Shared immutable instance: any put, insert, replace, rename or remove on it throws
	 * IllegalStateException. Copying it with the copy constructor gives a mutable empty map.
	 */
	public static final OrderedMap EMPTY_MAP = new OrderedMap(true);

	private boolean _immutable = false;
	/**
	 * Holds OrderedMapElement entries, and list order is the map's order.
	 */
	private List _list;

	/**
	 *	Count of Elements
	 **/
	public int size() {
		return (_list.size());
	}

	public OrderedMap() {
		_list = new ArrayList();
	}

	public OrderedMap(int initialCapacity) {
		_list = new ArrayList(initialCapacity);
	}

	private OrderedMap(boolean immutable) {
		this();
		_immutable = immutable;
	}

	/**
	 *	Copy constructor
	 **/
	public OrderedMap(OrderedMap copyFrom) {
		// Presizes the list, then re-adds each entry through put in source order. The elements are
		// new, but they hold the same value references.
		this(copyFrom.size());
		for (int i = 0; i < copyFrom.size(); i++) {
			OrderedMapElement klE = (OrderedMapElement) copyFrom._list.get(i);
				put(klE.key, klE.value);
		}
	}


	/**
	 *	Returns the Value at index position <CODE>i</CODE>
	 **/
	public Object get(int i) {
		// An index outside 0..size()-1 makes ArrayList.get throw IndexOutOfBoundsException.
		OrderedMapElement klE = (OrderedMapElement) _list.get(i);
		if (klE == null)
			return (null);
		return (klE.value);
	}

	public String getKeyAt(int i) {
		OrderedMapElement klE = (OrderedMapElement) _list.get(i);
		return(klE.key);
	}

	/**
	 * Unlike put, remove and getIndexOfKey, this scan tolerates an entry with a null key. Returns
	 * null both when no key matches and when the stored value is null.
	 */
	public Object get(String simpleKey) {
		for (int i = 0; i < _list.size(); i++) {
			OrderedMapElement klE = (OrderedMapElement) _list.get(i);
			if (klE.key == null) {
				if (simpleKey == null) {
					return (klE.value);
				}
			} else if (klE.key.equals(simpleKey)) {
				return (klE.value);
			}
		}
		return (null);
	}

	/**
	 * An existing key keeps its position and its value is swapped, returning the old one;
	 * otherwise the entry is appended and null is returned. Example: on keys a,b, put("a", x)
	 * leaves order a,b.
	 */
	public Object put(String simpleKey, Object value) {
		if (_immutable)
			throw(new IllegalStateException("This OrderedMap is immutable"));
		for (int i = 0; i < _list.size(); i++) {
			OrderedMapElement klE = (OrderedMapElement) _list.get(i);
			if (klE.key.equals(simpleKey)) {
				Object returnValue = klE.value;
				klE.value = value;
				return (returnValue);
			}
		}
		_list.add(new OrderedMapElement(simpleKey, value));
		return (null);
	}

	/**
	 * The index may equal size() to append; entries from index onward shift one place later.
	 */
	public void insert(int index, String simpleKey, Object value) {
		if (_immutable)
			throw(new IllegalStateException("This OrderedMap is immutable"));

		if (getIndexOfKey(simpleKey) != -1)
			throw(new IllegalArgumentException("Key '"+simpleKey+"' is already in the map"));

		_list.add(index, new OrderedMapElement(simpleKey, value));
	}

	public Object replaceValue(int i, Object value) {
		if (_immutable)
			throw(new IllegalStateException("This OrderedMap is immutable"));

		OrderedMapElement klE = (OrderedMapElement) _list.get(i);
		Object returnValue = klE.value;
		klE.value = value;
		return (returnValue);
	}

	/**
	 * Nothing checks that newKey is unused, so the caller must keep keys distinct.
	 */
	public String replaceKey(int i, String newKey) {
		if (_immutable)
			throw(new IllegalStateException("This OrderedMap is immutable"));

		OrderedMapElement klE = (OrderedMapElement) _list.get(i);
		String returnkey = klE.key;
		klE.key = newKey;
		return (returnkey);
	}

	/**
	 * Returns oldKey when renamed, or null when it is absent, and the position and value stay the
	 * same.
	 */
	public String renameEntry(String oldKey, String newKey) {
		if (_immutable)
			throw(new IllegalStateException("This OrderedMap is immutable"));

		int index;
		if ((index = getIndexOfKey(oldKey)) == -1) return(null);

		OrderedMapElement klE = (OrderedMapElement) _list.get(index);
		klE.key = newKey;
		return (oldKey);
	}

	/**
	 * @return	returns most recently associated value for simpleKey
	 **/
	public Object remove(String simpleKey) {
		if (_immutable)
			throw(new IllegalStateException("This OrderedMap is immutable"));

		for (int i = 0; i < _list.size(); i++) {
			OrderedMapElement klE = (OrderedMapElement) _list.get(i);
			if (klE.key.equals(simpleKey)) {
				Object returnValue = klE.value;
				_list.remove(i);
				return (returnValue);
			}
		}
		return (null);
	}

	/**
	 * @return	returns the value stored at index
	 **/
	public Object remove(int index) {
		if (_immutable)
			throw(new IllegalStateException("This OrderedMap is immutable"));

		OrderedMapElement klE = (OrderedMapElement) _list.remove(index);
		return (klE.value);
	}

	/**
	 * Compares values by identity (==), so an equal but distinct object gives -1.
	 */
	public int getIndexOf(Object xValue) {
		for (int i = 0; i < _list.size(); i++) {
			OrderedMapElement klE = (OrderedMapElement) _list.get(i);
			if (klE.value == xValue)
				return (i);
		}
		return (-1);
	}

	public int getIndexOfKey(String xKey) {
		for (int i = 0; i < _list.size(); i++) {
			OrderedMapElement klE = (OrderedMapElement) _list.get(i);
			if (klE.key.equals(xKey))
				return (i);
		}
		return (-1);
	}

	/**
	 * Prints one line per entry, e.g. key "a" with value 5 prints {a '5'}.
	 */
	public void dump(PrintWriter pw) {
		for (int i = 0; i < size(); i++)
			pw.println(_list.get(i));
	}

	public void dump() {
		dump(new java.io.PrintWriter(System.out, true));
	}


	private static class OrderedMapElement {
		public String key;
		public Object value;

		public OrderedMapElement(String xKey, Object xValue) {
			key = xKey;
			value = xValue;
		}

		@Override
		public String toString() {
			return ("{" + key + " '" + value + "'}");
		}
	}

}
