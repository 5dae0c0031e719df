package com.ellelia.flowanalysis.common.util.collections;

import java.util.AbstractList;

/**
 * Implementation of the List interface meant to provide better random access performance.
 * <p>Current implementation is optimized for dense and increasing indexes.
 * <p>CAUTION: This implementation is not synchronized.
 */
public class RandomAccessList<E> extends AbstractList<E>{

  public RandomAccessList(){
    _aElements = new Object[_DEFAULT_CAPACITY];
  }

  /**
   * An index past the backing array reads as null instead of throwing; a negative index still
   * throws.
   */
  public E get(int index){
    if(index >= _aElements.length){
      return null;
    }else{
      return (E)_aElements[index];
    }
  }

  public E set(int index, E element){
    // Positions between the old size and index stay null, and size grows to index+1.
    ensureCapacity(index);
    E previous = (E)_aElements[index];
    _aElements[index] = element;
    _size = Math.max(_size, index+1);
    return previous;
  }

  private void ensureCapacity(int index){
    if(index >= _aElements.length){
      // Grows to one and a half times the needed length; for index 10 that gives (11*3)>>>1 = 16
      // slots.
      Object[] aNewElements = new Object[(index+1)*3 >>> 1];
      System.arraycopy(_aElements, 0, aNewElements, 0, _size);
      _aElements = aNewElements;
    }
  }

  public int size() {
    return _size;
  }

  private Object[] _aElements;
  private int _size = 0;

  private static final int _DEFAULT_CAPACITY = 10;
}
