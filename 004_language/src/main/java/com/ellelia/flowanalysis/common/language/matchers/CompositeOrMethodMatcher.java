/*
 * Combines method matchers with OR. create drops FalseMethodMatcher.INSTANCE entries, returns that
 * false instance when none remain and the lone matcher itself when one remains, and wraps two or
 * more. match and getMaskedAssociatedObject then query the delegates in order, and the first
 * positive answer wins.
 */
package com.ellelia.flowanalysis.common.language.matchers;

import com.ellelia.flowanalysis.common.language.IModelMethod;
import com.ellelia.flowanalysis.common.language.IModelType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Combines several {@link AbstractMethodMatcher}s into one, in which the
 * matching is true if at least one of the matchers produces a positive result.
 */
public class CompositeOrMethodMatcher<A> extends AbstractMethodMatcher<A>
{
  // Fields

  private AbstractMethodMatcher<A>[] _aMatchers = null;

  // Constructors

  private CompositeOrMethodMatcher( AbstractMethodMatcher<A>[] aMatchers )
  {
    _aMatchers = aMatchers;
  }

  // Public

  public static <A> AbstractMethodMatcher<A> create( AbstractMethodMatcher<A>... aMatchers )
  {
    // For create(FALSE, m1, FALSE) only m1 remains, so m1 is returned unwrapped.
    aMatchers = removeFalseMatchers( aMatchers );

    final int matchersLength = aMatchers.length;
    if( matchersLength == 0 )
    {
      return FalseMethodMatcher.INSTANCE;
    }
    else if( matchersLength == 1 )
    {
      return aMatchers[ 0 ];
    }
    return new CompositeOrMethodMatcher<A>( aMatchers );
  }

  /**
   * Returns true if any matcher returns true for the given element, with the
   * same caller object.
   *
   * @see AbstractMethodMatcher#match(IModelMethod, IModelType)
   */
  @Override
  public boolean match( IModelMethod modelMethod, IModelType caller )
  {
    for( int i = 0; i < _aMatchers.length; i++ )
    {
      // Calls each delegate's match rather than its masked object, so delegates that override
      // match, such as annotation matchers, are honored.
      if( _aMatchers[ i ].match( modelMethod, caller ) )
      {
        return true;
      }
    }
    return false;
  }

  @Override
  public A getMaskedAssociatedObject( IModelMethod modelMethod, IModelType caller )
  {
    for( int i = 0; i < _aMatchers.length; i++ )
    {
      // A non-null masked value means the delegate matched, so the first one found is the result.
      final A result = _aMatchers[ i ].getMaskedAssociatedObject( modelMethod, caller );
      if( result != null )
      {
        return result;
      }
    }
    return null;
  }

  @Override
  public String getStringRepresentation()
  {
    // Lists each delegate's toString inside the brackets that the base toString adds.
    return Arrays.asList( _aMatchers ).toString();
  }

  // Private

  private static <A> AbstractMethodMatcher<A>[] removeFalseMatchers( AbstractMethodMatcher<A>[] matchers )
  {
    List<AbstractMethodMatcher<A>> result = new ArrayList<AbstractMethodMatcher<A>>( matchers.length );
    for( int i=0; i<matchers.length; i++ )
    {
      AbstractMethodMatcher<A> matcher = matchers[i];
      if( matcher != FalseMethodMatcher.INSTANCE )
      {
        result.add( matcher );
      }
    }
    // When nothing was removed, the original array is returned and no copy is made.
    return result.size() == matchers.length ? matchers : result.toArray( new AbstractMethodMatcher[ result.size() ] );
  }
}
