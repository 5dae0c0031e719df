package com.ellelia.flowanalysis.common.core.analyser.loops;

import com.ellelia.flowanalysis.common.cfg.expression.IExpression;
import com.ellelia.flowanalysis.common.core.analyser.ISimulationContext;
import com.ellelia.flowanalysis.common.core.analyser.PathBuildingInstruction;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.internal.IAssignmentSimulator;

/**
 * Interface of the simulation executor of loops.
 *
 */
public interface ILoopExecutor {

  /**
   * The method of preprocessing of simulation, should be invoked as the first step.
   *
   * @param context Simulation context, keeping all required information.
   */
  void preSimulate(ISimulationContext context);

  /**
   * The method to simulate an iteration/opposite iteration of the loop described by the given loop-first element.
   *
   * @param context Simulation context, keeping all required information.
   */
  void simulate(ISimulationContext context);

  /**
   * Informs how to deal with a repeated pattern during simulation.
   *
   * @param context Simulation context, keeping all required information.
   *
   * @return Instruction to build or not to build the path
   */
  PathBuildingInstruction handlePatternRepetition(ISimulationContext context);

  /**
   * Gets a loop simulator to run across the loop, combining the given condition
   * with the underlying simulator.
   *
   * @param context Simulation context
   * @param condition Condition to be used by created simulator to control the iteration pass
   * @param underlyingSimulator simulator to be combined with loop-dedicated simulator
   *
   * @return Loop simulator
   */
  IAssignmentSimulator getLoopSimulator(ISimulationContext context,
                                        IExpression condition,
                                        IAssignmentSimulator underlyingSimulator);

}
