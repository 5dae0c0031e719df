/*
 * Implements the provider by returning the shared DEFAULT_COMPARATOR from both factory methods, so
 * full and ordinary binary comparison behave identically.
 */
package com.ellelia.flowanalysis.common.language.comparator;

import com.ellelia.flowanalysis.common.util.collections.IObjectComparator;

public final class DefaultComparatorProvider implements ILanguageElementsComparatorProvider
{
  public IObjectComparator<Object> createFullBinaryComparator()
  {
    return IObjectComparator.DEFAULT_COMPARATOR;
  }

  public IObjectComparator<Object> createBinaryComparator()
  {
    return IObjectComparator.DEFAULT_COMPARATOR;
  }
}
