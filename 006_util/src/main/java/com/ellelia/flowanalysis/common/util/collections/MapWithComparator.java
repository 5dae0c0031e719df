/*
 * Map that matches keys with a caller-supplied IObjectComparator instead of the keys' own equals
 * and hashCode. Each key operation wraps the key in a fresh KeyWrapper and delegates to a
 * decorated HashMap, while values pass through unwrapped. The entry set is a live view that
 * unwraps keys as it iterates. deepClone copies the structure into a map of the same kind that
 * shares the comparator.
 */
package com.ellelia.flowanalysis.common.util.collections;

import com.ellelia.flowanalysis.common.util.cloning.IDeepCloneable;
import com.ellelia.flowanalysis.common.util.cloning.UDeepCloning;

import java.io.Serializable;
import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

@SuppressWarnings("serial")
public class MapWithComparator<K,V> extends AbstractMap<K,V> implements IDeepCloneable, Serializable{
  
  /**
   * The decorated map is stored as given, not copied; lookups can match its existing entries only
   * if they are KeyWrappers.
   */
  public MapWithComparator(HashMap<KeyWrapper<K>, V> decoratedMap, IObjectComparator<K> comparator) {
    _decoratedMap = decoratedMap;
    _comparator = comparator;
  }

  @Override
  public void clear() {
    _decoratedMap.clear();
  }

  @Override
  @SuppressWarnings("unchecked")
  public boolean containsKey(Object key) {
    return _decoratedMap.containsKey(createWrapperForKey((K)key));
  }

  @Override
  public boolean containsValue(Object value) {
    // Values are stored unwrapped, so value queries go straight to the decorated map.
    return _decoratedMap.containsValue(value);
  }

  @Override
  public Set<java.util.Map.Entry<K, V>> entrySet() {
    return new EntrySet();
  }

  @SuppressWarnings("unchecked")
  @Override
  public V get(Object key) {
    return _decoratedMap.get(createWrapperForKey((K)key));
  }

  @Override
  public boolean isEmpty() {
    return _decoratedMap.isEmpty();
  }

  @Override
  public V put(K key, V value) {
    return _decoratedMap.put(createWrapperForKey(key), value);
  }

  @SuppressWarnings("unchecked")
  @Override
  public V remove(Object key) {
    return _decoratedMap.remove(createWrapperForKey((K)key));
  }

  @Override
  public int size() {
    return _decoratedMap.size();
  }

  @Override
  public Collection<V> values() {
    return _decoratedMap.values();
  }
  
  @Override
  public final MapWithComparator<K, V> deepClone(IdentityHashMap clones) throws CloneNotSupportedException{
    // The new map is registered in clones before the values are copied, so it is already in the
    // identity table while copyValues runs.
    HashMap<KeyWrapper<K>, V> map = UCollection.createSimilar(_decoratedMap);
    MapWithComparator<K, V> result = new MapWithComparator<K, V>(map, _comparator);
    clones.put(this, result);
    UDeepCloning.copyValues(clones, _decoratedMap, map);
    return result;
  }
  
  public static<K,V> MapWithComparator<K,V> createHashMap(int initialCapacity, IObjectComparator<K> comparator){
    return new MapWithComparator<K, V>(new HashMap<KeyWrapper<K>, V>(initialCapacity), comparator);
  }
  
  /**
   * A LinkedHashMap is a HashMap, so it fits the decorated field while giving insertion-order
   * iteration.
   */
  public static<K,V> MapWithComparator<K,V> createLinkedHashMap(int initialCapacity, IObjectComparator<K> comparator){
    return new MapWithComparator<K, V>(new LinkedHashMap<KeyWrapper<K>, V>(initialCapacity), comparator);
  }

  private KeyWrapper<K> createWrapperForKey(K object) {
    return new KeyWrapper<K>(object, _comparator);
  }
  
  private final HashMap<KeyWrapper<K>, V> _decoratedMap;
  private final IObjectComparator<K> _comparator;
  
  private static final long serialVersionUID = 3227170713785384762L;

  private final class EntrySet extends AbstractSet<java.util.Map.Entry<K, V>> {
    
    public boolean add(java.util.Map.Entry<K, V> o) {
      // Reports true when put returned null, meaning the key was new or was mapped to null before;
      // replacing a non-null value reports false.
      return put(o.getKey(), o.getValue()) == null;
    }

    public void clear() {
      _decoratedMap.clear();
    }

    public boolean contains(Object o) {
      throw new UnsupportedOperationException();
    }

    public boolean isEmpty() {
      return _decoratedMap.isEmpty();
    }

    public Iterator<java.util.Map.Entry<K, V>> iterator() {
      final Iterator<java.util.Map.Entry<KeyWrapper<K>, V>> mapEntriesIterator = _decoratedMap.entrySet().iterator();
      return new Iterator<java.util.Map.Entry<K, V>>(){
        
        public boolean hasNext() {
          return mapEntriesIterator.hasNext();
        }

        public Entry<K, V> next() {
          final Entry<KeyWrapper<K>, V> next = mapEntriesIterator.next();
          // Each entry is a view: setValue writes into the decorated map's entry, and getKey
          // unwraps the stored KeyWrapper.
          return new Entry<K, V>() {
            
            public V setValue(V value) {
              return next.setValue(value);
            }
            
            public V getValue() {
              return next.getValue();
            }
            
            public K getKey() {
              return next.getKey().getWrappedObject();
            }
          };
        }

        public void remove() {
          // Removal goes through the decorated iterator, so it deletes from the map itself.
          mapEntriesIterator.remove();
        }
      };
    }

    @SuppressWarnings("unchecked")
    public boolean remove(Object o) {
      // Only the entry's key is used and its value is ignored; the result is false when the
      // removed key was mapped to null.
      Entry<K,V> e = (java.util.Map.Entry<K,V>)o;
      return MapWithComparator.this.remove(e.getKey()) != null;
    }

    public int size() {
      return _decoratedMap.size();
    }
  }
}
