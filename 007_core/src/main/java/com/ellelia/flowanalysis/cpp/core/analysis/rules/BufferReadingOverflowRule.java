/*
 * Declares a rule for overflows when reading from a buffer, backed by a
 * NewBufferOverflowRuleEnforcer that reads a read-specific model and a shared array model. A hook
 * lets string-literal reads use the third message pattern. The parameter map is built once and
 * cached.
 */
package com.ellelia.flowanalysis.cpp.core.analysis.rules;

import com.ellelia.flowanalysis.common.core.checker.rule.ArrayOverflowRule;
import com.ellelia.flowanalysis.common.core.checker.rule.RuleTestConfigParamsReader;
import com.ellelia.flowanalysis.common.core.rules.IRuleEnforcer;
import com.ellelia.flowanalysis.common.core.rules.NewBufferOverflowRuleEnforcer;
import com.ellelia.flowanalysis.common.language.models.ParameterizableMap;
import com.ellelia.xtest.configuration.api.rules.IRuleDescription;

/**
 * BufferReadingOverflowRule is a rule used to catch buffer overflows when reading from a buffer.
 */
public class BufferReadingOverflowRule extends ArrayOverflowRule {
  /**
   * Cache for getRuleParametersMap; it stays null until the first call and is never reset.
   */
  private ParameterizableMap _parametersMap = null;

  public BufferReadingOverflowRule(String sAnalyzerId, IRuleDescription ruleDescription) {
    super(sAnalyzerId, ruleDescription);
  }

  @Override
  public IRuleEnforcer getEnforcer(ParameterizableMap parameters) {
    // The array model stream is also used by BufferWritingOverflowRule, while the first stream is
    // specific to reads.
    return new NewBufferOverflowRuleEnforcer(CppCSFARuleStrategy.getModelStream("bd-pbugs-overfrd.xml"), //$NON-NLS-1$
        CppCSFARuleStrategy.getModelStream("bd-pb-array.xml"), //$NON-NLS-1$
        parameters, this) {

      @Override
      protected boolean shouldSetMessageForStringLiteral(BufferPathValueDumper pathDumper) {
        // True only when the dumper printed a string constant, which is the case the third error
        // pattern covers.
        return pathDumper.isDumpedStringConstant();
      }

    };
  }

  @Override
  public String[] getErrorMessagePatterns() {
    // The order is bytes, elements, then string literal; the enforcer receives them in this index
    // order.
    return new String[] { Messages.BUFFER_READING_OVERFLOW_RULE_MESSAGE_BYTES,
        Messages.BUFFER_READING_OVERFLOW_RULE_MESSAGE_ELEMENTS,
        Messages.BUFFER_READING_OVERFLOW_RULE_MESSAGE_STRING_LITERAL };
  }

  @Override
  public String getDefaultPointMessage() {
    return Messages.BUFFER_OVERFLOW_RULE_POINT;
  }

  @Override
  public String getDefaultCauseMessage() {
    return Messages.BUFFER_READING_OVERFLOW_RULE_SOURCE_INDEX;
  }

  @Override
  protected ParameterizableMap getRuleParametersMap() {
    // After the first call, later calls return the same map, so the extra test-config read is done
    // only once and any later changes to the map persist.
    if (_parametersMap != null) {
      return _parametersMap;
    }
    _parametersMap = super.getRuleParametersMap();
    RuleTestConfigParamsReader.addBooleanParamFromTestConfig(this, _parametersMap,
        "violateOnArrayAccessInsideStructure"); //$NON-NLS-1$
    return _parametersMap;
  }
}
