/*
 * Wraps an object so that hash-based collections compare it through an IObjectComparator. Both
 * equals and hashCode delegate to the comparator, and equals uses the receiver's comparator on the
 * two wrapped objects.
 */
package com.ellelia.flowanalysis.common.util.collections;

import java.io.Serializable;

final class KeyWrapper<E> implements Serializable{
  
  KeyWrapper(E o, IObjectComparator<E> comparator){
    _originalObject = o;
    _comparator = comparator;
  }

  public boolean equals(Object o2) {
    return (o2 instanceof KeyWrapper) && _comparator.equals(_originalObject, ((KeyWrapper<E>)o2)._originalObject);
  }

  public int hashCode() {
    return _comparator.hashCode(_originalObject);
  }
  
  E getWrappedObject() { return _originalObject; }
  
  private final E _originalObject;
  private final IObjectComparator<E> _comparator;
  
  private static final long serialVersionUID = -6113532801774491364L;
}
