/*
 * Combines several visibility thresholds into one that counts as exceeded only when every element
 * reports exceeded. Instances come only from the factory, which also unwraps a single element. The
 * array is stored as passed.
 */
package com.ellelia.flowanalysis.common.core.rules;

import com.ellelia.flowanalysis.common.language.IModelMethod;

public class CompositeMethodVisibilityThreshold implements IMethodVisibilityThreshold {
  
  private final IMethodVisibilityThreshold[] _elements;
  
  private CompositeMethodVisibilityThreshold(final IMethodVisibilityThreshold[] elements) {
    _elements = elements;
  }
  
  @Override
  public String getIdentifier() {
    throw new UnsupportedOperationException();
  }

  @Override
  public boolean isAllowedThresholdExceeded(IModelMethod modelMethod) {
    // Stops at the first element that is not exceeded, so later elements are not queried.
    for (int i = 0; i < _elements.length; i++) {
      if (!_elements[i].isAllowedThresholdExceeded(modelMethod)) {
        return false;
      }
    }
    
    return true;
  }
  
  /**
   * Two or more elements give a composite, one element is returned itself, and an empty array
   * throws IllegalArgumentException; a null array fails on the length read.
   */
  public static IMethodVisibilityThreshold createCompositeThreshold(final IMethodVisibilityThreshold[] elements) {
    final int size = elements.length;
    if (size > 1) {
      return new CompositeMethodVisibilityThreshold(elements);
    }
    else if (size == 1) {
      return elements[0];
    }
    
    throw new IllegalArgumentException("Size of provided array should be at least 1");
  }
  
  @Override
  public String toString() {
    StringBuilder builder = new StringBuilder();
    
    for (int i = 0, length = _elements.length; i < length; ++i) {
      builder.append(_elements[i].toString()).append(",");
    }
    
    return builder.toString();
  }
}
