package com.ellelia.flowanalysis.common.util.collections;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Factory for {@link HashMap} and {@link HashSet} containing common properties (e.g. initial capacity)
 */
public final class HashCollectionFactory
    extends CollectionFactory {

    @Override
    public <K, V> Map<K, V> createMap(final int initialCapacity) {
        // The requested count is turned into a capacity that holds that many elements without a
        // rehash.
        return new HashMap<>(UCollection.getInitialMapCapacityForHoldingNElements(initialCapacity));
    }

    @Override
    public <T> Set<T> createSet(final int initialCapacity) {
        return new HashSet<>(UCollection.getInitialMapCapacityForHoldingNElements(initialCapacity));
    }

    private HashCollectionFactory() {
        // accessible through instance only
    }

    /**
     * Only instance; the constructor is private.
     */
    public final static CollectionFactory INSTANCE = new HashCollectionFactory();

}
