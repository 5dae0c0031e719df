/*
 * Multimap that keeps insertion order for keys and values: MultiMap's constructor calls this
 * createMap override, and value sets come from the inherited LinkedHashSet factory.
 */
package com.ellelia.flowanalysis.common.util.collections;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class LinkedMultiMap<K,V> extends LinkedValuesMultiMap<K,V>{
  @Override
  protected Map<K, Set<V>> createMap(int initialCapacity) {
    return new LinkedHashMap<>(initialCapacity);
  }
  
  private static final long serialVersionUID = -7553502014497797410L;
}
