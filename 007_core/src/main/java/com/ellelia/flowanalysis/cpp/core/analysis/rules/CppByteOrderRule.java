/*
 * Byte-order rule whose checking is done by CppByteOrderRuleEnforcer over the bd-pb-byteord.xml
 * model. The rule supplies two error patterns, the cause and point messages, and one extra boolean
 * parameter read from the test configuration. The enforcer receives that parameter through the map
 * passed to getEnforcer.
 */
package com.ellelia.flowanalysis.cpp.core.analysis.rules;

import com.ellelia.flowanalysis.common.core.checker.rule.RuleTestConfigParamsReader;
import com.ellelia.flowanalysis.common.core.rules.CompositeRule;
import com.ellelia.flowanalysis.common.core.rules.IRuleEnforcer;
import com.ellelia.flowanalysis.common.language.models.ParameterizableMap;
import com.ellelia.xtest.configuration.api.rules.IRuleDescription;

/**
 * This rule reports on situation, where data should
 * be explicitly converted into network byte order, but is not.
 */
public class CppByteOrderRule extends CompositeRule  {
  
  
  /**
   * 
   * Rule constructor
   * @param sAnalyzerId AnalyzerId
   * @param ruleDescription Rule description.
   */
  public CppByteOrderRule(String sAnalyzerId,IRuleDescription ruleDescription ) {
    super(sAnalyzerId, ruleDescription);
  }

  @Override
  public String getDefaultCauseMessage() {
    return Messages.PathStart_POINT;
  }

  @Override
  public String getDefaultPointMessage() {
    return Messages.BYTE_ORDER_POINT_MESSAGE;
  }

  @Override
  public String[] getErrorMessagePatterns() {
    return new String[] { Messages.BYTE_ORDER_MESSAGE, Messages.BYTE_ORDER_MESSAGE_SEND };
  }
  
  /**
   * Package-visible, so other classes in this package can read the same key; its value must stay
   * exactly as written to match the stored parameter.
   */
  static final String PARAM_ALL_ELEMENTS_ARE_CHECKED_IF_AT_LEAST_ONE_IS_CHECKED = "allElementssOfArrayAreConvertedIfAtLeastOneIs"; //$NON-NLS-1$
  
  @Override
  protected ParameterizableMap getRuleParametersMap() {
    // Unlike the sibling rules, nothing is cached here, so the test-config read runs on every
    // call.
    final ParameterizableMap result = super.getRuleParametersMap();
    RuleTestConfigParamsReader.addBooleanParamFromTestConfig(this, result, PARAM_ALL_ELEMENTS_ARE_CHECKED_IF_AT_LEAST_ONE_IS_CHECKED);
    
    return result;
  }

  @Override
  public IRuleEnforcer getEnforcer(ParameterizableMap params) {
    // Each call builds a new enforcer with a freshly requested model stream.
    return new CppByteOrderRuleEnforcer(CppCSFARuleStrategy.getModelStream("bd-pb-byteord.xml"),  params, this); //$NON-NLS-1$
  }

}
