/*
 * Map from each key to a set of values, backed by a container map whose sets are created lazily.
 * retrieve is the common path: it returns the key's set, creating one with createSet and storing
 * it on first use, and add and addAll build on it. Subclasses choose the container through
 * createMap, which the capacity constructor calls before any subclass field is initialised, and
 * choose the set type through createSet.
 */
package com.ellelia.flowanalysis.common.util.collections;

import java.io.Serializable;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

@SuppressWarnings("nls")
public class MultiMap<K,V> implements Map<K,Set<V>>, Serializable{
  
  public MultiMap() {
    this(_DEFAULT_INITIAL_CAPACITY);
  }

  public MultiMap(int initialCapacity) {
    _container = createMap(initialCapacity);
  }
  
  /**
   * The given map becomes the container as is, and createMap is not called.
   */
  public MultiMap(Map<K,Set<V>> map) {
    _container = map;
  }

  public final void clear() {
    _container.clear();
  }

  public final boolean containsKey(Object key) {
    return _container.containsKey(key);
  }

  public final boolean isEmpty() {
    return _container.isEmpty();
  }

  public final Set<V> get(Object key) {
    return _container.get(key);
  }
  
  /**
   * Unlike get, it never returns null: a missing key gets a new empty set that is stored before
   * being returned, and callers receive the live stored set.
   */
  public final Set<V> retrieve(K key) {
    Set<V> values = get(key);
    if(values == null) {
      values = createSet();
      _container.put(key, values);
    }
    return values;
  }
  
  public boolean add(K key, V value){
    return retrieve(key).add(value);
  }
  
  public final boolean addAll(K aKey, Collection<V> aCollection){
    // An empty collection still stores an empty set for a key that had none.
    return retrieve(aKey).addAll(aCollection);
  }
  
  public final boolean addAll(MultiMap<K,V> aMultiMap){
    boolean bResult = false;
    for(Entry<K, Set<V>> entry : aMultiMap.entrySet()){
      boolean bModified = addAll(entry.getKey(), entry.getValue());
      bResult |= bModified;
    }
    return bResult;
  }

  public final Set<V> remove(Object key) {
    return _container.remove(key);
  }
  
  public final boolean remove(Object key, Object value){
    boolean result = false;
    Set<V> values = get(key);
    if(values != null) {
      result = values.remove(value);
      // Dropping the key once its set is empty keeps removed keys from lingering with empty sets.
      if(values.isEmpty()) {
        _container.remove(key);
      }
    }
    return result;
  }
  
  /**
   * Example: with {a=[1], b=[2]}, remapValues(a, b) leaves {b=[2, 1]} and returns [1]. If b were
   * absent, a's set object would be stored under b unchanged. The result is null when oldKey is
   * absent.
   */
  public final Set<V> remapValues(K oldKey, K newKey) {
    Set<V> values = remove(oldKey);
    if(values != null) {
      Set<V> newValues = get(newKey);
      if(newValues != null) {
        newValues.addAll(values);
      } else {
        _container.put(newKey, values);
      }
    }
    return values;
  }

  public final int size() {
    return _container.size();
  }

  public final Set<K> keySet() {
    return _container.keySet();
  }

  public final Collection<Set<V>> values() {
    return _container.values();
  }

  public final Set<Entry<K, Set<V>>> entrySet() {
    return _container.entrySet();
  }

  public boolean equals(Object other){
    // Equal only to an instance of the exact same runtime class whose container is equal.
    return (other != null) && (this.getClass() == other.getClass()) && _container.equals(((MultiMap)other)._container);
  }
  
  public int hashCode(){
    return _container.hashCode();
  }
  
  public String toString(){
    return _container.toString();
  }

  public final Set<V> put(K key, Set<V> values) {
    // The set is stored as given, without going through createSet.
    return _container.put(key, values);
  }

  public boolean containsValue(Object value){
    throw new UnsupportedOperationException();
  }

  public void putAll(Map<? extends K,? extends Set<V>> t){
    for(Entry<? extends K, ? extends Set<V>> entry : t.entrySet()){
      put(entry.getKey(), entry.getValue());
    }
  }
  
  public Set<V> createSet(){
    return new HashSet<V>();
  }
  
  protected Map<K, Set<V>> createMap(int initialCapacity){
    return new HashMap<>(initialCapacity);
  }

  private final Map<K, Set<V>> _container;
  
  private static final long serialVersionUID = -2726954738121549415L;

  private static final int _DEFAULT_INITIAL_CAPACITY = 16; // The same as in HashMap
}
