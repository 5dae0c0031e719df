/*
 * Template for rules that follow objects from the calls that create them to expected later calls.
 * Subclasses supply the matchers for creating calls, the matcher for expected call points and a
 * reach-all flag. getEnforcer passes all of these to a CreateAndCallRuleEnforcer.
 */
package com.ellelia.flowanalysis.common.core.checker.rule;

import com.ellelia.flowanalysis.common.core.rules.CompositeRule;
import com.ellelia.flowanalysis.common.core.rules.CreateAndCallRuleEnforcer;
import com.ellelia.flowanalysis.common.core.rules.IRuleEnforcer;
import com.ellelia.flowanalysis.common.core.rules.matchers.IMethodCallMatcher;
import com.ellelia.flowanalysis.common.language.models.ParameterizableMap;
import com.ellelia.xtest.configuration.api.rules.IRuleDescription;

import java.util.Collection;

public abstract class CreateAndCallRule extends CompositeRule
{
  protected CreateAndCallRule(String sAnalyzerId, IRuleDescription ruleDescription)
  {
    super(sAnalyzerId, ruleDescription);
  }

  protected abstract Collection<IMethodCallMatcher<? extends Object>> getInitialMethodCallMatchers();

  protected abstract CreateAndCallRuleEnforcer.ExpectedCallPointMatcher getExpectedCallsMatcher();

  /**
   * Passed unchanged as the enforcer's last argument.
   */
  protected abstract boolean allExpectedCallsNeedToBeReached();

  @Override
  public IRuleEnforcer getEnforcer(ParameterizableMap params)
  {
    // The three abstract hooks are called again every time an enforcer is built, in this argument
    // order.
    return new CreateAndCallRuleEnforcer(params, this, getInitialMethodCallMatchers(),
                                         getExpectedCallsMatcher(), allExpectedCallsNeedToBeReached());
  }
}
