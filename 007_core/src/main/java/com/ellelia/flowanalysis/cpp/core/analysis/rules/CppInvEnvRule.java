/*
 * Configures a rule whose enforcer is the shared InvEnvRuleEnforcer driven by the bd-pb-invenv.xml
 * model. It supplies the message, point and cause texts, turns off violation validation, and uses
 * point-message duplicate handling.
 */
package com.ellelia.flowanalysis.cpp.core.analysis.rules;

import com.ellelia.flowanalysis.common.core.checker.rule.Rule;
import com.ellelia.flowanalysis.common.core.rules.DuplicateHandler;
import com.ellelia.flowanalysis.common.core.rules.IRuleEnforcer;
import com.ellelia.flowanalysis.common.core.rules.InvEnvRuleEnforcer;
import com.ellelia.flowanalysis.common.language.models.ParameterizableMap;
import com.ellelia.xtest.configuration.api.rules.IRuleDescription;

public class CppInvEnvRule extends Rule {

  public CppInvEnvRule(String sAnalyzerId, IRuleDescription ruleDescription) {
    super(sAnalyzerId, ruleDescription);
  }

  public String[] getErrorMessagePatterns() {
    return new String[] {Messages.INVENV_MESSAGE_0};
  }

  public String getDefaultCauseMessage() {
    return Messages.INVENV_CAUSE;
  }
  
  public String getDefaultPointMessage() {
    return Messages.INVENV_POINT;
  }
  
  public boolean usesViolationValidation() {
    return false;
  }
  
  public IRuleEnforcer getEnforcer(ParameterizableMap params) {
    // Each call gets a fresh model stream from CppCSFARuleStrategy, so every enforcer reads the
    // XML model separately.
    return new InvEnvRuleEnforcer (CppCSFARuleStrategy.getModelStream("bd-pb-invenv.xml"), params, this);
  }
  
  @Override
  public DuplicateHandler getRulePostProcessor() {
    // Violations are treated as duplicates according to their point message.
    return DuplicateHandler.POINT_MESSAGE;
  }
}
