/*
 * A bad-parameter rule whose checks come from the "api-ctype.xml" model, opened through
 * CppCSFARuleStrategy.getModelStream. It adds a boolean sensitive-mode parameter, read from the
 * test configuration, to the parameters the base class collects.
 */
package com.ellelia.flowanalysis.cpp.core.analysis.rules;

import com.ellelia.flowanalysis.common.core.checker.rule.RuleTestConfigParamsReader;
import com.ellelia.flowanalysis.common.language.models.ParameterizableMap;
import com.ellelia.xtest.configuration.api.rules.IRuleDescription;

public class CppCtypeValidateRule extends CppBadParamRule {
  
  public CppCtypeValidateRule(String sAnalyzerId, IRuleDescription ruleDescription) {
    super(sAnalyzerId, ruleDescription, CppCSFARuleStrategy.getModelStream("api-ctype.xml"));
  }
  
  public String[] getErrorMessagePatterns(){
    // Six patterns: three messages, each also in a GCC form.
    return new String[]{Messages.CTYPE_MESSAGE_1, Messages.CTYPE_MESSAGE_2, Messages.CTYPE_MESSAGE_3,
        Messages.CTYPE_MESSAGE_1_GCC,  Messages.CTYPE_MESSAGE_2_GCC, Messages.CTYPE_MESSAGE_3_GCC};
  }
  
  protected boolean isSensitiveModeEnabled(final ParameterizableMap params) {
    return params.getBooleanValue(_SENSITIVE_MODE_PARAM);
  }
  
  /**{@inheritDoc}*/
  protected ParameterizableMap getRuleParametersMap() {
    // Adds the sensitiveMode entry to the map built by the base class, keeping every inherited
    // parameter.
    ParameterizableMap parametersMap = super.getRuleParametersMap();
    RuleTestConfigParamsReader.addBooleanParamFromTestConfig(this, parametersMap, _SENSITIVE_MODE_PARAM);
    return parametersMap;
  }

  /** Name of the rule parameter which enables sensitive mode */
  private static final String _SENSITIVE_MODE_PARAM = "sensitiveMode";   

}
