package com.ellelia.flowanalysis.common.util.collections;

import java.util.Map;

/**
 * One-to-one map between keys and values.
 */
public interface IBidirectionalMap11<K,V> extends Map<K,V>{
  /**
   * Returns the key mapped to the given value; the one-to-one contract makes that key unique.
   */
  public K getKey(V value);
}
