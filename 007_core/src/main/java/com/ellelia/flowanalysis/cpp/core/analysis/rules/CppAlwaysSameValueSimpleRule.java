/*
 * C++ variant of the simple always-same-value rule whose parameter map extends the inherited one
 * with the exceptInfiniteLoops and exceptDoWhileFalseLoops flags read from the test configuration.
 * The first call fills _parametersMap, and every later call returns that cached map unchanged.
 */
package com.ellelia.flowanalysis.cpp.core.analysis.rules;

import com.ellelia.flowanalysis.common.core.checker.rule.AlwaysSameValueSimpleRule;
import com.ellelia.flowanalysis.common.core.checker.rule.RuleTestConfigParamsReader;
import com.ellelia.flowanalysis.common.language.models.ParameterizableMap;
import com.ellelia.xtest.configuration.api.rules.IRuleDescription;

public class CppAlwaysSameValueSimpleRule extends AlwaysSameValueSimpleRule {
  private ParameterizableMap _parametersMap = null; 
  
  public CppAlwaysSameValueSimpleRule(String parentRuleId, IRuleDescription description) {
    super(parentRuleId, description);
  }
  
  @Override
  protected ParameterizableMap getRuleParametersMap() {
    if (_parametersMap != null) {
      return _parametersMap;
    }
    
    _parametersMap = super.getRuleParametersMap();
    
    RuleTestConfigParamsReader.addBooleanParamFromTestConfig(this, _parametersMap, "exceptInfiniteLoops");
    RuleTestConfigParamsReader.addBooleanParamFromTestConfig(this, _parametersMap, "exceptDoWhileFalseLoops");
    
    return _parametersMap;
  }
}
