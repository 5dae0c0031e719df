/*
 * Map whose keys match by reference identity instead of equals. Each key is wrapped in an
 * InstanceWrapper before it reaches the backing HashMap, and it is unwrapped again when keys or
 * entries are read back. Hash codes come from one static IIdentityHashCodeProvider shared by every
 * instance, which defaults to System.identityHashCode. Values are stored unwrapped, so value
 * lookups and values() go straight to the backing map.
 */
package com.ellelia.flowanalysis.common.util.collections;

import java.io.Serializable;
import java.util.AbstractSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class IdentityHashMap<K,V> implements Map<K,V>, Serializable, Cloneable{
  
  /**
   * Key box for the backing map: two wrappers are equal only when they hold the very same object,
   * so two equal but distinct strings stay separate keys.
   */
  static class InstanceWrapper<K> implements Serializable
  {
      public K _wrappedObject;

      InstanceWrapper(K o) 
      {
          _wrappedObject = o;
      }

      public boolean equals(Object o2)
      {
          return ((o2.getClass() == InstanceWrapper.class) && (_wrappedObject == ((InstanceWrapper)o2)._wrappedObject));
      }

      /**
       * The hash is taken from the current static provider on each call, so an entry stays
       * findable only while the provider returns the same code it gave at insertion.
       */
      public int hashCode()
      {
          //this can be seen as a problem, since we do not cache previous hashcode
          return _IDENTITY_HASHCODE_PROVIDER.getHashCode(_wrappedObject);
      }
      
      public K getWrappedObject() { return _wrappedObject; }
  }
  
  /**
   * Entry handed out by entrySet; it keeps its own key and value taken from the backing map.
   */
  private static class IdentityEntry<K,V> implements Entry<K,V> {
    
    private final K _key;
    private V _value;
    
    IdentityEntry(K key, V value) {
      _key = key;
      _value = value;
    }
    
    public K getKey() { return _key; }
    
    public V getValue() { return _value; }
    
    public V setValue(V value) {
      V oldValue = _value;
      _value = value;
      return oldValue;
    }
    
  }
  
  /**
   * Read-only-for-add set view over a list of already unwrapped keys; size and iteration come from
   * that list.
   */
  private class KeySet extends AbstractSet<K> {
    
    private List<K> _set;
    
    KeySet(List<K> set) {
      _set = set;
    }
    
    public Iterator<K> iterator() { return _set.iterator(); }

    public int size() { return _set.size(); }
    
    public boolean add(K object) {
      throw new UnsupportedOperationException();
    }
    
  }
  
  public IdentityHashMap(){
    _map = new HashMap<>();
  }
  
  public IdentityHashMap(int initialCapacity){
    _map = new HashMap<>(initialCapacity);
  }
  
  public boolean containsKey(Object key) {
    // A new wrapper is built for each lookup, and it matches a stored one only when both hold the
    // same instance.
    return _map.containsKey(new InstanceWrapper<K>((K)key));
  }
  
  public V put(K key, V value) {
    return _map.put(new InstanceWrapper<K>(key), value);
  }
  
  public V get(Object key) {
    return _map.get(new InstanceWrapper<K>((K)key));
  }
  
  public V remove(Object key) {
    return _map.remove(new InstanceWrapper<K>((K)key));
  }
  
  public Set<Entry<K, V>> entrySet() {
    // Entries are rebuilt from the backing map on every call, so the set shows the map as it was
    // at that moment.
    Set<Entry<K, V>> entrySet = new HashSet<>();
    _map.entrySet().stream().forEach(entry -> {
      InstanceWrapper<K> key = entry.getKey();
      entrySet.add(new IdentityEntry<K, V>(key.getWrappedObject(), entry.getValue()));
    });
    return entrySet;
  }
  
  public Set<K> keySet() {
    // Keys are unwrapped into a fresh list, so the returned set reflects the map at the time of
    // the call.
    List<K> keySet = new ArrayList<>();
    _map.keySet().stream().forEach(key -> {
      keySet.add(key.getWrappedObject());
    });
    return new KeySet(keySet);
  }

  public int size() { return _map.size(); }
  public boolean isEmpty() { return _map.isEmpty(); }
  public boolean containsValue(Object value) { return _map.containsValue(value); }
  public void putAll(Map<? extends K, ? extends V> m) { 
    // Routing each entry through put wraps the source map's keys, so they become identity-matched
    // here too.
    m.entrySet().stream().forEach(entry -> put(entry.getKey(), entry.getValue()));
  }
  public void clear() { _map.clear(); }
  public Collection<V> values() { return _map.values(); }

  private HashMap<InstanceWrapper<K>,V> _map;
  
  private static final long serialVersionUID = -1L;
  
  public static class JavaIdentityHashCodeProvider implements IIdentityHashCodeProvider{
    public int getHashCode(Object o){
      return System.identityHashCode(o);
    }
  }

  /**
   * Provides hashcode for identity of objects.
   */
  public interface IIdentityHashCodeProvider{
    /**
     * @return an identity hashcode for given object.
     */
    public int getHashCode(Object o);
  }
  
  /**
   * Override default IdentityHashCodeProvider that is used in all IdentityHashMaps.
   * <p>The default IIdentityHashCodeProvider is JavaIdentityHashCodeProvider.
   * @param provider the new IIdentityHashCodeProvider.
   */
  public static void setIdentityHashCodeProvider(IIdentityHashCodeProvider provider){
    // Existing entries were placed using the old provider's codes, and lookups after this call use
    // the new provider's codes.
    _IDENTITY_HASHCODE_PROVIDER = provider;
  }

  private static IIdentityHashCodeProvider _IDENTITY_HASHCODE_PROVIDER = new JavaIdentityHashCodeProvider();
}
