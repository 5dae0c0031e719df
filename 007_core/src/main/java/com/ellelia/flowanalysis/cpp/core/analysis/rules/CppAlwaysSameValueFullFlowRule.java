/*
 * C++ variant of the full-flow always-same-value rule that adds two boolean parameters from the
 * test configuration to the inherited rule parameters. The map is built on the first request and
 * cached in _parametersMap, so later calls return the same instance without reading the
 * configuration again.
 */
package com.ellelia.flowanalysis.cpp.core.analysis.rules;

import com.ellelia.flowanalysis.common.core.checker.rule.AlwaysSameValueFullFlowRule;
import com.ellelia.flowanalysis.common.core.checker.rule.RuleTestConfigParamsReader;
import com.ellelia.flowanalysis.common.language.models.ParameterizableMap;
import com.ellelia.xtest.configuration.api.rules.IRuleDescription;

public class CppAlwaysSameValueFullFlowRule extends AlwaysSameValueFullFlowRule {
  private ParameterizableMap _parametersMap = null; 
  
  public CppAlwaysSameValueFullFlowRule(String parentRuleId, IRuleDescription description) {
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
