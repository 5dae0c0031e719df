package com.ellelia.flowanalysis.common.util.collections;

import java.util.Map;
import java.util.Set;

/**
 * Bidirectional map where multiple keys can be associated with a single value.
 */
public interface IBidirectionalMapN1<K,V> extends Map<K,V>{
  /** 
   * Returns all keys associated with the given value.
   * @param value the associated value.
   * @return all keys associated with the given value, null if value is not in this collection.
   */
  public Set<K> getKeys(V value);

  /** 
   * Changes all keys associated to oldValue to newValue.
   * @param oldValue the old value whose keys will be change. 
   * @param newValue the new value for all keys. 
   * @return All keys associated to oldValue, null if oldValue is not in this collection.
   */
  public Set<K> remapKeys(V oldValue, V newValue);

  /** 
   * Removes all keys associated to given value.
   * @param value the value whose keys will be removed.
   * @return All keys associated to value, null if value is not in this collection.
   */
  public Set<K> removeKeys(V value);
}
