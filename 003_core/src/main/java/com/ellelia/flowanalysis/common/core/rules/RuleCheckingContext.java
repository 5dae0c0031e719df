package com.ellelia.flowanalysis.common.core.rules;

import com.ellelia.flowanalysis.common.configuration.preferences.IFAPreferences;

/**
 * RuleCheckingContext encapsulates data that is shared among multiple rule checkings that occur in one validation
 * session. No deep cloning for members is performed.
 */
public class RuleCheckingContext {

  private final boolean _bCompleteOneElementPathViolations;

  private final IFAPreferences _faProperties;

  /**
   * Sentinel returned when the configured strategy does not match, meaning no limit of that kind
   * applies.
   */
  public static final int NO_TIMEOUT = -1;

  /**
   * Creates an instance of rule checking context.
   * @param faProperties
   *          object for storing user properties describing how to perform rule checking
   * @param bCompleteOneElementPathViolations
   *          flag determining whether to complete violations for single element paths
   */
  public RuleCheckingContext(IFAPreferences faProperties, boolean bCompleteOneElementPathViolations) {
    // The preferences are held by reference, so later changes to them are visible here, matching
    // the no-deep-clone contract.
    _bCompleteOneElementPathViolations = bCompleteOneElementPathViolations;
    _faProperties = faProperties;
  }

  public final int getHotSpotTimeoutTimeValue() {
    // The time limit applies only under the "time" strategy and the ticks limit only under
    // "ticks". The two getters therefore never both return a real limit.
    return "time".equals(_faProperties.getHotSpotTimeoutStrategy()) ? _faProperties.getHotSpotTimeoutTimeValue()
        : NO_TIMEOUT;
  }

  public final int getHotSpotTimeoutTicksValue() {
    return "ticks".equals(_faProperties.getHotSpotTimeoutStrategy()) ? _faProperties.getHotSpotTimeoutTicksValue()
        : NO_TIMEOUT;
  }

  public final int getHotSpotTimeoutValidationPart() {
    return _faProperties.getHotSpotTimeoutValidationPart();
  }

  public final IFAPreferences getPreferences() {
    return _faProperties;
  }

  public final boolean completeOneElementPathViolations() {
    return _bCompleteOneElementPathViolations;
  }

  public final boolean showInfeasiblePaths() {
    return _faProperties.isShowInfeasiblePaths();
  }

}
