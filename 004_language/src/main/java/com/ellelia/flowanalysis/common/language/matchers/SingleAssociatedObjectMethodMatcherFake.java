package com.ellelia.flowanalysis.common.language.matchers;

import com.ellelia.flowanalysis.common.language.IModelMethod;
import com.ellelia.flowanalysis.common.language.IModelType;
import com.ellelia.xtest.common.matchers.IMatchListener;

/**
 * Fake matcher which consist of two elements: The first one is method pattern
 * given by the first parameter. The second is object that this matcher takes as
 * associated object. Both of them creates faked matcher that can take object
 * for particular method declared in particular type.<br>
 * For instance , we have method matcher which takes 'method(Integer)' pattern
 * with 'Category' object. It can take this object for 'method(Integer)' only.
 * Then you can create this fake matcher with this method matcher and 'Error'
 * object as associated object, and this matcher will take object 'Error' for
 * 'method(Integer)' only, not for other ones.
 */

public class SingleAssociatedObjectMethodMatcherFake<A> extends AbstractSingleAssociatedObjectMethodMatcher<A>{

  //------------------------------------------------------------------------
  // Methods
  //------------------------------------------------------------------------

  /**
   * Sets matcher that divides to two parts: The first - when this particular
   * method will be taken as matched. The second - when it is for concrete type
   * object only.
   **/
  public SingleAssociatedObjectMethodMatcherFake( AbstractMethodMatcher<A> matcher, Object objRef ) {
    // The TRUE_LISTENER is passed because match decisions are delegated entirely to the wrapped
    // matcher; the base only stores and masks the associated object.
    super( objRef, IMatchListener.TRUE_LISTENER );
    _matcher = matcher;
  }

  /**
   * @see com.ellelia.xtest.common.matchers.ISimpleMatcher#getStringRepresentation()
   * @return abstract method matcher string representation followed by object
   *         'equals' sign and its string representation.
   **/
  @Override
  public String getStringRepresentation() {
    // Produces "<wrapped matcher>=<associated object>", so two fakes over the same pattern differ
    // only by the part after '='.
    return _matcher.toString() + '=' + getMaskedAssociatedObject();
  }

  /**
   * Takes associated object for particular method call/declared in particular
   * type.
   * 
   * @return object taken from specified only method represented by encapsulated
   *         matcher <br>
   *         <code>null</code> otherwise
   * @see com.ellelia.flowanalysis.common.language.matchers.AbstractMethodMatcher#getMaskedAssociatedObject(com.ellelia.flowanalysis.common.language.IModelMethod,
   *      com.ellelia.flowanalysis.common.language.IModelType)
   */
  @Override
  public A getMaskedAssociatedObject( IModelMethod model, IModelType type ) {
    // The wrapped matcher decides only whether the method matches; its own associated object is
    // ignored and this matcher's object is returned instead.
    return _matcher.match( model, type )? getMaskedAssociatedObject() : null;
  }

  //------------------------------------------------------------------------
  // Variables
  //------------------------------------------------------------------------

  private final AbstractMethodMatcher<A> _matcher;

}
