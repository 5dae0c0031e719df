package com.ellelia.flowanalysis.common.util.collections;

import com.ellelia.xtest.common.UObject;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Bidirectional map with invariant, that is:
 * <ul>
 *  <li> for each key there is at most one value assigned and inversely for each value there is at most one key assigned
 * </ul>
 *
 * @see BidirectionalMapN1
 */
public final class BidirectionalMap11<K, V>
    implements IBidirectionalMap11<K, V>, Map<K, V> {

    private final Map<K, V> _keysValueMap;
    private final Map<V, K> _valueKeysMap;


    public BidirectionalMap11() {
        _keysValueMap = new HashMap<>();
        _valueKeysMap = new HashMap<>();
    }

    public BidirectionalMap11(final int initialCapacity) {
        _keysValueMap = new HashMap<>(initialCapacity);
        _valueKeysMap = new HashMap<>(initialCapacity);
    }

    /**
     * Assign a value to a key. If given key has been assigned to another value, it will remove key from the set of keys for mapped value.
     *
     * @return the previous value associated with given key, or <tt>null</tt> if there was no mapping for key
     */
    @Override
    public V put(final K key, final V value) {
        // The forward map is updated first; the reverse map is updated only when the value really
        // changes.
        final V previousValue = _keysValueMap.put(key, value);
        if (!UObject.equals(value, previousValue)) {
            // Removes the old value's reverse link. Putting a value already mapped from another
            // key removes that key's forward entry, keeping the one-to-one rule.
            _valueKeysMap.remove(previousValue);
            if (_valueKeysMap.containsKey(value)) {
                _keysValueMap.remove(_valueKeysMap.get(value));
            }
            _valueKeysMap.put(value, key);
        }
        return previousValue;
    }


    /**
     * Removes value by a given key.
     *
     * @return the previous value associated with <tt>key</tt>, or <tt>null</tt> if there was no mapping for <tt>key</tt>
     */
    @Override
    public V remove(final Object key) {
        final V value = _keysValueMap.remove(key);
        // When no mapping existed, value is null and the reverse map drops any entry for a null
        // value.
        _valueKeysMap.remove(value);
        return value;
    }

    /**
     * @return key of type K whose value is <tt>value</tt> or <tt>null</tt> if there's not such key
     */
    @Override
    public K getKey(final Object value) {
        return _valueKeysMap.get(value);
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

    public static <K, V> BidirectionalMap11<K, V> createMapForHostingNElements(final int n) {
        // Sized so n elements fit under the default 0.75 load factor without a rehash; for example
        // n=6 gives 9.
        return new BidirectionalMap11<>(n * 4 / 3 + 1);
    }

    @Override
    public boolean containsKey(final Object key) {
        return _keysValueMap.containsKey(key);
    }

    public Set<java.util.Map.Entry<K, V>> entrySet() {
        // Read-only views keep callers from changing one map without the other.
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
        if (map.isEmpty()) {
            return;
        }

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

    @Override
    public String toString() {
        return _keysValueMap.toString();
    }

}
