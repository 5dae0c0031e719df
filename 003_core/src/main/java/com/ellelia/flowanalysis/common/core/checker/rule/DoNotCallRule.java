/*
 * Base for rules that flag calls which must not be made. Its parameter map adds a methods list
 * from test configuration and is built once and cached. Violation validation is switched off.
 */
package com.ellelia.flowanalysis.common.core.checker.rule;

import com.ellelia.flowanalysis.common.language.models.ParameterizableMap;
import com.ellelia.xtest.configuration.api.rules.IRuleDescription;

public abstract class DoNotCallRule extends Rule
{
  private ParameterizableMap _parametersMap = null;

  public DoNotCallRule(String sAnalyzerId, IRuleDescription ruleDescription)
  {
    super(sAnalyzerId, ruleDescription);
  }

  @Override
  protected ParameterizableMap getRuleParametersMap()
  {
    if (_parametersMap != null)
    {
      return _parametersMap;
    }

    _parametersMap = super.getRuleParametersMap();
    // Stores the method list under the methods key in the cached map.
    RuleTestConfigParamsReader.addMethodsListParamFromTestConfig(this, _parametersMap, "methods", false);
    return _parametersMap;
  }

  @Override
  public boolean usesViolationValidation()
  {
    return false;
  }
}
