package com.ellelia.flowanalysis.common.language.matchers;

import com.ellelia.flowanalysis.common.language.IModelGeneralType;
import com.ellelia.flowanalysis.common.language.IModelMethod;
import com.ellelia.flowanalysis.common.language.IModelType;

/**
 * Matcher that get thrown types from <code>getExceptionGeneralTypes</code> method
 * of method model and match each of them with the specified type matcher and
 * for the first matching entry it returns true.
 */
public class ThrownTypeMethodMatcher<A> extends AbstractMethodMatcher<A>{
  
  /**
   * Creates method matcher using specified type matcher.
   */
  public ThrownTypeMethodMatcher( ITypeMatcher<A> typeMatcher ) {
    _typeMatcher = typeMatcher;
  }
  
  
  /**
   * Returns <code>true</code> when specified IModelMethod's throws declaration
   * is matched by specified type matcher.
   */
  @Override
  public boolean match( IModelMethod model, IModelType type ) {
    // Any single declared thrown type matching is enough; a method with no throws clause never
    // matches.
    IModelGeneralType[] aThrownTypes = model.getExceptionGeneralTypes();
    for(int i = 0; i < aThrownTypes.length; i++){
      // matchSimpleType handles general types such as arrays or qualified types before the type
      // matcher sees them.
      if( AbstractTypeMatcher.matchSimpleType(aThrownTypes[i], _typeMatcher)){
        return true;
      }
    }
    return false;
  }
  
  /**
   * @see com.ellelia.xtest.common.matchers.ISimpleMatcher#getStringRepresentation()
   */
  @Override
  public String getStringRepresentation() {
    return _typeMatcher.toString();
  }
  
  private ITypeMatcher<A> _typeMatcher = null;
}
