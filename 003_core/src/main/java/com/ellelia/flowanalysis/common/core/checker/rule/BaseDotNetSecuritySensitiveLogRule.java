/*
 * Specialises the security-sensitive log rule for .NET. Its only change is to build its parameters
 * through a nested class whose string type matcher is the shared .NET string matcher.
 */
package com.ellelia.flowanalysis.common.core.checker.rule;

import com.ellelia.flowanalysis.common.language.IModelType;
import com.ellelia.flowanalysis.common.language.matchers.DotnetStringMatcher;
import com.ellelia.flowanalysis.common.language.matchers.ITypeMatcher;
import com.ellelia.flowanalysis.common.language.models.ParameterizableMap;
import com.ellelia.xtest.configuration.api.rules.IRuleDescription;

public abstract class BaseDotNetSecuritySensitiveLogRule extends AbstractSecuritySensitiveLogRule
{
  public BaseDotNetSecuritySensitiveLogRule(String sAnalyzerId, IRuleDescription ruleDescription)
  {
    super(sAnalyzerId, ruleDescription);
  }

  @Override
  protected AbstractSecuritySensParams getRuleParams(ParameterizableMap params)
  {
    // A new params object wrapping the given map is created on each call.
    return new DotNetSecuritySensitiveLogParams(params);
  }

  private static class DotNetSecuritySensitiveLogParams extends AbstractSecuritySensitiveLogParams
  {
    public DotNetSecuritySensitiveLogParams(ParameterizableMap params)
    {
      super(params);
    }

    @Override
    public ITypeMatcher<IModelType> createStringTypeMatcher()
    {
      // The raw cast adapts the singleton matcher to the generic type that the base class expects,
      // so the type is not checked at compile time.
      return (ITypeMatcher) DotnetStringMatcher.INSTANCE;
    }
  }
}
