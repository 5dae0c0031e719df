/*
 * Describes the stack limit rule. It supplies three message patterns, the cause and point
 * messages, and an enforcer whose descriptor is this rule. Its parameter map adds three
 * long-valued limits from the test configuration, for a single variable, for all variables and for
 * method header parameters, on top of the parent's parameters.
 */
package com.ellelia.flowanalysis.cpp.core.analysis.rules;

import com.ellelia.flowanalysis.common.core.checker.rule.RuleTestConfigParamsReader;
import com.ellelia.flowanalysis.common.core.rules.DuplicateHandler;
import com.ellelia.flowanalysis.common.core.rules.IRuleDescriptor;
import com.ellelia.flowanalysis.common.core.rules.IRuleEnforcer;
import com.ellelia.flowanalysis.common.language.models.ParameterizableMap;
import com.ellelia.xtest.configuration.api.rules.IRuleDescription;

public class CppStackLimitRule extends AbstractResourceClosingRule
{

  /**
   * Names under which the three limits are added to the rule's parameter map.
   */
  public static final String PARAM_SINGLE_VARIABLE_SIZE_STACK_LIMIT = "singleVariableSizeStackLimit";
  public static final String PARAM_ALL_VARIABLES_SIZE_STACK_LIMIT = "allVariablesSizeStackLimit";
  public static final String PARAM_METHOD_HEADER_PARAMETERS_SIZE_STACK_LIMIT = "methodHeaderParametersSizeStackLimit";

  public CppStackLimitRule( String sAnalyzerId, IRuleDescription ruleDescription )
  {
    super(sAnalyzerId, ruleDescription);
  }

  public IRuleEnforcer getEnforcer( final ParameterizableMap params )
  {
    // The anonymous subclass binds getDescriptor to this rule, so the enforcer reads its message
    // patterns from this rule.
    return new CppStackLimitRuleEnforcer(params)
    {

      @Override
      public IRuleDescriptor getDescriptor()
      {
        return CppStackLimitRule.this;
      }
    };
  }

  public String getDefaultCauseMessage()
  {
    return Messages.STACK_LIMIT_CAUSE;
  }

  public String getDefaultPointMessage()
  {
    return Messages.STACK_LIMIT_POINT;
  }

  /**
   * The three patterns are returned in a fixed order, indexed 0 to 2.
   */
  public String[] getErrorMessagePatterns()
  {
    return new String[] { Messages.STACK_LIMIT_MESSAGE_0,
        Messages.STACK_LIMIT_MESSAGE_1, Messages.STACK_LIMIT_MESSAGE_2 };
  }

  protected ParameterizableMap getRuleParametersMap()
  {
    final ParameterizableMap result = super.getRuleParametersMap();
    RuleTestConfigParamsReader.addLongParamFromTestConfig(this, result,
        PARAM_SINGLE_VARIABLE_SIZE_STACK_LIMIT);
    RuleTestConfigParamsReader.addLongParamFromTestConfig(this, result,
        PARAM_ALL_VARIABLES_SIZE_STACK_LIMIT);
    RuleTestConfigParamsReader.addLongParamFromTestConfig(this, result,
        PARAM_METHOD_HEADER_PARAMETERS_SIZE_STACK_LIMIT);
    return result;
  }

  public boolean usesViolationValidation()
  {
    return false;
  }

  /**
   * Duplicate handling here uses ALL, where the smart pointer rule uses POINT_CAUSE.
   */
  public DuplicateHandler getRulePostProcessor()
  {
    return DuplicateHandler.ALL;
  }
}
