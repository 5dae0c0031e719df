/*
 * Base for checked-return rules. It fixes the cause and point labels and adds a validating-methods
 * list, read from test configuration, to the parameter map from the superclass. The map is built
 * on the first request and then cached.
 */
package com.ellelia.flowanalysis.common.core.checker.rule;

import com.ellelia.flowanalysis.common.core.rules.Messages;
import com.ellelia.flowanalysis.common.language.models.ParameterizableMap;
import com.ellelia.xtest.configuration.api.rules.IRuleDescription;

import java.util.LinkedHashMap;

public abstract class CheckedReturnRule extends Rule
{
  private ParameterizableMap _parametersMap = null;

  private static final String VALIDATING_METHODS = "validatingMethods"; //$NON-NLS-1$

  public CheckedReturnRule(String sAnalyzerId, IRuleDescription ruleDescription)
  {
    super(sAnalyzerId, ruleDescription, new LinkedHashMap<String, String>());
  }

  @Override
  public String getDefaultCauseMessage()
  {
    return Messages.CHECKED_RETURN_POINT;
  }

  @Override
  public String getDefaultPointMessage()
  {
    return Messages.CHECKED_RETURN_GEN_POINT;
  }

  @Override
  protected ParameterizableMap getRuleParametersMap()
  {
    // After the first call the cached map is returned and the superclass map is not read again.
    if (_parametersMap != null)
    {
      return _parametersMap;
    }

    _parametersMap = super.getRuleParametersMap();
    // Adds the method list under the validatingMethods key by changing the same map instance that
    // is cached.
    RuleTestConfigParamsReader.addMethodsListParamFromTestConfig(this, _parametersMap, VALIDATING_METHODS, false);
    return _parametersMap;
  }
}
