/*
 * Matcher that accepts every value, null included.
 */
package com.ellelia.flowanalysis.common.util.matcher;

public class TrueMatcher<T> implements IMatcher<T> {

  @Override
  public boolean matches(T val_) {
    return true;
  }
}
