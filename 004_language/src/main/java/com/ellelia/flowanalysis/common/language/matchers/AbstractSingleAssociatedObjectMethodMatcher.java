package com.ellelia.flowanalysis.common.language.matchers;

import com.ellelia.flowanalysis.common.language.IModelMethod;
import com.ellelia.flowanalysis.common.language.IModelType;
import com.ellelia.xtest.common.matchers.IMatchListener;

/**
 * Every match yields the one object given at construction, passed through the listener.
 */
public abstract class AbstractSingleAssociatedObjectMethodMatcher<A>
extends AbstractMethodMatcher<A>
{
  // Fields

  /**
   * Associated value that will be returned by the method
   * {@link #getMaskedAssociatedObject(IModelMethod, IModelType)}.
   */
  final protected Object _maskedAssociatedObject;

  /**
   * Type match listener.
   */
  private IMatchListener<A> _listener = IMatchListener.TRUE_LISTENER;

  // Constructor

  protected AbstractSingleAssociatedObjectMethodMatcher( Object maskedAssociatedObject,
                                                      IMatchListener<A> listener )
  {
    _maskedAssociatedObject = maskedAssociatedObject;
    // The default TRUE_LISTENER is replaced by the constructor argument, even when that argument
    // is null.
    _listener = listener;
  }

  // Public tests

  /**
   * @return the toString() representation of the associated object passed at
   *         construction time
   */
  @Override
  public String getStringRepresentation()
  {
    // Throws if the associated object passed at construction is null.
    return _maskedAssociatedObject.toString();
  }

  /**
   * Calls the listener on the associated object passed at construction time
   * and returns the result.
   *
   * @return the object returned by the specified match listener
   */
  @SuppressWarnings({ "unchecked", "rawtypes" })
  protected A getMaskedAssociatedObject()
  {
    // The raw cast lets the listener take the stored Object, which is not typed as A.
    return ( A ) ( ( IMatchListener ) _listener ).getMatchingObject( _maskedAssociatedObject );
  }

  @Override
  abstract public A getMaskedAssociatedObject( IModelMethod method,
                                               IModelType caller );
}
