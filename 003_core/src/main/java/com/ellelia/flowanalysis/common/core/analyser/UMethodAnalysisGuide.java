package com.ellelia.flowanalysis.common.core.analyser;

/**
 * Utility class to calculate and use a penalty for entering a given method invocation.
 */
public final class UMethodAnalysisGuide {

  private UMethodAnalysisGuide() {
  }
  /** Min penalty indicating the best call of invocation.*/
  public static final int MIN_PENALTY = 0;

  /** Max penalty indicating the that invocation call should be omitted in simulation.*/
  public static final int MAX_PENALTY = Integer.MAX_VALUE;

  /**
   * Returns the penalty for entering a given method invocation.
   *
   * @param bValue {@code true} if simulation of the method is possible and should be started.
   *
   * @return Penalty
   */
  public static int getPenalty(boolean bValue) {
    // Only the two extreme values are produced here, so in this form a call is either always
    // entered or never entered.
    return bValue ? MIN_PENALTY : MAX_PENALTY;
  }

  /**
   * Indicates (by the penalty) whether the guide should enter
   * a method call (callee context) or not.
   *
   * @param penalty Penalty of the target invocation.
   * @param path    Current path.
   *
   * @return Whether to enter the callee context.
   */
  public static boolean shouldEnterMethod(int penalty,
                                          FlowPath path) {
    // MIN_PENALTY always enters and MAX_PENALTY never does. Any other penalty enters only when it
    // does not exceed the penalty of the path's current state.
    return penalty == MIN_PENALTY
        || (penalty != MAX_PENALTY
            && penalty <= path.getState().getPenalty());
  }

}
