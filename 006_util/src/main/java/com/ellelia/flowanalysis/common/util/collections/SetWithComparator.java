/*
 * Set that decides membership with an IObjectComparator. Each element is wrapped in a KeyWrapper
 * before it reaches the decorated set, and iteration and toArray unwrap the elements again. Bulk
 * operations loop over the single-element ones.
 */
package com.ellelia.flowanalysis.common.util.collections;

import java.io.Serializable;
import java.util.Collection;
import java.util.Iterator;
import java.util.Set;

@SuppressWarnings("serial")
public class SetWithComparator<E> implements Set<E>, Serializable{
  
  /**
   * The container is cast unchecked to a set of KeyWrappers, so it must be empty or hold only such
   * wrappers.
   */
  public SetWithComparator(Set<?> container, IObjectComparator<E> comparator){
    _decoratedSet = (Set<KeyWrapper<E>>) container;
    _comparator = comparator;
  }
  
  public boolean add(E object) {
    return _decoratedSet.add(createWrapperForKey(object));
  }
  
  public boolean addAll(Collection<? extends E> objects) {
    boolean result = false;
    for(E o : objects){
      // Adds every element and reports true if at least one of them was new.
      if(this.add(o)){
        result = true;
      }
    }
    return result;
  }
  
  public void clear() {
    _decoratedSet.clear();
  }
  
  @SuppressWarnings("unchecked")
  public boolean contains(Object object) {
    return _decoratedSet.contains(createWrapperForKey((E)object));
  }
  
  public boolean containsAll(Collection<?> objects) {
    for(Object o : objects){
      // Returns false at the first element that is not found.
      if(!contains(o)){
        return false;
      }
    }
    return true;
  }

  public boolean isEmpty() {
    return _decoratedSet.isEmpty();
  }
  
  public Iterator<E> iterator() {
    final Iterator<KeyWrapper<E>> decoratedIterator = _decoratedSet.iterator();
    return new Iterator<E>() {
      public boolean hasNext() {
        return decoratedIterator.hasNext();
      }
      
      public E next() {
        return decoratedIterator.next().getWrappedObject();
      }
      
      public void remove() {
        // Removes through the decorated iterator, which deletes from the backing set.
        decoratedIterator.remove();
      }
    };
  }
  
  @SuppressWarnings("unchecked")
  public boolean remove(Object object) {
    return _decoratedSet.remove(createWrapperForKey((E)object));
  }
  
  public boolean removeAll(Collection<?> objects) {
    boolean result = false;
    for(Object o : objects){
      if(remove(o)){
        result = true;
      }
    }
    return result;
  }
  
  public boolean retainAll(Collection<?> objects) {
    throw new UnsupportedOperationException();
  }
  
  public int size() {
    return _decoratedSet.size();
  }
  
  public Object[] toArray() {
    Object[] result = _decoratedSet.toArray();
    for(int i = 0; i < result.length; ++i){
      // The array from the decorated set holds wrappers, so each slot is replaced in place by its
      // wrapped object.
      result[i] = ((KeyWrapper<E>)result[i]).getWrappedObject();
    }
    return result;
  }
  
  public <T> T[] toArray(T[] array) {
    Object[] result = this.toArray();
    // The array length must equal the set size exactly, otherwise IllegalStateException is thrown.
    // For example, a set of three accepts only a length-three array, which is filled and returned.
    if(result.length != array.length){
      throw new IllegalStateException();
    }else{
      System.arraycopy(result, 0, array, 0, array.length);
      return array;
    }
  }
  
  private KeyWrapper<E> createWrapperForKey(E object) {
    return new KeyWrapper<E>(object, _comparator);
  }
  
  private final Set<KeyWrapper<E>> _decoratedSet;
  private final IObjectComparator<E> _comparator;
  
  private static final long serialVersionUID = -8611460143656168924L;
}
