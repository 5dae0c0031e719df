/*
 * Singleton factory that produces insertion-ordered maps and sets. The requested element count
 * goes through UCollection.getInitialMapCapacityForHoldingNElements, and the result becomes the
 * backing capacity. The private constructor leaves INSTANCE as the only instance.
 */
package com.ellelia.flowanalysis.common.util.collections;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public final class LinkedHashCollectionFactory extends CollectionFactory{
  private LinkedHashCollectionFactory(){};

  public <K,V> Map<K,V> createMap(int initialCapacity) {
    return new LinkedHashMap<>(UCollection.getInitialMapCapacityForHoldingNElements(initialCapacity));
  }

  public <T> Set<T> createSet(int initialCapacity) {
    return new LinkedHashSet<>(UCollection.getInitialMapCapacityForHoldingNElements(initialCapacity));
  }

  public static final CollectionFactory INSTANCE = new LinkedHashCollectionFactory();
}
