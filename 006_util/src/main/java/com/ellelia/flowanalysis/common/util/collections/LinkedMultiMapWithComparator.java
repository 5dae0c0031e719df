/*
 * Multimap whose keys match through a comparator and keep insertion order, using a
 * MapWithComparator over a linked map. Value sets are linked SetWithComparator instances that use
 * the same comparator. _comparator is assigned after super returns, which is enough because
 * createSet runs only when values are added.
 */
package com.ellelia.flowanalysis.common.util.collections;

import java.util.LinkedHashSet;
import java.util.Set;

public class LinkedMultiMapWithComparator<K,V> extends MultiMap<K,V>{
  
  public LinkedMultiMapWithComparator(IObjectComparator<K> comparator, int initialCapacity){
    super(new MapWithComparator<K, Set<V>>(UCollection.<KeyWrapper<K>, Set<V>>createLinkedHashMap(initialCapacity), comparator));
    _comparator = comparator;
  }
  
  public Set createSet() {
    return new  SetWithComparator<>(new LinkedHashSet<>(), _comparator);
  }
  
  private final IObjectComparator<K> _comparator;

  private static final long serialVersionUID = 6100419978747925226L;
}
