package com.ellelia.flowanalysis.common.util.cache;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * A pool of objects.
 * <p>
 *  {@link #enforceClean()} can, for example, be called to avoid keeping references after a phase is done.
 *  </p>
 *  @param <E> the element type in the pool
 */
public class ObjectPool<E> {

    /** The map backing this pool. Each pooled object is mapped to a weak reference to itself.
     */
    private final Map<E, WeakReference<E>> _map;

    public ObjectPool() {
        // Keys are weak, so an entry goes away once nothing else refers to the pooled object.
        // Values are weak references too, so the value does not keep its own key reachable.
        _map = Collections.synchronizedMap(new WeakHashMap<>());
    }

    /**
     * Interns o: returns the first equal instance seen while it is still strongly reachable
     * elsewhere, otherwise stores o and returns it. A null input returns null and is never stored.
     */
    public E get(final E o) {
        if (null == o) {
            return null;
        }

        // The get-then-put pair is not atomic, so two threads adding equal objects at once may
        // both store and return their own instance.
        final WeakReference<E> ref = _map.get(o);
        E result = ref == null ? null : ref.get();
        if (result == null) {
            _map.put(o, new WeakReference<>(o));
            result = o;
        }
        return result;
    }

    /**
     * Enforces a clean of the {@link #_map map}. This will result in keeping no direct objects in this pool from cache.
     */
    public void enforceClean() {
        _map.clear();
    }
}
