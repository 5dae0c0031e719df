package com.ellelia.flowanalysis.common.language.matchers;

import com.ellelia.flowanalysis.common.language.IModelMethod;
import com.ellelia.flowanalysis.common.language.IModelType;
import com.ellelia.xtest.common.matchers.UMatcher;

/**
 * Matches against method elements (and optionally created a object associated
 * with the match result).
 */
public abstract class AbstractMethodMatcher<A>
{
  /**
   * @return a string representation that may help the developer to understand
   *         which kind of matches are accepted by this matcher (never
   *         <code>null</code>)
   */
  @Override
  public final String toString()
  {
    // Falls back to the bare class name when the representation is null or empty.
    String representation = getStringRepresentation();
    if( (representation == null) || (representation.length() == 0) )
    {
      return getClass().getName();
    }
    return getClass().getName() + ":{" + representation + '}'; //$NON-NLS-1$
  }

  /**
   * Returns the specific string representation of this object. This method is
   * called from {@link #toString() toString()} to build it.
   *
   * @return String string representation; may be empty, but never
   *         <code>null</code>
   */
  public String getStringRepresentation()
  {
    return ""; //$NON-NLS-1$
  }

  /**
   * Returns true if the given method matches this matcher.
   *
   * @param method the tested method element
   *
   * @return true if the method element matches this matcher
   */
  public final boolean match( IModelMethod method )
  {
    // Uses the method's declaring type as the caller, which may be null for a global method.
    return match( method, method.getDeclaringType() );
  }

  /**
   * Returns true if the given method element matches this matcher.
   *
   * @param method the tested method element
   * @param caller containing caller type
   *
   * @return true if the method element matches this matcher
   */
  public boolean match( IModelMethod method, IModelType caller )
  {
    // Matches whenever the masked object is non-null; UMatcher.unmaskNull is used elsewhere so
    // that a masked null can still count as a match.
    return null != getMaskedAssociatedObject( method, caller );
  }

  /**
   * Returns object that is associated with the given method.
   *
   * @param method modeled method
   *
   * @return associated object or <code>null</code> if there is no associated object
   */
  final public A getAssociatedObject( IModelMethod method )
  {
    return getAssociatedObject( method, method.getDeclaringType() );
  }

  /**
   * Returns value associated by this matcher with the given method.
   *
   * @param method modeled method element
   * @param caller containing caller type
   *
   * @return associated object or <code>null</code> if there is no associated object
   */
  @SuppressWarnings("unchecked")
  final public A getAssociatedObject( IModelMethod method, IModelType caller )
  {
    // Unmasks the stored value, so a match may legitimately return null here; use match() to test
    // for a hit.
    return ( A ) UMatcher.unmaskNull( getMaskedAssociatedObject( method, caller ) );
  }

  /**
   * Returns object that is associated with the given method element.
   *
   * @param method modeled method element
   * @param caller containing caller type
   *
   * @return the associated value; <code>null<code> means that there is no
   *         associated value; otherwise, the associated value
   */
  public A getMaskedAssociatedObject( @SuppressWarnings("unused") IModelMethod method,
                                      @SuppressWarnings("unused") IModelType caller )
  {
    // Subclasses must override either this method or match(); the default throws.
    throw new UnsupportedOperationException();
  }

  @Override
  public boolean equals( Object obj )
  {
    return super.equals( obj );
  }

  @Override
  public int hashCode()
  {
    return super.hashCode();
  }
}
