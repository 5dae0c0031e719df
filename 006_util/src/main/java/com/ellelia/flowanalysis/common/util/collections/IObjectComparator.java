package com.ellelia.flowanalysis.common.util.collections;

import com.ellelia.xtest.common.UObject;

/**
 * Pluggable equality and hashing, so a collection can match keys by a rule other than the
 * element's own equals.
 */
public interface IObjectComparator<T>{
  /**
   * @return equal result of two objects.
   */
  public boolean equals(T o1, T o2);
  
  /**
   * @return hashcode value of given object.
   */
  public int hashCode(T o);
  
  /**
   * Hashes with the object's own hashCode, so a null argument throws; equality goes through
   * UObject.equals.
   */
  static final IObjectComparator<Object> DEFAULT_COMPARATOR = new IObjectComparator<Object>() {
    public int hashCode(Object o) {
      return o.hashCode();
    }
    
    public boolean equals(Object o1, Object o2) {
      return UObject.equals(o1, o2);
    }
  };
}
