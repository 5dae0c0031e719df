/*
 * Defines the rule for uses of an object's dynamic type inside destructors, the counterpart of the
 * constructor rule. It provides destructor-specific messages and patterns, adds the same four
 * boolean options from the test configuration, and builds an enforcer tied to this rule that
 * searches only in methods flagged as destructors.
 */
package com.ellelia.flowanalysis.cpp.core.analysis.rules;

import com.ellelia.flowanalysis.common.core.checker.rule.Rule;
import com.ellelia.flowanalysis.common.core.checker.rule.RuleTestConfigParamsReader;
import com.ellelia.flowanalysis.common.core.rules.IRuleDescriptor;
import com.ellelia.flowanalysis.common.core.rules.IRuleEnforcer;
import com.ellelia.flowanalysis.common.language.IModelMethod;
import com.ellelia.flowanalysis.common.language.UFlags;
import com.ellelia.flowanalysis.common.language.models.ParameterizableMap;
import com.ellelia.xtest.configuration.api.rules.IRuleDescription;

/**
 * Represents the rule that forbids to use dynamic type of objects in destructor.
 */
public class UseOfObjectsDynamicTypeFromDtorRule extends Rule {

  /**
   * Public constructor for the rule.
   *
   * @param sAnalyzerId
   *  Analyzer ID.
   * @param description
   *  Rule description.
   */
  public UseOfObjectsDynamicTypeFromDtorRule(String sAnalyzerId, IRuleDescription description) {
    // Analyzer ID and description are handed to the base rule as they are.
    super(sAnalyzerId, description);
  }

  @Override
  public String getDefaultPointMessage() {
    return Messages.VDTOR_PointMessage;
  }

  @Override
  public String getDefaultCauseMessage() {
    return Messages.VDTOR_CauseMessage;
  }

  @Override
  public String getTrackedVariablesMessage() {
    return Messages.VDTOR_TrackedVariableMessage;
  }

  @Override
  public String[] getErrorMessagePatterns() {
    // Four destructor patterns in order: the general violation, then the pure, dynamic cast and
    // typeid variants.
    return new String[] {
        Messages.VDTOR_ViolationMsgPattern,
        Messages.VDTOR_ViolationMsgPatternPure,
        Messages.VDTOR_ViolationMsgDynamicCast,
        Messages.VDTOR_ViolationMsgTypeid
    };
  }

  @Override
  public IRuleEnforcer getEnforcer(ParameterizableMap params) {
    // The anonymous enforcer reports against this rule, so the messages and patterns above are the
    // ones used.
    return new CppUseOfObjectsDynamicTypeRuleEnforcer(params) {
      @Override
      public IRuleDescriptor getDescriptor() {
        return UseOfObjectsDynamicTypeFromDtorRule.this;
      }
      @Override
      public boolean canContainSuspiciousPoint(IModelMethod method) {
        // Limits where the search can start to methods flagged as destructors, since there is no
        // isDestructor method on IModelMethod.
        return UFlags.isDestructor(method.getFlags());
      }
    };
  }

  @Override
  protected ParameterizableMap getRuleParametersMap() {
    // Starts from the base parameters and adds each reporting switch as a boolean read from the
    // test configuration.
    ParameterizableMap result = super.getRuleParametersMap();
    RuleTestConfigParamsReader.addBooleanParamFromTestConfig(this, result, "reportCallsToVirtualMethods"); //$NON-NLS-1$
    RuleTestConfigParamsReader.addBooleanParamFromTestConfig(this, result, "reportAbstractCallsOnly"); //$NON-NLS-1$
    RuleTestConfigParamsReader.addBooleanParamFromTestConfig(this, result, "reportUsesOfDynamicCast"); //$NON-NLS-1$
    RuleTestConfigParamsReader.addBooleanParamFromTestConfig(this, result, "reportUsesOfTypeid"); //$NON-NLS-1$
    return result;
  }

  @Override
  public boolean usesViolationValidation() {
    // Violation validation is turned off for this rule.
    return false;
  }


}
