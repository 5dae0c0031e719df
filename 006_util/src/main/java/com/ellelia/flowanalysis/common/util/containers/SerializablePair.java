/*
 * Holds two values, fixed at construction, with value-based equality and hashing done by UObject
 * helpers so either side may be null. Serialization works only when both values are themselves
 * serializable.
 */
package com.ellelia.flowanalysis.common.util.containers;

import com.ellelia.xtest.common.UObject;

import java.io.Serializable;

/**
 * Very simple pair implementation to store e.g. values of map. Immutable
 */
public final class SerializablePair<T1, T2> implements Serializable {

  public SerializablePair(T1 first, T2 second) {
    _first = first;
    _second = second;
  }

  public T1 getFirst() {
    return _first;
  }

  public T2 getSecond() {
    return _second;
  }

  public int hashCode() {
    // Multiplying the first hash by 31 makes order matter, so (a, b) and (b, a) usually hash
    // differently.
    return ((UObject.hashCode(_first) * 31) + UObject.hashCode(_second));
  }

  public boolean equals(Object obj) {
    // Generic types are erased, so any SerializablePair whose contents match counts as equal,
    // whatever its declared type parameters.
    if (!(obj instanceof SerializablePair)) {
      return false;
    }
    final SerializablePair<?, ?> thePair = (SerializablePair<?, ?>) obj;
    return UObject.equals(_first, thePair.getFirst()) && UObject.equals(_second, thePair.getSecond());
  }

  public String toString() {
    final StringBuffer sb = new StringBuffer();
    sb.append("First: ");
    sb.append(_first);
    sb.append(" Second: ");
    sb.append(_second);
    return sb.toString();
  }

  private final T1 _first;
  private final T2 _second;

  private static final long serialVersionUID = 5770388550267443518L;

}
