package com.ellelia.flowanalysis.common.language.matchers;

import com.ellelia.flowanalysis.common.language.IModelMethod;
import com.ellelia.flowanalysis.common.language.IModelType;

import java.util.Arrays;

/**
 * {@link AbstractMethodMatcher} that matches only if all the provided matchers match.
 */
public class CompositeAndMethodMatcher<A> extends AbstractMethodMatcher<A>
{
  // Fields
  // ------
  private final AbstractMethodMatcher<A>[] _aMatchers;

  /**
   * Creates a composite matcher that must match all the matchers provided.
   *
   * @param aMatchers the matchers to use in matching
   */
  private CompositeAndMethodMatcher( AbstractMethodMatcher<A>[] aMatchers )
  {
    _aMatchers = aMatchers;
  }

  /**
   * Handles special cases of no or one matcher being provided.
   *
   * @param aMatchers the matchers to use in matching
   * @return the matcher to use; a {@link CompositeAndMethodMatcher} will be created only if two
   * or more matchers are provided.
   */
  static public <A> AbstractMethodMatcher<A> create( AbstractMethodMatcher<A>[] aMatchers )
  {
    // No matchers yields a matcher that never matches; a single matcher is returned unwrapped to
    // avoid a wrapper.
    switch( aMatchers.length )
    {
      case 0:
        return FalseMethodMatcher.INSTANCE;
      case 1:
        return aMatchers[ 0 ];
      default:
        return new CompositeAndMethodMatcher<A>( aMatchers );
    }
  }

  /**
   * Applies all the matchers and returns <code>true</code> only if all of
   * them return <code>true</code>.
   *
   * @param modelMethod the tested model method
   * @param caller the modeled caller
   * @return <code>true</code> if the method matches all the matchers
   * @see AbstractMethodMatcher#match(IModelMethod, IModelType)
   */
  @Override
  public boolean match( IModelMethod modelMethod, IModelType caller )
  {
    // Short-circuits on the first failure. getMaskedAssociatedObject is not overridden, so the
    // base version throws for this class.
    for( int i = 0; i < _aMatchers.length; i++ )
    {
      if( !_aMatchers[ i ].match( modelMethod, caller ) )
      {
        return false;
      }
    }
    return true;
  }

  /**
   * Returns the string representation of all the matchers.
   *
   * @return String this matcher string representation
   * @see #toString()
   */
  @Override
  public String getStringRepresentation()
  {
    return Arrays.asList( _aMatchers ).toString();
  }
}
