package com.ellelia.flowanalysis.common.core.rules;

import com.ellelia.flowanalysis.common.core.checker.rule.RuleTestConfigParamsReader;
import com.ellelia.flowanalysis.common.language.models.ParameterizableMap;
import com.ellelia.xtest.configuration.api.rules.IRuleDescription;

/**
 * Rule reporting bad shift operations, with each check switched by a boolean parameter.
 */
public class BadShiftRule extends CompositeRule {

  private ParameterizableMap _parametersMap = null;

  /**
   * Indicates whether to detect bad shift when LHS is a negative number.
   */
  public static final String VIOLATE_ON_NEGATIVE_SHIFTED = "violateOnNegativeShifted";

  /**
   * Indicates whether to detect bad shift when LHS is shifted by negative amount.
   */
  public static final String VIOLATE_ON_NEGATIVE_SHIFT = "violateOnNegativeShift";

  /**
   * Indicates whether to detect bad shift when LHS is shifted by too big amount.
   */
  public static final String VIOLATE_ON_TOO_BIG_SHIFT = "violateOnTooBigShift";

  /**
   * Indicates whether to detect shifted integer value overflow.
   */
  public static final String VIOLATE_ON_OVERFLOW = "violateOnOverflow";

  /**
   * Indicates whether to detect shifted unsigned integer value overflow.
   */
  public static final String VIOLATE_ON_UNSIGNED_OVERFLOW = "violateOnUnsignedOverflow";

  /**
   * Strategy for calculating the LHS bit size.
   */
  public static final String LHS_BIT_SIZE_STRATEGY = "lhsBitSizeStrategy";

  /**
   * Values of the LHS bit size strategy.
   */
  public static final String VALUE_LHS_BIT_SIZE_STRATEGY_MC = "MC";
  public static final String VALUE_LHS_BIT_SIZE_STRATEGY_MCPP = "MCPP";

  public BadShiftRule(String sAnalyzerId, IRuleDescription ruleDescription) {
    super(sAnalyzerId, ruleDescription);
  }

  public String[] getErrorMessagePatterns() {
    // Patterns come in pairs, a known-value message followed by its unknown-value form; the
    // duplicate handler groups by index / 2, so the order matters.
    return new String[] {
        Messages.BAD_SHIFT_TOO_SMALL_SHIFT_MESSAGE,
        Messages.BAD_SHIFT_TOO_SMALL_SHIFT_MESSAGE_UNKNOWN_VALUE,
        Messages.BAD_SHIFT_TOO_BIG_SHIFT_MESSAGE,
        Messages.BAD_SHIFT_TOO_BIG_SHIFT_MESSAGE_UNKNOWN_VALUE,
        Messages.BAD_SHIFT_SHIFTED_NEGATIVE_MESSAGE,
        Messages.BAD_SHIFT_SHIFTED_NEGATIVE_MESSAGE_UNKNOWN_VALUE,
        Messages.BAD_SHIFT_OVERFLOW
    };
  }

  public String getDefaultCauseMessage() {
    return Messages.PATH_START_POINT;
  }

  public String getDefaultPointMessage() {
    return Messages.BAD_SHIFT_RULE_POINT;
  }

  @Override
  protected ParameterizableMap getRuleParametersMap() {
    // The map is built once and cached; later calls return the same instance.
    if (_parametersMap != null) {
      return _parametersMap;
    }
    _parametersMap = super.getRuleParametersMap();
    // The unsigned overflow flag and the bit size strategy are not read from the test
    // configuration here.
    RuleTestConfigParamsReader.addBooleanParamFromTestConfig(this, _parametersMap, VIOLATE_ON_NEGATIVE_SHIFTED);
    RuleTestConfigParamsReader.addBooleanParamFromTestConfig(this, _parametersMap, VIOLATE_ON_NEGATIVE_SHIFT);
    RuleTestConfigParamsReader.addBooleanParamFromTestConfig(this, _parametersMap, VIOLATE_ON_TOO_BIG_SHIFT);
    RuleTestConfigParamsReader.addBooleanParamFromTestConfig(this, _parametersMap, VIOLATE_ON_OVERFLOW);
    return _parametersMap;
  }

  public IRuleEnforcer getEnforcer(ParameterizableMap params) {
    return new BadShiftRuleEnforcer(params, this);
  }

  @Override
  public DuplicateHandler getRulePostProcessor() {
    return new BadShiftRuleDuplicateHandler(getErrorMessagePatterns());
  }
}
