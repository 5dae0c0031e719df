/*
 * Describes the valid-range check for the C++ flow analysis: it names the messages the check may
 * report, supplies default point and cause texts, and builds an enforcer from two XML models. Rule
 * parameters are built once from the inherited map plus two booleans read from the test
 * configuration, then reused. Duplicate findings are resolved by their point message.
 */
package com.ellelia.flowanalysis.cpp.core.analysis.rules;

import com.ellelia.flowanalysis.common.core.checker.rule.RuleTestConfigParamsReader;
import com.ellelia.flowanalysis.common.core.rules.CompositeRule;
import com.ellelia.flowanalysis.common.core.rules.DuplicateHandler;
import com.ellelia.flowanalysis.common.core.rules.IRuleEnforcer;
import com.ellelia.flowanalysis.common.core.rules.Messages;
import com.ellelia.flowanalysis.common.language.models.ParameterizableMap;
import com.ellelia.xtest.configuration.api.rules.IRuleDescription;

import java.io.InputStream;

public class ValidRangeRule extends CompositeRule {

  /**
   * Cache for the parameter map: null until the first getRuleParametersMap call, then returned
   * unchanged on every later call.
   */
  private ParameterizableMap _parametersMap = null;

  public static final String _REPORT_ON_ARRAY = "reportOnArray"; //$NON-NLS-1$

  public ValidRangeRule(String sAnalyzerId, IRuleDescription ruleDescription) {
    super(sAnalyzerId, ruleDescription);
  }

  @Override
  public String[] getErrorMessagePatterns() {
    return new String[] {
        Messages.VALRANGE_MESSAGE,
        Messages.VALRANGE_POSSIBLY_NEGATIVE_MESSAGE,
        Messages.VALRANGE_NEGATIVE_MESSAGE,
        Messages.VALRANGE_BIGGER_THAN_ARRAY_SIZE_MESSAGE,
        Messages.VALRANGE_BIGGER_THAN_CONTAINER_SIZE_MESSAGE
    };
  }
  
  public String getDefaultPointMessage() {
    return Messages.VALRANGE_POINT;
  }
  
  public String getDefaultCauseMessage() {
    return Messages.PATH_START_POINT;
  }

  @Override
  protected ParameterizableMap getRuleParametersMap() {
    // Once built, the map is returned as is, so the test configuration is read only on the first
    // call.
    if (_parametersMap != null) {
      return _parametersMap;
    }

    _parametersMap = super.getRuleParametersMap();

    // The two flags are added on top of whatever the base class put in the map.
    RuleTestConfigParamsReader.addBooleanParamFromTestConfig(this, _parametersMap, "aggressiveMode");
    RuleTestConfigParamsReader.addBooleanParamFromTestConfig(this, _parametersMap, _REPORT_ON_ARRAY);

    return _parametersMap;
  }
  
  public IRuleEnforcer getEnforcer(ParameterizableMap params) {
    // Each call opens fresh model streams, the valrange model first and then the string model, and
    // passes this rule to the enforcer.
    return new ValidRangeRuleEnforcer(new InputStream[]{
        CppCSFARuleStrategy.getModelStream("bd-pb-valrange.xml"),
        CppCSFARuleStrategy.getModelStream("string.xml")
    }, params, this);
  }
  
  /**
   * Findings that share a point message are treated as duplicates.
   */
  @Override
  public DuplicateHandler getRulePostProcessor() {
    return DuplicateHandler.POINT_MESSAGE;
  }

}
