/*
 * Matches a method only when its flags satisfy every modifier listed by a pattern, returning a
 * fixed non-null marker on success and null on failure.
 */
package com.ellelia.flowanalysis.common.language.matchers;

import com.ellelia.flowanalysis.common.language.IModelMethod;
import com.ellelia.flowanalysis.common.language.IModelType;
import com.ellelia.flowanalysis.common.language.models.MatchedMethodPattern;
import com.ellelia.xtest.common.UArrays;

/**
 * Checks whether method has specific set of modifiers. All modifiers must match.
 */
public class ModifiersMethodMatcher extends AbstractMethodMatcher<Object> {

  private final ModelModifier[] _modelModifiers;

  private ModifiersMethodMatcher( ModelModifier[] modifiers ) {
    _modelModifiers = modifiers;
  }

  public static AbstractMethodMatcher<Object> create( MatchedMethodPattern method ) {
    ModelModifier[] modifiers = method.getModifiers();
    // A pattern without modifiers yields the shared TrueMethodMatcher instead of an empty check.
    return ( modifiers != null ) ? new ModifiersMethodMatcher( modifiers ) : TrueMethodMatcher.INSTANCE;
  }

  @Override
  public Object getMaskedAssociatedObject( IModelMethod method, IModelType typeRequester ) {
    long flags = method.getFlags();
    // An empty modifier array lets every method through; the type argument is not used.
    for( ModelModifier modelModifier: _modelModifiers ) {
      if( !modelModifier.match( flags ) ) {
        return null;
      }
    }
    return AbstractTypeMatcher.DEFAULT_MATCHING_OBJECT;
  }

  @Override
  public String getStringRepresentation() {
    return UArrays.toString( _modelModifiers );
  }
}
