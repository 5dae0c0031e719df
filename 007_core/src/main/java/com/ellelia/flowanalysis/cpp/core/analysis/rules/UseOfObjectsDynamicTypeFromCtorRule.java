/*
 * Defines the rule for uses of an object's dynamic type inside constructors. It supplies the
 * constructor-specific messages and the four error patterns, and adds four boolean options from
 * the test configuration to the base parameters. Its enforcer reports against this rule and starts
 * searching only in constructors.
 */
package com.ellelia.flowanalysis.cpp.core.analysis.rules;

import com.ellelia.flowanalysis.common.core.checker.rule.Rule;
import com.ellelia.flowanalysis.common.core.checker.rule.RuleTestConfigParamsReader;
import com.ellelia.flowanalysis.common.core.rules.IRuleDescriptor;
import com.ellelia.flowanalysis.common.core.rules.IRuleEnforcer;
import com.ellelia.flowanalysis.common.language.IModelMethod;
import com.ellelia.flowanalysis.common.language.models.ParameterizableMap;
import com.ellelia.xtest.configuration.api.rules.IRuleDescription;

/**
 * Represents the rule that forbids to use dynamic type of objects in constructor.
 */
public class UseOfObjectsDynamicTypeFromCtorRule extends Rule {

  /**
   * Public constructor for the rule.
   *
   * @param sAnalyzerId
   *  Analyzer ID.
   * @param description
   *  Rule description.
   */
  public UseOfObjectsDynamicTypeFromCtorRule(String sAnalyzerId, IRuleDescription description) {
    // Analyzer ID and description are passed unchanged to the base rule.
    super(sAnalyzerId, description);
  }

  @Override
  public String getDefaultPointMessage() {
    return Messages.VCTOR_PointMessage;
  }

  @Override
  public String getDefaultCauseMessage() {
    return Messages.VCTOR_CauseMessage;
  }

  @Override
  public String getTrackedVariablesMessage() {
    return Messages.VCTOR_TrackedVariableMessage;
  }

  @Override
  public String[] getErrorMessagePatterns() {
    // Four patterns: the general violation, then the pure, dynamic cast and typeid variants.
    return new String[] {
        Messages.VCTOR_ViolationMsgPattern,
        Messages.VCTOR_ViolationMsgPatternPure,
        Messages.VCTOR_ViolationMsgDynamicCast,
        Messages.VCTOR_ViolationMsgTypeid
    };
  }

  @Override
  public IRuleEnforcer getEnforcer(ParameterizableMap params) {
    // The anonymous enforcer returns this rule as its descriptor and accepts suspicious points
    // only in methods that are constructors.
    return new CppUseOfObjectsDynamicTypeRuleEnforcer(params) {
      @Override
      public IRuleDescriptor getDescriptor() {
        return UseOfObjectsDynamicTypeFromCtorRule.this;
      }
      @Override
      public boolean canContainSuspiciousPoint(IModelMethod method) {
        return method.isConstructor();
      }
    };
  }

  @Override
  protected ParameterizableMap getRuleParametersMap() {
    // Base parameters come first; each of the four reporting switches is then added as a boolean
    // read from the test configuration.
    ParameterizableMap result = super.getRuleParametersMap();
    RuleTestConfigParamsReader.addBooleanParamFromTestConfig(this, result, "reportCallsToVirtualMethods"); //$NON-NLS-1$
    RuleTestConfigParamsReader.addBooleanParamFromTestConfig(this, result, "reportAbstractCallsOnly"); //$NON-NLS-1$
    RuleTestConfigParamsReader.addBooleanParamFromTestConfig(this, result, "reportUsesOfDynamicCast"); //$NON-NLS-1$
    RuleTestConfigParamsReader.addBooleanParamFromTestConfig(this, result, "reportUsesOfTypeid"); //$NON-NLS-1$
    return result;
  }

  @Override
  public boolean usesViolationValidation() {
    // Turns off violation validation for this rule.
    return false;
  }


}
