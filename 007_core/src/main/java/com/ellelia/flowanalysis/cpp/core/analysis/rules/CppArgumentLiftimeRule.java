/*
 * Multithreading rule definition for C++ argument lifetime checks that pairs a
 * CppArgumentLiftimeRuleEnforcer built on the "bd-trs-arg.xml" model with its message patterns. It
 * uses the data race cause message as its default cause and returns DuplicateHandler.POINT_CAUSE
 * as its post-processor.
 */
package com.ellelia.flowanalysis.cpp.core.analysis.rules;

import com.ellelia.flowanalysis.common.core.checker.rule.AbstractMultithreadingCompositeRule;
import com.ellelia.flowanalysis.common.core.rules.CppArgumentLiftimeRuleEnforcer;
import com.ellelia.flowanalysis.common.core.rules.DuplicateHandler;
import com.ellelia.flowanalysis.common.core.rules.IRuleEnforcer;
import com.ellelia.flowanalysis.common.language.models.ParameterizableMap;
import com.ellelia.xtest.configuration.api.rules.IRuleDescription;

public class CppArgumentLiftimeRule extends AbstractMultithreadingCompositeRule {

  public CppArgumentLiftimeRule(String ruleId, IRuleDescription ruleDescription) {
    super(ruleId, ruleDescription);
  }

  public String[] getErrorMessagePatterns() {
    return new String[]{Messages.TRS_ARG_MESSAGE};
  }

  @Override
  public String getDefaultCauseMessage() {
	return Messages.THREAD_DATA_RACE_CAUSE;
  }

  public String getDefaultPointMessage() {
    return Messages.TRS_ARG_POINT;
  }

  public IRuleEnforcer getEnforcer(ParameterizableMap parameters) {
    // A new enforcer is created on each call with the given parameters, and this rule is passed
    // along with them.
    return new CppArgumentLiftimeRuleEnforcer(CppCSFARuleStrategy.getModelStream("bd-trs-arg.xml"), parameters, this);
  }

  @Override
  public DuplicateHandler getRulePostProcessor() {
	  return DuplicateHandler.POINT_CAUSE;
  }

}
