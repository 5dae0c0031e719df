/*
 * Stand-in for the host framework (outside code, not part of this project), written from its
 * callers. Only the members those callers use are present.
 */
package com.ellelia.xtest.common.parallel;

import java.util.HashMap;
import java.util.Map;

/**
 * A thread-safe cache whose values are made on first request by {@link #create(Object)}.
 * The backing map is only touched under its own lock, so a map that is not thread-safe (such as
 * a WeakHashMap) may be given. Values are created outside the lock; when two threads create a
 * value for the same key at once, the first one stored is kept and returned to both.
 */
public abstract class ConcurrentCache<K, V> {

    private final Map<K, V> _map;

    protected ConcurrentCache() {
        this(new HashMap<K, V>());
    }

    /**
     * @param map the map to keep the values in; its kind decides e.g. whether keys are held weakly
     */
    protected ConcurrentCache(Map<K, V> map) {
        _map = map;
    }

    /**
     * @return the cached value of the key, created and stored first if there is none
     */
    public V get(K key) {
        synchronized (_map) {
            V value = _map.get(key);
            if (value != null) {
                return value;
            }
        }
        V created = create(key);
        synchronized (_map) {
            V value = _map.get(key);
            if (value != null) {
                return value;
            }
            _map.put(key, created);
            return created;
        }
    }

    /**
     * Makes the value for a key that is not cached yet.
     */
    protected abstract V create(K key);
}
