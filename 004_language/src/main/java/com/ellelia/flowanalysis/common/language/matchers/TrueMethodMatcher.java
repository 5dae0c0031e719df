package com.ellelia.flowanalysis.common.language.matchers;

import com.ellelia.flowanalysis.common.language.IModelMethod;
import com.ellelia.flowanalysis.common.language.IModelType;
import com.ellelia.xtest.common.matchers.IMatchListener;

/**
 * This matcher take one associated object for each method given when this
 * matcher is created.
 */
public class TrueMethodMatcher<A> extends AbstractSingleAssociatedObjectMethodMatcher<A>{

  //------------------------------------------------------------------------
  // Methods
  //------------------------------------------------------------------------

  public TrueMethodMatcher( Object objRef ){
    // Delegates with the TRUE_LISTENER, so every match is accepted without further filtering.
    this( objRef, IMatchListener.TRUE_LISTENER );
  }
  
  public TrueMethodMatcher( Object objRef, IMatchListener<A> matchListener ){
    super( objRef, matchListener );
  }
  
  /**
   * Always return mask associated object for each input arguments.
   * 
   * @see com.ellelia.flowanalysis.common.language.matchers.AbstractMethodMatcher#match(com.ellelia.flowanalysis.common.language.IModelMethod,
   *      com.ellelia.flowanalysis.common.language.IModelType)
   */

  @Override
  public A getMaskedAssociatedObject(IModelMethod model, IModelType type){
    // Method and type are ignored, so every call returns the same masked object, including when
    // type is null.
    return getMaskedAssociatedObject();
  }

  //------------------------------------------------------------------------
  // Variables
  //------------------------------------------------------------------------
  
  public static final Object DEFAULT_OBJECT = new Object();
  /**
   * Shared instance backed by a plain sentinel object, for callers that only need a non-null
   * result for every method.
   */
  public static final AbstractMethodMatcher INSTANCE = new TrueMethodMatcher( DEFAULT_OBJECT );

}
