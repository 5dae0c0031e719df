/*
 * Defines an abstract rule that reports unreachable methods with fixed header and error messages,
 * adds an isTransitive boolean to the inherited parameters and turns violation validation off. Its
 * rule data is an UnreachableMethodRuleEnforcerData that holds a private post-processor. That
 * post-processor casts the data back and returns the violations the data has already collected, so
 * results come straight from the data object and are not processed further.
 */
package com.ellelia.flowanalysis.common.core.checker.rule;

import com.ellelia.flowanalysis.common.core.checker.FAViolation;
import com.ellelia.flowanalysis.common.core.rules.IRulePostProcessor;
import com.ellelia.flowanalysis.common.core.rules.Messages;
import com.ellelia.flowanalysis.common.core.rules.RuleEnforcerData;
import com.ellelia.flowanalysis.common.core.rules.UnreachableMethodRuleEnforcerData;
import com.ellelia.flowanalysis.common.language.models.ParameterizableMap;
import com.ellelia.xtest.configuration.api.rules.IRuleDescription;

import java.util.List;

public abstract class UnreachableMethodRule extends Rule {
  /**
   * Key under which the isTransitive boolean is put into the parameters map; the string must match
   * the test configuration entry.
   */
  public static final String PARAM_IS_TRANSITIVE = "isTransitive"; //$NON-NLS-1$

  public UnreachableMethodRule(String sAnalyzerId, IRuleDescription ruleDescription) {
    super(sAnalyzerId, ruleDescription);
  }

  @Override
  public String getDefaultCauseMessage() {
    return Messages.UNREACHABLE_METHOD_HEADER;
  }

  @Override
  public String getDefaultPointMessage() {
    return Messages.UNREACHABLE_METHOD_HEADER;
  }

  @Override
  public String[] getErrorMessagePatterns() {
    return new String[] { Messages.UNREACHABLE_METHOD_ERROR_MESSAGE };
  }

  @Override
  protected ParameterizableMap getRuleParametersMap() {
    ParameterizableMap result = super.getRuleParametersMap();
    // Extends the map built by the superclass, so inherited parameters stay alongside
    // isTransitive.
    RuleTestConfigParamsReader.addBooleanParamFromTestConfig(this, result, PARAM_IS_TRANSITIVE);
    return result;
  }

  @Override
  public boolean usesViolationValidation() {
    return false;
  }

  @Override
  public IRulePostProcessor getRulePostProcessor() {
    return new UnreachableMethodRulePostProcessor();
  }

  @Override
  public RuleEnforcerData<Object> createNewRuleData() {
    // Each call builds a new post-processor through getRulePostProcessor and hands it to the new
    // data object.
    return new UnreachableMethodRuleEnforcerData(getRulePostProcessor());
  }

  private static class UnreachableMethodRulePostProcessor implements IRulePostProcessor {
    private static final long serialVersionUID = -9111602503725748911L;

    @Override
    public List<FAViolation> postProcessRuleData(String sRuleId, RuleEnforcerData<?> ruleData) {
      // The cast holds when the data came from createNewRuleData; any other RuleEnforcerData type
      // would raise ClassCastException here.
      UnreachableMethodRuleEnforcerData data = (UnreachableMethodRuleEnforcerData)ruleData;
      return data.getViolations();
    }
  }
}
