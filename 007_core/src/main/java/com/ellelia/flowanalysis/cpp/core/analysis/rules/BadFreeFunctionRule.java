/*
 * Declares a bad-free-function rule whose enforcer is a BadFreeFunctionRuleEnforcer built with
 * memory-resource closing parameters. The anonymous enforcer subclass returns this rule as its
 * descriptor, so the message overrides below are what it reports. The parameter map adds two
 * test-config values on top of the base map.
 */
package com.ellelia.flowanalysis.cpp.core.analysis.rules;

import com.ellelia.flowanalysis.common.core.checker.rule.RuleTestConfigParamsReader;
import com.ellelia.flowanalysis.common.core.lang.cpp.rules.BadFreeFunctionRuleEnforcer;
import com.ellelia.flowanalysis.common.core.rules.IRuleDescriptor;
import com.ellelia.flowanalysis.common.core.rules.IRuleEnforcer;
import com.ellelia.flowanalysis.common.core.rules.leaks.ClosingResourceParameters;
import com.ellelia.flowanalysis.common.language.models.ParameterizableMap;
import com.ellelia.xtest.configuration.api.rules.IRuleDescription;
import com.ellelia.xtest.cpp.util.string.UString;

import java.util.Collections;

public final class BadFreeFunctionRule extends AbstractResourceClosingRule {

  public BadFreeFunctionRule(String sAnalyzerId, IRuleDescription ruleDescription) {
    super(sAnalyzerId, ruleDescription);
  }

  @Override
  public IRuleEnforcer getEnforcer(ParameterizableMap parameters) {
    // The memory descriptor is requested with an empty map, so it is built without extra options
    // from this rule.
    return new BadFreeFunctionRuleEnforcer(parameters,
        new ClosingResourceParameters(
            CppCSFARuleStrategy.getMemoryDescriptor(Collections.EMPTY_MAP))) {
      @Override
      public IRuleDescriptor getDescriptor() {
        return BadFreeFunctionRule.this;
      }
    };
  }

  @Override
  public boolean usesViolationValidation() {
    // Returning false opts this rule out of violation validation.
    return false;
  }

  @Override
  public String getDefaultCauseMessage() {
    return Messages.BAD_FREE_FUNCTION_RULE_CAUSE;
  }

  @Override
  public String getDefaultPointMessage() {
    return Messages.BAD_FREE_FUNCTION_RULE_POINT;
  }

  @Override
  public String[] getErrorMessagePatterns() {
    // No error patterns are supplied; reports rely on the cause and point messages.
    return UString.NO_LINES;
  }

  @Override
  protected String getTrackedVariablesMessage() {
    return "";
  }

  @Override
  protected ParameterizableMap getRuleParametersMap() {
    // This override keeps no cached field, so every call repeats both test-config reads on the map
    // returned by the superclass.
    ParameterizableMap map = super.getRuleParametersMap();
    RuleTestConfigParamsReader.addParamFromTestConfig(this, map, "checked"); //$NON-NLS-1$
    RuleTestConfigParamsReader.addBooleanParamFromTestConfig(this, map, "caseSensitive"); //$NON-NLS-1$
    return map;
  }
}
