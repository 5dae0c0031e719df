/*
 * Bad-shift rule whose parameter map extends the inherited one with two values read from the test
 * configuration, one as a boolean and one as read.
 */
package com.ellelia.flowanalysis.cpp.core.analysis.rules;

import com.ellelia.flowanalysis.common.core.checker.rule.RuleTestConfigParamsReader;
import com.ellelia.flowanalysis.common.core.rules.BadShiftRule;
import com.ellelia.flowanalysis.common.language.models.ParameterizableMap;
import com.ellelia.xtest.configuration.api.rules.IRuleDescription;

public class CppBadShiftRule extends BadShiftRule {
  
 /**
  * Built on the first call to getRuleParametersMap and returned unchanged afterwards, so the
  * test-config reads happen only once.
  */
 private ParameterizableMap _parametersMap = null;
  
  public CppBadShiftRule(String sAnalyzerId, IRuleDescription description) {
    super(sAnalyzerId, description);
  }

  @Override
  protected ParameterizableMap getRuleParametersMap() {
    if (_parametersMap != null) {
      return _parametersMap;
    }
    _parametersMap = super.getRuleParametersMap();
    RuleTestConfigParamsReader.addBooleanParamFromTestConfig(this, _parametersMap, "violateOnUnsignedOverflow"); //$NON-NLS-1$
    RuleTestConfigParamsReader.addParamFromTestConfig(this, _parametersMap, "lhsBitSizeStrategy"); //$NON-NLS-1$
    return _parametersMap;
  }
}
