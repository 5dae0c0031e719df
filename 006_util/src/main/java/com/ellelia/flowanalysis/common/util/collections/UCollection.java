/*
 * Static helpers that size hash-based collections so a known element count fits without rehashing,
 * answer overlap queries between two collections, join collections into strings, merge MultiMap
 * sets into arrays, and create empty sets or maps of a type like a given one. Every sized factory
 * goes through getInitialMapCapacityForHoldingNElements with DEFAULT_LOAD_FACTOR, and the
 * createSimilar methods reuse those factories. The private constructor keeps the class from being
 * instantiated.
 */
package com.ellelia.flowanalysis.common.util.collections;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

public final class UCollection {
  public static int getInitialMapCapacityForHoldingNElements(int elementsCount) {
    // Dividing by the 0.75 load factor keeps n entries under the resize threshold, e.g. 6 gives
    // 6*4/3+1 = 9, and 9*0.75 = 6.75 holds 6; 0 gives 1, while a negative count such as -3 gives
    // -3 and the collection constructors reject it.
    return (elementsCount * 4 / 3) + 1;
  }

  public static <K, V> HashMap<K, V> createHashMap(int length) {
    return new HashMap<K, V>(getInitialMapCapacityForHoldingNElements(length), DEFAULT_LOAD_FACTOR);
  }

  public static <T> HashSet<T> createHashSet(int length) {
    return new HashSet<T>(getInitialMapCapacityForHoldingNElements(length), DEFAULT_LOAD_FACTOR);
  }

  public static <K, V> LinkedHashMap<K, V> createLinkedHashMap(int elementsCount) {
    int capacity = getInitialMapCapacityForHoldingNElements(elementsCount);
    return new LinkedHashMap<K, V>(capacity, DEFAULT_LOAD_FACTOR);
  }

  public static <E> LinkedHashSet<E> createLinkedHashSet(int elementsCount) {
    int capacity = getInitialMapCapacityForHoldingNElements(elementsCount);
    return new LinkedHashSet<E>(capacity, DEFAULT_LOAD_FACTOR);
  }

  public static <K, V> boolean disjoint(Collection<K> collection1, Collection<V> collection2) {
    // Because null means no match, a null present in both collections also yields true.
    return getFirstCommonElement(collection1, collection2) == null;
  }

  /**
   * Walks collection2 in its iteration order and asks collection1.contains, so the cost depends on
   * collection1's lookup and the first hit in collection2's order is returned.
   */
  public static <K, V> V getFirstCommonElement(Collection<K> collection1, Collection<V> collection2) {
    for (V element : collection2) {
      if (collection1.contains(element)) {
        return element;
      }
    }
    return null;
  }

  public static <T> Collection<T> intersection(Collection<T> collection1, Collection<T> collection2) {
    // Copying into an ArrayList keeps collection1's order and duplicates, so [a, a, b] with [a]
    // gives [a, a].
    Collection<T> result = new ArrayList<T>();
    result.addAll(collection1);
    result.retainAll(collection2);
    return result;
  }

  /**
   * dumps not empty collections using ", " as the element delimiter between the elements
   */
  public static <T> String dumpNotEmptyCollection(Collection<T> collection) {
    return dumpNotEmptyCollection(collection, ", ");
  }

  public static <T> String dumpNotEmptyCollection(Collection<T> collection, String separator) {
    StringBuilder sbResult = new StringBuilder();
    Iterator<T> iterator = collection.iterator();
    // The first element is appended before the loop so separators fall only between elements; an
    // empty collection throws NoSuchElementException here, which dumpCollection avoids by checking
    // first.
    sbResult.append(iterator.next());
    while (iterator.hasNext()) {
      sbResult.append(separator);
      sbResult.append(iterator.next());
    }
    return sbResult.toString();
  }

  public static <T> String dumpCollection(Collection<T> collection) {
    if (collection.isEmpty()) {
      return "";
    }
    return dumpNotEmptyCollection(collection);
  }

  /**
   * Empty sets are skipped, and a key that already has an array gets the old elements first and
   * the new ones after, without repeats: existing [x, y] with set {y, z} becomes [x, y, z].
   */
  public static <K, V> void moveSetsToArrays(MultiMap<K, V> mapWithSets, Map<K, V[]> mapWithArrays, Class<V> type) {
    for (Map.Entry<K, Set<V>> entry : mapWithSets.entrySet()) {
      Set<V> set = entry.getValue();
      if (set.isEmpty()) {
        continue;
      }
      K key = entry.getKey();

      V[] array = mapWithArrays.get(key);
      if (array != null) { // need to merge
        Set<V> resultSet = new LinkedHashSet<>(Arrays.asList(array));
        resultSet.addAll(set);
        set = resultSet;
      }
      // A generic array cannot be created directly, so the element class is needed to build an
      // array of exactly the set's size for toArray to fill.
      array = (V[]) Array.newInstance(type, set.size());
      set.toArray(array);
      mapWithArrays.put(key, array);
    }
  }

  /**
   * @see #hasAtLeastNElements(Collection, int)
   */
  public static <E> boolean isNonEmpty(Collection<E> c) {
    return hasAtLeastNElements(c, 1);
  }

  public static <E> boolean hasAtLeastNElements(Collection<E> c, int n) {
    // A null collection counts as having no elements, so n of 0 still returns false for null.
    return c != null && c.size() >= n;
  }

  /**
   * Removes through the iterator, so the collection must support iterator removal; returns null
   * when empty.
   */
  public static <E> E removeFirst(Collection<E> c) {
    E o = null;
    Iterator<E> it = c.iterator();
    if (it.hasNext()) {
      o = it.next();
      it.remove();
    }

    return o;
  }

  @SuppressWarnings("unchecked")
  public static <E> Set<E> createSimilar(final Set<E> source) {
    final Class<? extends Set<E>> sourceClass = (Class<? extends Set<E>>) source.getClass();

    // The exact class is compared, so a subclass of LinkedHashSet falls through to a plain
    // HashSet.
    if (_LINKED_HASH_SET_CLASS == sourceClass) {
      return createLinkedHashSet(source.size());
    }
    if (_TREE_SET_CLASS == sourceClass) {
      // The new TreeSet uses natural ordering, not the source's comparator.
      return new TreeSet<E>();
    }

    // when unsure return default HashSet
    return createHashSet(source.size());
  }

  @SuppressWarnings("unchecked")
  public static <K, V, M extends Map<K, V>> M createSimilar(final M source) {
    final Class<? extends Map<K, V>> sourceClass = (Class<? extends Map<K, V>>) source.getClass();

    if (_LINKED_HASH_MAP_CLASS == sourceClass) {
      return (M)createLinkedHashMap(source.size());
    }
    // As with sets, a TreeMap copy uses natural ordering and only exact class matches keep the
    // type.
    if (_TREE_MAP_CLASS == sourceClass) {
      return (M)new TreeMap<K, V>();
    }

    // when unsure return default HashMap
    return (M)createHashMap(source.size());
  }

  private static final Class<?> _LINKED_HASH_SET_CLASS = LinkedHashSet.class;
  private static final Class<?> _TREE_SET_CLASS = TreeSet.class;
  private static final Class<?> _LINKED_HASH_MAP_CLASS = LinkedHashMap.class;
  private static final Class<?> _TREE_MAP_CLASS = TreeMap.class;

  private UCollection() {
  }

  /**
   * This 0.75 is the load factor that the 4/3 multiplier above is built for.
   */
  public final static float DEFAULT_LOAD_FACTOR = 0.75f;
}
