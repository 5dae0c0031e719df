/*
 * Declares factory methods for two comparators of language elements: an ordinary binary one and a
 * full binary one.
 */
package com.ellelia.flowanalysis.common.language.comparator;

import com.ellelia.flowanalysis.common.util.collections.IObjectComparator;

public interface ILanguageElementsComparatorProvider
{
  public IObjectComparator createBinaryComparator();

  public IObjectComparator createFullBinaryComparator();
}
