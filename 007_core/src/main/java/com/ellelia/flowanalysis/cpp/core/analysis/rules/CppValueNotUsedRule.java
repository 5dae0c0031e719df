/*
 * Extends the generic value-not-used rule for C++ by adding two boolean options to the parameter
 * map that the parent builds.
 */
package com.ellelia.flowanalysis.cpp.core.analysis.rules;

import com.ellelia.flowanalysis.common.core.checker.rule.RuleTestConfigParamsReader;
import com.ellelia.flowanalysis.common.core.checker.rule.ValueNotUsedRule;
import com.ellelia.flowanalysis.common.language.models.ParameterizableMap;
import com.ellelia.xtest.configuration.api.rules.IRuleDescription;

public class CppValueNotUsedRule extends ValueNotUsedRule {
  public CppValueNotUsedRule(String sApiId, IRuleDescription ruleDescription) {
    super(sApiId, ruleDescription);
  }

  @Override
  protected ParameterizableMap getRuleParametersMap() {
    // Starting from the parent's map keeps its parameters. The two added flags are taken from this
    // rule's test configuration.
    ParameterizableMap result = super.getRuleParametersMap();
    RuleTestConfigParamsReader.addBooleanParamFromTestConfig(this, result, "reportOnNullPointer");
    RuleTestConfigParamsReader.addBooleanParamFromTestConfig(this, result, "reportVariableNotUsedOnAllPaths");
    return result;
  }
}
