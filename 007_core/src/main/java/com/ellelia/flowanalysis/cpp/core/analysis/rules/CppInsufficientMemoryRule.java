/*
 * Defines the composite rule that reports memory blocks too small for the type later written into
 * them. It supplies the message texts and creates the enforcer. It also builds the rule parameter
 * map once, adding the list of allocating functions read from the test configuration.
 */
package com.ellelia.flowanalysis.cpp.core.analysis.rules;

import com.ellelia.flowanalysis.common.core.checker.rule.RuleTestConfigParamsReader;
import com.ellelia.flowanalysis.common.core.rules.CompositeRule;
import com.ellelia.flowanalysis.common.core.rules.IRuleEnforcer;
import com.ellelia.flowanalysis.common.language.models.ParameterizableMap;
import com.ellelia.xtest.configuration.api.rules.IRuleDescription;

public class CppInsufficientMemoryRule extends CompositeRule {

  /**
   * Holds the map built by the first getRuleParametersMap call, so later calls return the same
   * instance instead of reading the test configuration again.
   */
  private ParameterizableMap _parametersMap = null; //cache

  /**
   * Creates new rule.
   * 
   * @param sAnalyzerId 
   *          analyzer id
   * @param ruleDescription 
   *          rule description
   */
  public CppInsufficientMemoryRule(String sAnalyzerId, IRuleDescription ruleDescription) {
    super(sAnalyzerId, ruleDescription);
  }

  public String[] getErrorMessagePatterns() {
    return new String[] {Messages.INSUFMEM_MESSAGE};
  }

  public String getDefaultPointMessage() {
    return Messages.INSUFMEM_POINT;
  }

  public String getDefaultCauseMessage() {
    return Messages.PathStart_POINT;
  }

  public IRuleEnforcer getEnforcer(ParameterizableMap params) {
    return new CppInsuffiecintMemoryRuleEnforcer(params, this);
  }  

  @Override
  protected ParameterizableMap getRuleParametersMap() {
    if (_parametersMap != null) {
      return _parametersMap;
    }

    // The list is added under the same key that the enforcer's constructor reads, so both sides
    // depend on ALLOCATING_FUNCTIONS staying in step.
    _parametersMap = super.getRuleParametersMap();
    RuleTestConfigParamsReader.addMethodsListParamFromTestConfig(this, _parametersMap,
      CppInsuffiecintMemoryRuleEnforcer.ALLOCATING_FUNCTIONS, false);
    return _parametersMap;
  }

}
