/*
 * Loop executor whose iteration cap, returned by getMaxIteration, is the simple-loop iteration
 * limit read once from the global properties when the class loads; INSTANCE is its single shared
 * object.
 */
package com.ellelia.flowanalysis.common.core.analyser.loops;

import com.ellelia.flowanalysis.common.configuration.preferences.FAGlobalProperties;

public class IterationLimitsLoopSimulationExecutor extends NewLoopSimulationExecutor {

  public static final IterationLimitsLoopSimulationExecutor INSTANCE = new IterationLimitsLoopSimulationExecutor();

  private static final int MAX_ITERATION = FAGlobalProperties.INSTANCE.getSimpleLoopIterationLimits();

  private IterationLimitsLoopSimulationExecutor() {
    super();
  }

  @Override
  protected int getMaxIteration() {
    return MAX_ITERATION;
  }

}
