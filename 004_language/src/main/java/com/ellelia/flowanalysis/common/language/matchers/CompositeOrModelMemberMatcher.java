package com.ellelia.flowanalysis.common.language.matchers;

import com.ellelia.flowanalysis.common.language.IModelMember;

/**
 * Combines several {@link IModelMemberMatcher}s into one, in which the
 * matching is true if at least one of the matchers produces a positive result.
 */
public class CompositeOrModelMemberMatcher implements IModelMemberMatcher
{
  // Fields

  private final IModelMemberMatcher[] _matchers;

  // Constructors

  public CompositeOrModelMemberMatcher( IModelMemberMatcher[] matchers )
  {
    _matchers = matchers;
  }

  // Public

  /**
   * Returns true if any matcher returns true for the given element.
   */
  @Override
  public boolean match( IModelMember modelMember )
  {
    // An empty array never matches.
    for( int i = 0; i < _matchers.length; i++ )
    {
      if( _matchers[ i ].match( modelMember ) )
      {
        return true;
      }
    }
    return false;
  }
}
