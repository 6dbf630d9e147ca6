package com.zenvavio.transformer.configfiles;

import java.util.ArrayList;
import java.util.List;

/** An ordered set of {@link XMLFieldDescriptor}s, keyed by their XML names.
 * Can be made immutable, in which case modifying methods throw
 * <code>IllegalStateException</code>.
 */
public class OrderedXMLFieldDescriptors {
	/**
	 * Shared immutable instance; any put, insert or remove on it throws IllegalStateException.
	 */
	public static final OrderedXMLFieldDescriptors EMPTY_DESCRIPTORS = new OrderedXMLFieldDescriptors(true);

	public int size() {
		return _list.size();
	}
	
	private boolean _immutable = false;
	private List<XMLFieldDescriptor> _list;

	public OrderedXMLFieldDescriptors() {
		super();
		_list = new ArrayList<XMLFieldDescriptor>();
	}
	
	public OrderedXMLFieldDescriptors(int initialCapacity) {
		super();
		_list = new ArrayList<>(initialCapacity);
	}
	
	private OrderedXMLFieldDescriptors(boolean immutable) {
		this();
		_immutable = immutable;
	}
	
	public OrderedXMLFieldDescriptors(OrderedXMLFieldDescriptors copyFrom) {
		this(copyFrom.size());
		for (int i = 0; i < copyFrom.size(); i++) {
			XMLFieldDescriptor desc = copyFrom.get(i);
			// Copies through put, so duplicate names in the source collapse to the later entry at
			// the earlier position.
			put(desc);
		}
	}

	public OrderedXMLFieldDescriptors(OrderedXMLFieldDescriptors copyFrom, boolean immutable) {
		this(copyFrom);
		_immutable = immutable;
	}
	
	/**
	 * @param i an index that *may* be past the end of the list.
	 * @return `null` if off-end, else the XMLFieldDescriptor at the specified index.
	 */
	public XMLFieldDescriptor get(int i) {
		// Only too-large indexes give null; a negative one still throws.
		if (i >= _list.size()) {
			return null;
		}
		return _list.get(i);
	}

	/**
	 * @param simpleKey - the XML name of the descriptor, such as the name of an attribute.
	 * @return `null` if not found; there are no side effects.
	 */
	public XMLFieldDescriptor get(String simpleKey) {
		for (XMLFieldDescriptor desc : _list) {
			if (desc != null) {
				// Null entries are skipped in lookups; a descriptor with a null xmlName throws
				// here.
				if (desc.xmlName.equals(simpleKey)) {
					return desc;
				}
			}
		}
		return null;
	}

	/**
	 * @param value
	 * @return `null` if there is no old key being replaced, or the old value if one is replaced.
	 */
	public XMLFieldDescriptor put(XMLFieldDescriptor value) {
		if (_immutable) {
			throw new IllegalStateException("This OrderedMap is immutable");
		}
		String key = value.xmlName;
		for (int i = 0; i < _list.size(); i++) {
			XMLFieldDescriptor desc = _list.get(i);
			if (desc != null) {
				if (desc.xmlName.equals(key)) {
					// Replacement keeps position: the new value goes in at i and the old one,
					// shifted to i+1, is removed and returned.
					_list.add(i, value);
					return _list.remove(i+1);
				}
			}
		}
		_list.add(value);
		return null;
	}

	/** Insert a new element. Fail if the name is already used.
	 * @param index - the index of the newly-inserted value.
	 * @param value - the descriptor to be inserted
	 * @throws IllegalArgumentException if the name is already in use.
	 */
	public void insert(int index, XMLFieldDescriptor value) {
		if (_immutable) {
			throw new IllegalStateException("This OrderedMap is immutable");
		}
		if (getIndexOfKey(value.xmlName) != -1) {
			throw new IllegalArgumentException("XMLFieldDescriptor '" + value.xmlName + "' is already in the map");
		}
		// Index must be 0..size(), or ArrayList throws.
		_list.add(index, value);
	}

	public boolean remove(XMLFieldDescriptor desc) {
		if (_immutable) {
			throw new IllegalStateException("This OrderedMap is immutable");
		}
		// Matches by equals, not by name.
		return _list.remove(desc);
	}

	public XMLFieldDescriptor remove(int index) {
		if (_immutable) {
			throw new IllegalStateException("This OrderedMap is immutable");
		}
		return _list.remove(index);
	}

	/**
	 * Unlike {@link #getIndexOfKey(String)}, this looks for the descriptor itself.
	 * @return The index of the specified descriptor, or -1 if it is not present
	 */
	public int getIndexOf(XMLFieldDescriptor xValue) {
		return _list.indexOf(xValue);
	}

	/** Get the index at which there is an XMLFieldDescriptor
	 *  which has the specified name; can be used for operations
	 *  such as {@link #insert(int, XMLFieldDescriptor)}.
	 * @param xKey
	 * @return the index at which the value matching `xKey` is found,
	 * else -1.
	 */
	public int getIndexOfKey(String xKey) {
		for (int i = 0; i < _list.size(); i++) {
			XMLFieldDescriptor desc = _list.get(i);
			if (desc != null) {
				if (desc.xmlName.equals(xKey)) {
					return i;
				}
			}
		}
		return -1;
	}

}
