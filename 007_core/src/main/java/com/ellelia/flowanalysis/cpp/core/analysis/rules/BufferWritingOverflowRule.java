/*
 * Declares a rule for overflows when writing to a buffer, backed by a
 * NewBufferOverflowRuleEnforcer with a write-specific model and the shared array model. Unlike the
 * reading rule, it has no string-literal hook and only two message patterns. The parameter map is
 * built once and cached.
 */
package com.ellelia.flowanalysis.cpp.core.analysis.rules;

import com.ellelia.flowanalysis.common.core.checker.rule.ArrayOverflowRule;
import com.ellelia.flowanalysis.common.core.checker.rule.RuleTestConfigParamsReader;
import com.ellelia.flowanalysis.common.core.rules.IRuleEnforcer;
import com.ellelia.flowanalysis.common.core.rules.NewBufferOverflowRuleEnforcer;
import com.ellelia.flowanalysis.common.language.models.ParameterizableMap;
import com.ellelia.xtest.configuration.api.rules.IRuleDescription;

/**
 * BufferWritingOverflowRule is a rule used to catch buffer overflows when writing to a buffer.
 */
public class BufferWritingOverflowRule extends ArrayOverflowRule {
  /**
   * Cache for getRuleParametersMap; it stays null until the first call.
   */
  private ParameterizableMap _parametersMap = null;

  public BufferWritingOverflowRule(String sAnalyzerId, IRuleDescription ruleDescription) {
    super(sAnalyzerId, ruleDescription);
  }

  @Override
  public IRuleEnforcer getEnforcer(ParameterizableMap parameters) {
    // Each call opens fresh model streams, so every enforcer gets its own streams.
    return new NewBufferOverflowRuleEnforcer(CppCSFARuleStrategy.getModelStream("bd-pbugs-overfwr.xml"), //$NON-NLS-1$
        CppCSFARuleStrategy.getModelStream("bd-pb-array.xml"), parameters, this); //$NON-NLS-1$
  }

  @Override
  public String[] getErrorMessagePatterns() {
    // Only the bytes and elements patterns exist here; there is no string-literal pattern.
    return new String[] { Messages.BUFFER_WRITING_OVERFLOW_RULE_MESSAGE_BYTES,
        Messages.BUFFER_WRITING_OVERFLOW_RULE_MESSAGE_ELEMENTS };
  }

  @Override
  public String getDefaultPointMessage() {
    return Messages.BUFFER_OVERFLOW_RULE_POINT;
  }

  @Override
  public String getDefaultCauseMessage() {
    return Messages.BUFFER_WRITING_OVERFLOW_RULE_SOURCE_INDEX;
  }

  @Override
  protected ParameterizableMap getRuleParametersMap() {
    // Later calls return the cached map, so the boolean test-config value is read only once.
    if (_parametersMap != null) {
      return _parametersMap;
    }
    _parametersMap = super.getRuleParametersMap();
    RuleTestConfigParamsReader.addBooleanParamFromTestConfig(this, _parametersMap,
        "violateOnArrayAccessInsideStructure"); //$NON-NLS-1$
    return _parametersMap;
  }
}
