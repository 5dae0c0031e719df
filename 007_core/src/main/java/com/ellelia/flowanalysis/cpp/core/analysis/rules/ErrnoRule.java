/*
 * Declares the errno rule. It supplies three message patterns and builds its enforcer from the
 * bd-pb-errno.xml model. Its parameter map is extended with errno options read from the test
 * configuration, and its duplicate handler groups violations by pattern before merging them.
 */
package com.ellelia.flowanalysis.cpp.core.analysis.rules;

import com.ellelia.flowanalysis.common.core.checker.rule.RuleTestConfigParamsReader;
import com.ellelia.flowanalysis.common.core.rules.CompositeRule;
import com.ellelia.flowanalysis.common.core.rules.DuplicateHandler;
import com.ellelia.flowanalysis.common.core.rules.ErrnoRuleEnforcer;
import com.ellelia.flowanalysis.common.core.rules.IRuleEnforcer;
import com.ellelia.flowanalysis.common.language.models.ParameterizableMap;
import com.ellelia.xtest.configuration.api.rules.IRuleDescription;

public class ErrnoRule extends CompositeRule {

  public ErrnoRule(String sApiId, IRuleDescription ruleDescription) {
    super(sApiId, ruleDescription);
  }

  @Override
  public String[] getErrorMessagePatterns() {
    return new String[] {
      Messages.ERRNO_MESSAGE_0,
      Messages.ERRNO_MESSAGE_1,
      Messages.ERRNO_MESSAGE_2
    };
  }

  @Override
  public IRuleEnforcer getEnforcer(ParameterizableMap params) {
    // Each call builds a new enforcer with a freshly fetched model stream.
    return new ErrnoRuleEnforcer(CppCSFARuleStrategy.getModelStream("bd-pb-errno.xml"), params, this);
  }

  /**
   * Filled on the first getRuleParametersMap call and returned unchanged afterwards, so
   * test-configuration values are read once per rule instance.
   */
  private ParameterizableMap _parametersMap = null;

  @Override
  protected ParameterizableMap getRuleParametersMap() {
    if (_parametersMap != null) {
      return _parametersMap;
    }

    // Starts from the parent's map, then adds three boolean options and a method-list option.
    _parametersMap = super.getRuleParametersMap();

    RuleTestConfigParamsReader.addBooleanParamFromTestConfig(this, _parametersMap, "reportWhenErrnoIsNotZero");
    RuleTestConfigParamsReader.addBooleanParamFromTestConfig(this, _parametersMap, "reportOnMissingErrnoCheck");
    RuleTestConfigParamsReader.addBooleanParamFromTestConfig(this, _parametersMap, "reportOnUnnecessaryErrnoCheck");
    RuleTestConfigParamsReader.addMethodsListParamFromTestConfig(this, _parametersMap, "additionalErrnoSettingMethods", false);
    
    return _parametersMap;
  }

  @Override
  public DuplicateHandler getRulePostProcessor() {
    // Gets the same pattern array the rule reports with, so the handler's bucket indexes line up
    // with the messages.
    return new ErrnoRuleDuplicateHandler(getErrorMessagePatterns());
  }

}
