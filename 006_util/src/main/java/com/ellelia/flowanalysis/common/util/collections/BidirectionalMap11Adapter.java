package com.ellelia.flowanalysis.common.util.collections;

import java.io.Serializable;
import java.util.Collection;
import java.util.Map;
import java.util.Set;

/**
 * An adapter class which allows to use a pair of maps as an {@linkplain BidirectionalMap11}, as long as bidirectional
 * invariant is correctly maintained, i.e.
 * <ol>
 *   <li> For each key in keyMap, at most one value is assigned.
 *   <li> For each value in keyMap, at most one associated key is in a mapping with that value.
 * </ol>
 */
public class BidirectionalMap11Adapter<K, V>
    implements IBidirectionalMap11<K, V>, Serializable {

    private static final long serialVersionUID = 7926719472462782113L;
    private final Map<K, V> _keyMap;
    private final Map<V, K> _valueMap;

    /**
     * Both maps are used directly, not copied; they must already satisfy the invariant and must
     * not be changed elsewhere.
     */
    public BidirectionalMap11Adapter(final Map<K, V> keyMap, final Map<V, K> valueMap) {
        _keyMap = keyMap;
        _valueMap = valueMap;
    }

    @Override
    public K getKey(final Object value) {
        return _valueMap.get(value);
    }

    @Override
    public void clear() {
        _keyMap.clear();
        _valueMap.clear();
    }

    @Override
    public boolean containsKey(final Object key) {
        return _keyMap.containsKey(key);
    }

    @Override
    public boolean containsValue(final Object value) {
        return _valueMap.containsKey(value);
    }

    @Override
    public Set<Entry<K, V>> entrySet() {
        // Unlike BidirectionalMap11 these views are live and can be changed, which updates only
        // the key map.
        return _keyMap.entrySet();
    }

    @Override
    public V get(final Object key) {
        return _keyMap.get(key);
    }

    @Override
    public boolean isEmpty() {
        return _keyMap.isEmpty();
    }

    @Override
    public Set<K> keySet() {
        return _keyMap.keySet();
    }

    @Override
    public V put(final K key, final V value) {
        final V oldValue = _keyMap.put(key, value);
        // A null old value means there was no mapping, or the key was mapped to null; either way
        // no reverse entry is removed.
        if (oldValue != null) {
            _valueMap.remove(oldValue);
        }
        _valueMap.put(value, key);

        return oldValue;
    }

    @Override
    public void putAll(final Map<? extends K, ? extends V> map) {
        for (Entry<? extends K, ? extends V> entry : map.entrySet()) {
            put(entry.getKey(), entry.getValue());
        }
    }

    @Override
    public V remove(final Object key) {
        final V value = _keyMap.remove(key);
        if (value != null) {
            _valueMap.remove(value);
        }
        return value;
    }

    @Override
    public int size() {
        return _keyMap.size();
    }

    @Override
    public Collection<V> values() {
        // Values are read from the reverse map's keys.
        return _valueMap.keySet();
    }

}
