package com.ellelia.flowanalysis.common.util.collections;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Utility methods for maps.
 */
public final class UMap {

  private UMap() {
  }

  /**
   * Creates a modifiable map in which every given key is mapped to the same value; keys keep
   * their array order.
   *
   * @param aKeys keys of the new map
   * @param value value of every key (may be <code>null</code>)
   * @return new map
   */
  public static <K, V> Map<K, V> asMap(K[] aKeys, V value) {
    // The map is sized for all the keys. A duplicate key keeps one entry, at the position of its
    // first occurrence, because re-putting does not move an entry in a LinkedHashMap.
    Map<K, V> result = new LinkedHashMap<K, V>(UCollection.getInitialMapCapacityForHoldingNElements(aKeys.length));
    for (K key : aKeys) {
      result.put(key, value);
    }
    return result;
  }

  /**
   * @return <code>true</code> if the map is not <code>null</code> and has at least one entry.
   */
  public static boolean isNonEmpty(Map<?, ?> map) {
    // A null map is treated like an empty one.
    return map != null && !map.isEmpty();
  }

  /**
   * Puts every given key into the map with the same value; keys already in the map take the new
   * value.
   *
   * @param map map to fill
   * @param keys keys to put
   * @param value value for every key
   */
  public static <K, V> void mapKeysToValue(Map<K, V> map, Collection<? extends K> keys, V value) {
    // Keys are put in the collection's iteration order; for a map with ordered keys, new keys
    // follow that order.
    for (K key : keys) {
      map.put(key, value);
    }
  }
}
