/*
 * MultiMap variant whose per-key value sets are LinkedHashSets, so each key's values iterate in
 * the order they were first added.
 */
package com.ellelia.flowanalysis.common.util.collections;

import java.util.LinkedHashSet;
import java.util.Set;

public class LinkedValuesMultiMap<K,V> extends MultiMap<K,V>{
  
  public LinkedValuesMultiMap(){
  }
  
  public LinkedValuesMultiMap(int initialCapacity){
    super(initialCapacity);
  }
  
  public Set<V> createSet() {
    return new LinkedHashSet<>();
  }

  private static final long serialVersionUID = -1627582451300811606L;
}
