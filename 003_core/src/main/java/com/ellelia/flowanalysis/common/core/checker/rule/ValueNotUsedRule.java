/*
 * Binds the value-not-used check to ValueNotUsedRuleEnforcer, declares the parameter keys for its
 * boolean options and lists six message patterns covering unused values, values unused on all
 * paths and unused variables, including point and cause texts. The parameter map is built from
 * scratch, not from the superclass. Violation validation is off, and duplicate reports are handled
 * by the shared DuplicateHandler.POINT_CAUSE_MESSAGE instance.
 */
package com.ellelia.flowanalysis.common.core.checker.rule;

import com.ellelia.flowanalysis.common.core.rules.DuplicateHandler;
import com.ellelia.flowanalysis.common.core.rules.IRuleEnforcer;
import com.ellelia.flowanalysis.common.core.rules.IRulePostProcessor;
import com.ellelia.flowanalysis.common.core.rules.Messages;
import com.ellelia.flowanalysis.common.core.rules.ValueNotUsedRuleEnforcer;
import com.ellelia.flowanalysis.common.language.models.ParameterizableMap;
import com.ellelia.xtest.configuration.api.rules.IRuleDescription;

public class ValueNotUsedRule extends Rule {
  /**
   * Public keys for this rule's boolean options; getRuleParametersMap reads some of them from the
   * test configuration.
   */
  public final static String PARAM_REPORT_ON_PRIMITIVES_DECLARATIONS = "reportOnPrimitivesDeclarations"; //$NON-NLS-1$
  public final static String PARAM_VARIABLE_NOT_USED_ON_ALL_PATHS = "reportVariableNotUsedOnAllPaths"; //$NON-NLS-1$
  public final static String PARAM_REPORT_ON_VARIABLE_DECLARATIONS = "reportOnVariableDeclarations"; //$NON-NLS-1$
  public final static String PARAM_REPORT_ON_VARIABLE_DEFAULT_DECLARATIONS = "reportOnVariableDefaultDeclarations"; //$NON-NLS-1$
  public final static String PARAM_NULL_POINTER = "reportOnNullPointer"; //$NON-NLS-1$
  public final static String PARAM_REPORT_ON_PARAMETERS = "reportOnParameters"; //$NON-NLS-1$
  public final static String PARAM_REPORT_ON_SCOPE_START ="reportOnScopeStart"; //$NON-NLS-1$

  public ValueNotUsedRule(String sAnalyzerId, IRuleDescription ruleDescription) {
    super(sAnalyzerId, ruleDescription);
  }

  @Override
  public IRuleEnforcer getEnforcer(ParameterizableMap params) {
    return new ValueNotUsedRuleEnforcer(params, this);
  }

  @Override
  public String[] getErrorMessagePatterns() {
    // Pattern order sets each message's index; appending keeps existing indices stable, while
    // inserting shifts them.
    return new String[] { Messages.VALUE_UNUSED_MESSAGE, Messages.VALUE_UNUSED_ON_ALL_PATHS_MESSAGE,
      Messages.VARIABLE_UNUSED_MESSAGE, Messages.VALUE_UNUSED_POINT, Messages.VALUE_UNUSED_CAUSE, Messages.VARIABLE_UNUSED_POINT };
  }

  @Override
  protected ParameterizableMap getRuleParametersMap() {
    // Starts from an empty map instead of super.getRuleParametersMap(), so the enforcer gets only
    // the five booleans added below, not inherited parameters.
    ParameterizableMap result = new ParameterizableMap();
    RuleTestConfigParamsReader.addBooleanParamFromTestConfig(this, result, PARAM_REPORT_ON_VARIABLE_DECLARATIONS);
    RuleTestConfigParamsReader.addBooleanParamFromTestConfig(this, result, PARAM_REPORT_ON_PRIMITIVES_DECLARATIONS);
    RuleTestConfigParamsReader.addBooleanParamFromTestConfig(this, result, PARAM_REPORT_ON_VARIABLE_DEFAULT_DECLARATIONS);
    RuleTestConfigParamsReader.addBooleanParamFromTestConfig(this, result, PARAM_REPORT_ON_PARAMETERS);
    RuleTestConfigParamsReader.addBooleanParamFromTestConfig(this, result, PARAM_REPORT_ON_SCOPE_START);
    return result;
  }

  @Override
  public boolean usesViolationValidation() {
    return false;
  }

  @Override
  public IRulePostProcessor getRulePostProcessor() {
    // Returns one shared constant rather than a new post-processor per call.
    return DuplicateHandler.POINT_CAUSE_MESSAGE;
  }

}
