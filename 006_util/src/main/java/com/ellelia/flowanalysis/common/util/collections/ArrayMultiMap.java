package com.ellelia.flowanalysis.common.util.collections;

import com.ellelia.xtest.common.UArrays;

import java.io.Serializable;
import java.lang.reflect.Array;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * Multimap which introduces using of arrays instead of collections to store multiple values for a key. This maintains a {@link HashMap} for
 * holding keys and their values.
 */
public class ArrayMultiMap<K, V> implements Map<K, V[]>, Serializable {

    private static final long serialVersionUID = -4027302097452528615L;

    private final Map<K, V[]> _container;
    private final Class<?> /* T */_valueType;


    /**
     * @param valueType element type to be used instead of {@link Object}
     */
    public ArrayMultiMap(final Class<?> /* T */valueType) {
        _container = new HashMap<>();
        _valueType = valueType;
    }

    /**
     * Similar to {@link Map#put(Object, Object)} but adds value to an associated array. A new array is created on calls to this method
     * whereas {@link Map#put(Object, Object)} of the implemented map only replaces the key-&gt;value pair of the array.
     *
     * @return true if at least one value has been added (otherwise the state doesn't change)
     */
    public boolean add(final K key, final V value) {
        V[] array = get(key);
        boolean result;

        if (array == null) {
            // The array is created with _valueType, so a value not assignable to that type fails
            // with ArrayStoreException.
            array = (V[]) Array.newInstance(_valueType, 1);
            array[0] = value;
            put(key, array);
            result = true;
        }
        else if (!UArrays.contains(array, value)) {
            // The stored array is replaced, never changed in place, so arrays callers got earlier
            // keep their old contents.
            array = (V[]) UArrays.add(array, value, _valueType);
            put(key, array);
            result = true;
        }
        else {
            result = false;
        }

        return result;
    }

    public boolean addAll(final K key, final Collection<V> collection) {
        // LinkedHashSet removes duplicates from the input and keeps its order, so the new elements
        // are appended in iteration order.
        final Collection<V> newElements = new LinkedHashSet<>(collection);
        final V[] array = get(key);
        boolean result;

        // With no existing array an empty collection still stores an empty array and returns true.
        if (array == null) {
            final int iArraySize = newElements.size();
            final V[] newArray = (V[]) Array.newInstance(_valueType, iArraySize);
            final Iterator<V> iterator = newElements.iterator();
            for (int i = 0; i < iArraySize; i++) {
                newArray[i] = iterator.next();
            }
            put(key, newArray);
            result = true;
        }
        else {
            for (V element : array) {
                // Values already in the array are dropped from the additions, so no duplicate is
                // appended.
                newElements.remove(element);
            }
            // Returns false when every element is already present, including when the collection
            // is empty.
            if (newElements.isEmpty()) {
                result = false;
            }
            else {
                final V[] newArray = (V[]) Array.newInstance(_valueType, array.length + newElements.size());
                System.arraycopy(array, 0, newArray, 0, array.length);
                int pos = array.length;
                for (V v : newElements) {
                    newArray[pos] = v;
                    pos++;
                }

                put(key, newArray);
                result = true;
            }
        }

        return result;
    }


    //
    // MAP METHODS BELOW. All below methods a proxies for the container.
    //


    public void clear() {
        _container.clear();
    }

    public boolean containsKey(final Object key) {
        return _container.containsKey(key);
    }

    public boolean containsValue(final Object value) {
        // Unsupported, because finding a value would require scanning every array.
        throw new UnsupportedOperationException();
    }

    public Set<Entry<K, V[]>> entrySet() {
        // Returns the backing container's live view, so changes through it bypass add and addAll.
        return _container.entrySet();
    }

    public boolean equals(final Object other) {
        // Compares the arrays held as values by identity, since arrays do not override equals.
        return other != null && (this.getClass() == other.getClass()) && _container.equals(((ArrayMultiMap) other)._container);
    }

    public V[] get(final Object key) {
        return _container.get(key);
    }

    public int hashCode() {
        return _container.hashCode();
    }

    public boolean isEmpty() {
        return _container.isEmpty();
    }

    public Set<K> keySet() {
        return _container.keySet();
    }

    public V[] put(final K key, final V[] value) {
        return _container.put(key, value);
    }

    public void putAll(final Map<? extends K, ? extends V[]> map) {
        for (Map.Entry<? extends K, ? extends V[]> entry : map.entrySet()) {
            put(entry.getKey(), entry.getValue());
        }
    }

    public V[] remove(final Object key) {
        return _container.remove(key);
    }

    public int size() {
        return _container.size();
    }

    public String toString() {
        return _container.toString();
    }

    public Collection<V[]> values() {
        return _container.values();
    }
}
