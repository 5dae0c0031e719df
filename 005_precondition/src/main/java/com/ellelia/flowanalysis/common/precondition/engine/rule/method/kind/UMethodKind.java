/*
 * Computes the set of kind names a model method satisfies and renders such a set as stable text.
 * getMethodKinds walks the fixed kind list in IMethodKind, maps each name to a shared matcher
 * through the switch, and keeps the names whose matcher accepts the method.
 * getCommaSeparatedMethodKinds sorts the set before joining it.
 */
package com.ellelia.flowanalysis.common.precondition.engine.rule.method.kind;

import com.ellelia.flowanalysis.common.language.IModelMethod;
import com.ellelia.flowanalysis.common.precondition.engine.rule.method.kind.matcher.model.IMethodKindMatcher;
import com.ellelia.flowanalysis.common.precondition.engine.rule.method.kind.matcher.model.NotLambdaModelMethodMatcher;
import com.ellelia.flowanalysis.common.util.text.UString;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class UMethodKind {

  public static Set<String> getMethodKinds(IModelMethod method) {
    Set<String> kinds = new HashSet<String>();
    for (String sKind : IMethodKind.MODEL_METHOD_KINDS) {
      IMethodKindMatcher modelMethodKindMatcher =
          createIMethodKindMatcher(sKind);
      // Every name in the kind list has a case, so this null check only matters for a name added
      // to the list without a matching case.
      if (modelMethodKindMatcher != null) {
        if (modelMethodKindMatcher.match(method)) {
          kinds.add(sKind);
        }
      }
    }

    return kinds;
  }

  public static String getCommaSeparatedMethodKinds(Set<String> methodKinds) {
    String[] asMethodKinds =
        methodKinds.toArray(new String[methodKinds.size()]);
    // Sorting makes the text independent of HashSet iteration order: a set holding "static" and
    // "public" always comes out as public before static, joined with ",".
    Arrays.sort(asMethodKinds);
    return UString.concatenate(asMethodKinds, ",");
  }

  private static IMethodKindMatcher createIMethodKindMatcher(String sKind) {
    switch (sKind) {
      case IMethodKind.FILE_SCOPE_INITIALIZER:
        return IMethodKindMatcher.FILE_SCOPE_INIT_MATCHER;
      case IMethodKind.LAMBDA:
        return IMethodKindMatcher.LAMBDA_MATCHER;
      case IMethodKind.PRIVATE:
        return NotLambdaModelMethodMatcher.PRIVATE_METHOD_MATCHER;
      case IMethodKind.PROTECTED:
        return NotLambdaModelMethodMatcher.PROTECTED_METHOD_MATCHER;
      case IMethodKind.PUBLIC:
        return NotLambdaModelMethodMatcher.PUBLIC_METHOD_MATCHER;
      case IMethodKind.DEFAULT_ACCESS:
    	  return NotLambdaModelMethodMatcher.DEFAULT_ACCESS_METHOD_MATCHER;
      case IMethodKind.STATIC:
        return NotLambdaModelMethodMatcher.STATIC_METHOD_MATCHER;
      case IMethodKind.ABSTRACT_TYPE:
        return NotLambdaModelMethodMatcher.ABSTRACT_METHOD_MATCHER;
      case IMethodKind.ANONYMOUS_TYPE:
        return NotLambdaModelMethodMatcher.ANONYMOUS_METHOD_MATCHER;
      case IMethodKind.CTOR:
        return NotLambdaModelMethodMatcher.CTOR_MATCHER;
      case IMethodKind.DTOR:
        return NotLambdaModelMethodMatcher.DTOR_MATCHER;
      case IMethodKind.FINAL:
        return NotLambdaModelMethodMatcher.FINAL_METHOD_MATCHER;
    }
    // Any name without a case yields null rather than an exception.
    return null;
  }
}
