/*
 * Matches a model member only when its name passes the name matcher and its declaring type passes
 * the type matcher.
 */
package com.ellelia.flowanalysis.common.language.matchers;

import com.ellelia.flowanalysis.common.language.IModelMember;
import com.ellelia.xtest.common.matchers.ISimpleMatcher;

public class ModelMemberMatcher implements IModelMemberMatcher {
  
  private final ISimpleMatcher _nameMatcher;
  private final ITypeMatcher _declaringTypeMatcher;

  public ModelMemberMatcher( ISimpleMatcher nameMatcher, ITypeMatcher declaringTypeMatcher ) {
    _nameMatcher = nameMatcher;
    _declaringTypeMatcher = declaringTypeMatcher;
  }

  @Override
  public boolean match( IModelMember modelMember ) {
    // Short-circuits: the declaring type is not checked once the name fails.
    return _nameMatcher.matches( modelMember.getName() ) && _declaringTypeMatcher.match( modelMember.getDeclaringType() );
  }
}
