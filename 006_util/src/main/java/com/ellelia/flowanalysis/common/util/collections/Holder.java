/*
 * Mutable single-value box: set replaces the held value and get returns it, and the no-argument
 * constructor starts it at null.
 */
package com.ellelia.flowanalysis.common.util.collections;

public final class Holder<T> {
  public Holder() {
    this(null);
  }
  
  public Holder(T default_) {
    _value = default_;
  }
  
  public void set(T newValue) {
    _value = newValue;
  }
  
  public T get() {
    return _value;
  }
  
  private T _value;
}
