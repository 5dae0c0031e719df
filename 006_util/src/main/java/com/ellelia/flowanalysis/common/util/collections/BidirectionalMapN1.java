package com.ellelia.flowanalysis.common.util.collections;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * Bidirectional map with invariant:
 * <ul>
 *  <li> for each key there is at most one value assigned
 * </ul>
 *
 * @see BidirectionalMap11
 */
public final class BidirectionalMapN1<K, V>
    implements IBidirectionalMapN1<K, V>,
    Map<K, V> {

    private final Map<K, V> _keysValueMap;
    private final MultiMap<V, K> _valueKeysMap;

    public BidirectionalMapN1() {
        _valueKeysMap = new MultiMap<>();
        _keysValueMap = new HashMap<>();
    }

    /**
     * For advanced usage only!
     */
    public BidirectionalMapN1(final Map<K, V> keysValueMap, final MultiMap<V, K> valueKeysMap) {
        // Both structures are used directly and must already agree with each other; no check is
        // done.
        _keysValueMap = keysValueMap;
        _valueKeysMap = valueKeysMap;
    }

    @Override
    public Set<K> getKeys(final V value) {
        final Set<K> keys = _valueKeysMap.get(value);
        if (keys == null) {
            return Collections.emptySet();
        }
        return Collections.unmodifiableSet(keys);
    }

    /**
     * Removes value by a given key.
     *
     * @return the previous value associated with <tt>key</tt>, or <tt>null</tt> if there was no mapping for <tt>key</tt>
     */
    @Override
    public V remove(final Object key) {
        final V value = _keysValueMap.remove(key);
        if (value != null) {
            // Only a non-null value has a reverse entry to remove.
            _valueKeysMap.remove(value, key);
        }
        return value;
    }

    /**
     * Assign a value to a key. If given key has been assigned to another value, it will remove key from the set of keys for mapped value.
     *
     * @return the previous value associated with given key, or <tt>null</tt> if there was no mapping for key
     */
    @Override
    public V put(final K key, final V value) {
        final V previousValue = _keysValueMap.put(key, value);
        if (previousValue != null) {
            // Putting the same value again changes nothing and returns early, so the key is never
            // added to the value's set twice.
            if (previousValue.equals(value)) {
                return previousValue;
            }
            else {
                // The key is moved out of the old value's key set before being added to the new
                // one.
                _valueKeysMap.remove(previousValue, key);
            }
        }
        _valueKeysMap.add(value, key);
        return previousValue;
    }

    @Override
    public Set<K> remapKeys(final V oldValue, final V newValue) {
        // oldValue must not be null. Remapping a value to itself is a no-op and returns an empty
        // set.
        if (oldValue.equals(newValue)) {
            return Collections.emptySet();
        }
        // The multimap moves the key set first, then each key's forward entry is pointed at
        // newValue.
        final Set<K> keys = _valueKeysMap.remapValues(oldValue, newValue);
        if (keys == null) {
            return Collections.emptySet();
        }

        for (K key : keys) {
            _keysValueMap.put(key, newValue);
        }

        return keys;
    }

    @Override
    public Set<K> removeKeys(final V value) {
        // The whole key set is removed from the reverse map, then each key is dropped from the
        // forward map.
        final Set<K> keys = _valueKeysMap.remove(value);
        if (keys == null) {
            return Collections.emptySet();
        }
        for (K key : keys) {
            _keysValueMap.remove(key);
        }
        return keys;
    }

    @Override
    public void clear() {
        _keysValueMap.clear();
        _valueKeysMap.clear();
    }

    /**
     * @param value element whose presence in this map is to be tested.
     * @return <tt>true</tt> if and only if this map contains a mapping for the specified value.
     */
    public boolean containsValue(final Object value) {
        return _valueKeysMap.containsKey(value);
    }

    @Override
    public boolean containsKey(final Object key) {
        return _keysValueMap.containsKey(key);
    }

    public Set<java.util.Map.Entry<K, V>> entrySet() {
        return Collections.unmodifiableSet(_keysValueMap.entrySet());
    }

    /**
     * @see java.util.Map#get(Object)
     */
    public V get(final Object key) {
        return _keysValueMap.get(key);
    }

    /**
     * @see java.util.Map#isEmpty()
     */
    @Override
    public boolean isEmpty() {
        return _keysValueMap.isEmpty();
    }

    @Override
    public Set<K> keySet() {
        return Collections.unmodifiableSet(_keysValueMap.keySet());
    }

    /**
     * Assigns a value to a key. If given key has been assigned to another value, it will remove key from the set of keys for mapped value.
     */
    @Override
    public void putAll(final Map<? extends K, ? extends V> map) {
        for (Entry<? extends K, ? extends V> e : map.entrySet()) {
            put(e.getKey(), e.getValue());
        }
    }

    @Override
    public int size() {
        return _keysValueMap.size();
    }

    @Override
    public Collection<V> values() {
        return Collections.unmodifiableCollection(_keysValueMap.values());
    }

    public static <K, V> BidirectionalMapN1<K, V> createLinkedMapForHostingNElements_4(final int n) {
        // n sizes only the forward map; the linked maps keep insertion order for iteration.
        return new BidirectionalMapN1<>(new LinkedHashMap(n), new LinkedMultiMap());
    }

    @Override
    public String toString() {
        return _keysValueMap.toString();
    }

}
