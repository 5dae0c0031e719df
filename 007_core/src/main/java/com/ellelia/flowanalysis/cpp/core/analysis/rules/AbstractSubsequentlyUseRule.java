/*
 * Declares an abstract composite rule for use-after-state checks. It builds its enforcer from a
 * named model stream, removes duplicate reports with a dedicated handler, and adds one boolean
 * parameter, read from the test configuration, to its parameter map.
 */
package com.ellelia.flowanalysis.cpp.core.analysis.rules;

import com.ellelia.flowanalysis.common.core.checker.rule.RuleTestConfigParamsReader;
import com.ellelia.flowanalysis.common.core.rules.CompositeRule;
import com.ellelia.flowanalysis.common.core.rules.DuplicateHandler;
import com.ellelia.flowanalysis.common.core.rules.IRuleEnforcer;
import com.ellelia.flowanalysis.common.language.models.ParameterizableMap;
import com.ellelia.xtest.configuration.api.rules.IRuleDescription;

import java.io.InputStream;

public abstract class AbstractSubsequentlyUseRule extends CompositeRule{

  private String _modelStreamName;
  /**
   * Cached map: it is null until getRuleParametersMap first runs, after which the same instance is
   * returned every time.
   */
  private ParameterizableMap _parametersMap = null;

  public static final String REPORT_ON_MOVE_FROM_STATE = "reportWhenFunctionArgPassedByRefIsInMovedFromState"; //$NON-NLS-1$

  public AbstractSubsequentlyUseRule(String sAnalyzerId,
                     IRuleDescription ruleDescription,
                     String modelStreamName ) {
    super(sAnalyzerId, ruleDescription);
    _modelStreamName = modelStreamName;
  }

  @Override
  public IRuleEnforcer getEnforcer(ParameterizableMap params)
  {
    // The stream is requested again for every enforcer, using the name given to the constructor.
    final InputStream modelStream = CppCSFARuleStrategy.getModelStream(_modelStreamName);

    return new SubsequentlyUseRuleEnforcer(modelStream, params, this);
  }

  @Override
  public String getDefaultPointMessage() {
    return Messages.SUBSEQ_USE_POINT;
  }

  @Override
  public DuplicateHandler getRulePostProcessor() {
    return new AbstractSubsequentlyUseRuleDuplicateHandler();
  }

  @Override
  protected ParameterizableMap getRuleParametersMap() {
    if (_parametersMap == null){
      _parametersMap = super.getRuleParametersMap();

      // This runs only on the first call, so a later change to the test configuration is not seen
      // by this rule instance.
      RuleTestConfigParamsReader.addBooleanParamFromTestConfig(this, _parametersMap, REPORT_ON_MOVE_FROM_STATE);
    }

    return _parametersMap;
  }

}
