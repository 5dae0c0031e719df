package com.ellelia.flowanalysis.common.language.matchers;

import com.ellelia.xtest.common.matchers.ISimpleMatcher;

/**
 * Generic abstract type matcher that provides a matcher for excluded type names.
 */
public abstract class AbstractExclusionTypeMatcher<A> extends AbstractTypeMatcher<A>
{
  /**
   * Built from the excluded names when constructed; subclasses use it to reject types.
   */
  protected ISimpleMatcher<A> _exclusionMatcher = null;

  /**
   * Constructs a new simple matcher.
   *
   * @param asExcludedTypeNames excluded type names
   * @param bMatchSupertypes determine if also supertypes of the modeled type are considered for type matching
   */
  protected AbstractExclusionTypeMatcher( String[] asExcludedTypeNames, boolean bMatchSupertypes )
  {
    super( bMatchSupertypes );
    // The supertype setting goes to the base class before the exclusion matcher is built.
    _exclusionMatcher = UModelMatching.createSimpleMatcher( asExcludedTypeNames );
  }
}
