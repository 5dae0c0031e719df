package com.ellelia.flowanalysis.common.util.collections;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Map holding at most a given number of entries: when a put makes it larger, the entry that was
 * put first is dropped. Reads do not change the order. Like {@link LinkedHashMap} it allows
 * <code>null</code> values and is not synchronized.
 */
public class MaxSizeMap<K, V> extends LinkedHashMap<K, V> {

  private static final long serialVersionUID = 1L;

  private final int _maxSize;

  /**
   * @param maxSize largest number of entries kept
   */
  public MaxSizeMap(int maxSize) {
    // LinkedHashMap inserts the new entry before it removes the eldest, so there is room for
    // maxSize + 1 entries and no resize.
    super(UCollection.getInitialMapCapacityForHoldingNElements(maxSize + 1));
    _maxSize = maxSize;
  }

  @Override
  protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
    // This check runs after each put and removes at most one entry. With maxSize 0, every entry is
    // dropped right after it is put.
    return size() > _maxSize;
  }
}
