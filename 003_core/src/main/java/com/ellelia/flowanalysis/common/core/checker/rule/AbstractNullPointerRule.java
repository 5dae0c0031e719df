/*
 * Base for null-pointer composite rules that fixes their messages and gathers the parameters
 * enforcement reads. getRuleParametersMap starts from the inherited map and adds the null-checking
 * method list decoded from the global null-checkers preference, with the subclass value from
 * getDefaultNullCheckingMethodsValue as the default. It then copies the null-comparison and
 * visibility-threshold settings from the test configuration. getRulePostProcessor picks a
 * duplicate handler from the global one-violation-per-point setting.
 */
package com.ellelia.flowanalysis.common.core.checker.rule;

import com.ellelia.flowanalysis.common.configuration.preferences.FAGlobalProperties;
import com.ellelia.flowanalysis.common.core.checker.preferences.UFlowAnalysisPreferences;
import com.ellelia.flowanalysis.common.core.checker.standards.Messages;
import com.ellelia.flowanalysis.common.core.checker.standards.UTableViewer;
import com.ellelia.flowanalysis.common.core.rules.CompositeRule;
import com.ellelia.flowanalysis.common.core.rules.DuplicateHandler;
import com.ellelia.flowanalysis.common.core.rules.IRulePostProcessor;
import com.ellelia.flowanalysis.common.language.models.IElementInfo;
import com.ellelia.flowanalysis.common.language.models.ParameterizableMap;
import com.ellelia.xtest.configuration.api.rules.IRuleDescription;

import java.util.List;

public abstract class AbstractNullPointerRule extends CompositeRule
{
  public static final String NULL_NOT_ACCEPTORS = "nullNotAcceptors";

  /** boolean param "checkNullComparisons" */
  public static final String PARAM_CHECK_NULL_COMPARISONS_STORE_NAME = "checkNullComparisons";
  /** numeric param "visibilityThreshold" */
  public static final String PARAM_METHOD_VISIBILITY_THRESHOLD_NAME = "visibilityThreshold";
  /** boolean param "visibilityThresholdEnabled" */
  public static final String PARAM_METHOD_VISIBILITY_THRESHOLD_ENABLED = "visibilityThresholdEnabled";

  public static final String NULL_CHECKING_METHODS = "nullCheckingMethods";
  public static final String VALUE_RETURNED_WHEN_PARAMETER_IS_NULL = "valueReturnedWhenParameterIsNull";

  protected AbstractNullPointerRule( String sAnalyzerId, IRuleDescription ruleDescription )
  {
    super( sAnalyzerId, ruleDescription );
  }

  /**
   * Returns encoded table text passed as the default for the null-checkers preference; it must be
   * in the format UTableViewer.decodePrefStoreDescriptor reads, like the '|'-separated,
   * ';'-terminated entries of the .NET subclass.
   */
  protected abstract String getDefaultNullCheckingMethodsValue( );

  @Override
  public String[] getErrorMessagePatterns( )
  {
    return new String[] { Messages.NULL_POINTER_RULE_ERROR_MESSAGE_PATTERN };
  }

  @Override
  public String getDefaultCauseMessage( )
  {
    return Messages.NULL_POINTER_RULE_SOURCE_OF_NULL_VALUE;
  }

  @Override
  public String getTrackedVariablesMessage( )
  {
    return Messages.NULL_POINTER_RULE_NULL_VALUE_CARRIER;
  }

  @Override
  protected ParameterizableMap getRuleParametersMap( )
  {
    ParameterizableMap result = super.getRuleParametersMap( );

    // The key is the single global NULL_CHECKERS preference, not a per-rule name, so every
    // null-pointer rule reads the same list and differs only in its default.
    String nulCheckerProperty = FAGlobalProperties.INSTANCE
      .getTestConfigPropertyString(
        UFlowAnalysisPreferences.NULL_CHECKERS, getDefaultNullCheckingMethodsValue( ), null );
    List<IElementInfo> nullCheckers =
    UTableViewer.decodePrefStoreDescriptor( nulCheckerProperty, false );
    result.setListValue( NULL_CHECKING_METHODS, nullCheckers );

    RuleTestConfigParamsReader.addBooleanParamFromTestConfig( this, result, PARAM_CHECK_NULL_COMPARISONS_STORE_NAME );
    RuleTestConfigParamsReader.addBooleanParamFromTestConfig( this, result, PARAM_METHOD_VISIBILITY_THRESHOLD_ENABLED );
    // The threshold value goes through the generic reader, while the two flags before it use the
    // boolean reader.
    RuleTestConfigParamsReader.addParamFromTestConfig( this, result, PARAM_METHOD_VISIBILITY_THRESHOLD_NAME );

    return result;
  }

  @Override
  public IRulePostProcessor getRulePostProcessor( )
  {
    // Chooses POINT_MESSAGE when the global setting asks for one violation per point, otherwise
    // POINT_CAUSE_MESSAGE; the setting is consulted on each call.
    return FAGlobalProperties.INSTANCE.reportOneViolationPerPoint( )
    ? DuplicateHandler.POINT_MESSAGE
    : DuplicateHandler.POINT_CAUSE_MESSAGE;
  }
}
