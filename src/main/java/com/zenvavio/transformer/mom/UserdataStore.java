/*
 * Small key-value store that changes representation with its size: Empty, then SingleValue, then
 * DualValues, then a HashMap-backed MultiValues. Every put and remove returns the store to use
 * from then on, which may be the same instance or a new one, so callers must replace their
 * reference with the result. For example, putting keys a, b and c into EMPTY_STORE yields a
 * SingleValue, then a DualValues, then a MultiValues.
 */
package com.zenvavio.transformer.mom;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public interface UserdataStore {

	/**
	 * Shared stateless instance: put never modifies it but returns a new SingleValue, so it can be
	 * handed to every owner.
	 */
	UserdataStore EMPTY_STORE = new Empty();
	class Empty implements UserdataStore {
		private Empty() {}
		@Override
		public UserdataStore put(Object key, Object value) {
			return new SingleValue(key, value);
		}
		@Override
		public UserdataStore remove(Object key) {
			return this;
		}
		@Override
		public Object get(Object key) {
			return null;
		}
		@Override
		public Collection<Object> keys() {
			return Collections.emptyList();
		}
	}
	class SingleValue implements UserdataStore {
		private SingleValue(Object key, Object value) {
			_key = key;
			_value = value;
		}
		@Override
		public UserdataStore put(Object key, Object value) {
			// Keys are matched with the stored key's equals, so stored keys must be non-null.
			if (_key.equals(key)) {
				// An existing key is updated in place, so every holder of this instance sees the
				// new value.
				_value = value;
				return this;
			} else {
				return new DualValues(_key, _value, key, value);
			}
		}
		@Override
		public UserdataStore remove(Object key) {
			if (_key.equals(key)) {
				return EMPTY_STORE;
			} else {
				return this;
			}
		}
		@Override
		public Object get(Object key) {
			if (_key.equals(key)) {
				return _value;
			} else {
				return null;
			}
		}
		@Override
		public Collection<Object> keys() {
			return Arrays.asList(_key);
		}
		private final Object _key;
		private Object _value;
	}
	class DualValues implements UserdataStore {
		private DualValues(Object key1, Object value1, Object key2, Object value2) {
			_key1 = key1;
			_value1 = value1;
			_key2 = key2;
			_value2 = value2;
		}
		@Override
		public UserdataStore put(Object key, Object value) {
			if (_key1.equals(key)) {
				_value1 = value;
				return this;
			} else if (_key2.equals(key)) {
				_value2 = value;
				return this;
			} else {
				// A third distinct key moves all three entries into a map.
				Map<Object, Object> map = new HashMap<Object, Object>();
				map.put(_key1, _value1);
				map.put(_key2, _value2);
				map.put(key, value);
				return new UserdataStore.MultiValues(map);
			}
		}
		@Override
		public UserdataStore remove(Object key) {
			if (_key1.equals(key)) {
				return new SingleValue(_key2, _value2);
			} else if (_key2.equals(key)) {
				return new SingleValue(_key1, _value1);
			} else {
				return this;
			}
		}
		@Override
		public Object get(Object key) {
			if (_key1.equals(key)) {
				return _value1;
			} else if (_key2.equals(key)) {
				return _value2;
			} else {
				return null;
			}
		}
		@Override
		public Collection<Object> keys() {
			return Arrays.asList(_key1, _key2);
		}
		private final Object _key1, _key2;
		private Object _value1, _value2;
	}
	class MultiValues implements UserdataStore {
		private MultiValues(Map<Object, Object> map) {
			_map = map;
		}
		@Override
		public UserdataStore put(Object key, Object value) {
			_map.put(key, value);
			return this;
		}
		@Override
		public UserdataStore remove(Object key) {
			_map.remove(key);
			// Removals never shrink back to DualValues or SingleValue; only an emptied map falls
			// back to EMPTY_STORE.
			if (_map.isEmpty()) {
				return EMPTY_STORE;
			} else {
				return this;
			}
		}
		@Override
		public Object get(Object key) {
			return _map.get(key);
		}
		@Override
		public Collection<Object> keys() {
			// The key set is a live view of the map, so later puts and removes show through it.
			return _map.keySet();
		}
		private final Map<Object, Object> _map;
	}
	UserdataStore put(Object key, Object value);
	UserdataStore remove(Object key);
	Object get(Object key);
	Collection<Object> keys();

}
