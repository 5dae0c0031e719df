package com.ellelia.flowanalysis.common.util.matcher;

/**
 * A predicate over values of type T, used to filter candidates.
 */
public interface IMatcher<T> {

  /**
   * Returns true if the given object matches some criteria.
   */
  public boolean matches(T val_);

}
