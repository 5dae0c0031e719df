/*
 * Tests a method against the return type name from a method pattern and hands back whatever object
 * the inner simple matcher associates with that name. The factory picks between this matcher and
 * TrueMethodMatcher.INSTANCE.
 */
package com.ellelia.flowanalysis.common.language.matchers;

import com.ellelia.flowanalysis.common.language.IModelGeneralType;
import com.ellelia.flowanalysis.common.language.IModelMethod;
import com.ellelia.flowanalysis.common.language.IModelType;
import com.ellelia.flowanalysis.common.language.models.MatchedMethodPattern;
import com.ellelia.xtest.common.matchers.AbstractSimpleMatcher;

public class ReturnTypeMethodMatcher extends AbstractMethodMatcher<Object>
{
  /**
   * Built once from the pattern's type name, with AbstractTypeMatcher.DEFAULT_MATCHING_OBJECT as
   * the object for a match.
   */
  private final AbstractSimpleMatcher<Object> _matcher;


  /**
   * Private so that instances come only from create, which never passes a null name.
   */
  private ReturnTypeMethodMatcher( String returnTypeName )
  {
    _matcher = UModelMatching.createSimpleMatcher( returnTypeName, AbstractTypeMatcher.DEFAULT_MATCHING_OBJECT );
  }

  public static AbstractMethodMatcher<Object> create( MatchedMethodPattern method )
  {
    String typeName = method.getReturnTypeName();

    // Without a return type in the pattern every method matches
    return typeName != null ? new ReturnTypeMethodMatcher( typeName ) : TrueMethodMatcher.INSTANCE;
  }

  @Override
  public Object getMaskedAssociatedObject( IModelMethod method, IModelType classType )
  {
    IModelGeneralType returnType = method.getReturnGeneralType();
    // A method without a general return type is still tested, with a null name, rather than
    // skipped.
    String returnedName = returnType != null ? returnType.getName() : null;

    return _matcher.getMaskedAssociatedObject( returnedName );
  }

  @Override
  public String getStringRepresentation()
  {
    // Describes this matcher by its inner matcher's text alone.
    return _matcher.toString();
  }
}
