package com.ellelia.flowanalysis.common.util.collections;

import java.util.Map;
import java.util.Set;

/**
 * An abstract factory that allows to choose a container (i.e. an implementation) which will be used in data structures. An example for
 * this can be a disk-based set allowing to hold large sets.
 */
public abstract class CollectionFactory {

    // Initial capacity of the sets created by multi maps of this factory.
    public static final int INITIAL_CAPACITY = 11;

    /**
     * @param initialCapacity new map must have capacity at least as specified by this argument (it may be greater)
     * @return newly created map
     */
    public abstract <K, V> Map<K, V> createMap(final int initialCapacity);

    /**
     * @param initialCapacity new set must have capacity at least as specified by this argument (it may be greater)
     * @return newly created set
     */
    public abstract <T> Set<T> createSet(final int initialCapacity);

    /**
     * Creates new multi map.
     */
    public <K, V> MultiMap<K, V> createMultiMap(final int initialCapacity) {
        // Sets created inside the multimap come from this factory's createSet at INITIAL_CAPACITY.
        return new MultiMapImpl<>(createMap(initialCapacity));
    }


    /**
     * Inner class, so createSet can call the factory that created this map.
     */
    private final class MultiMapImpl<K, V> extends MultiMap<K, V> {

        private static final long serialVersionUID = 6452124333628602415L;

        @SuppressWarnings("rawtypes")
        private MultiMapImpl(final Map map) {
            super(map);
        }

        @Override
        public Set<V> createSet() {
            return CollectionFactory.this.createSet(INITIAL_CAPACITY);
        }
    }
}
