/*
 * Stand-in for the host framework (outside code, not part of this project), written from its
 * callers in 007_core. Only the members those callers use are present.
 */
package com.ellelia.xtest.cpp.util;

import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * A map from a key to a set of values, kept in the map given to the constructor; its kind decides
 * how keys are compared and ordered. The value sets keep insertion order.
 */
public class MultiMap<K, V> {

	private final Map<K, Set<V>> _map;

	/**
	 * @param map the (usually empty) map the values are kept in
	 */
	public MultiMap(Map<K, Set<V>> map) {
		_map = map;
	}

	/**
	 * Adds the value to the set of the key.
	 *
	 * @return true if the value was not yet in the set of the key
	 */
	public boolean add(K key, V value) {
		Set<V> values = _map.get(key);
		if (values == null) {
			values = new LinkedHashSet<V>();
			_map.put(key, values);
		}
		return values.add(value);
	}

	/**
	 * @return the entries of the backing map, each key with its set of values
	 */
	public Set<Map.Entry<K, Set<V>>> entrySet() {
		return _map.entrySet();
	}
}
