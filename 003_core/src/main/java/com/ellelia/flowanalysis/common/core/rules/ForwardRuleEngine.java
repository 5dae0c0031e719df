/*
 * Forward-direction rule engine. It passes the forward path builder factory to RuleEngine in both
 * builder-factory slots, keeps the backward factory separately, and uses a forward
 * suspicious-point search simulator. It supplies forward-specific parts: a violation checker that
 * prunes paths on forward growth events, the forward simulation direction, and a path-beginning
 * completer. The completer derives checkpoints from the call stack and keeps the rule state
 * inactive while checkpoints remain. It then seeds the new path's state from the violating path's
 * state.
 */
package com.ellelia.flowanalysis.common.core.rules;

import com.ellelia.flowanalysis.common.cfg.element.IPathElement;
import com.ellelia.flowanalysis.common.cfg.element.MethodEntering;
import com.ellelia.flowanalysis.common.cfg.element.MethodExit;
import com.ellelia.flowanalysis.common.cfg.element.utils.UPathElement;
import com.ellelia.flowanalysis.common.core.analyser.FlowPath;
import com.ellelia.flowanalysis.common.core.analyser.IFlowPathElementPointer;
import com.ellelia.flowanalysis.common.core.analyser.IPathBuilderFactory;
import com.ellelia.flowanalysis.common.core.analyser.IPathBuilderListener;
import com.ellelia.flowanalysis.common.core.analyser.IPathGrowthListener;
import com.ellelia.flowanalysis.common.core.analyser.IPathLengthValidator;
import com.ellelia.flowanalysis.common.core.analyser.ITimeValidator;
import com.ellelia.flowanalysis.common.core.analyser.PathBuildingEnvironment;
import com.ellelia.flowanalysis.common.core.analyser.PathGrowthEvent;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.internal.ForwardSimulationDirection;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.internal.SimulationDirection;
import com.ellelia.flowanalysis.common.core.ruleengine.IViolation;

import java.util.ArrayList;
import java.util.List;

/**
 * Rule engine implementing flow analysis.
 */
public class ForwardRuleEngine extends RuleEngine {

  /**
   * Kept here because the super constructor receives only the forward factory.
   * getBackwardPathBuilderFactory is the only place it is exposed.
   */
  private final IPathBuilderFactory _backwardPathBuilderFactory;

  @Override
  public IPathBuilderFactory getBackwardPathBuilderFactory() {
    return _backwardPathBuilderFactory;
  }

  /**
   * Constructor.
   *
   * @param forwardPathBuilderFactory  factory for creating forward path builders
   * @param backwardPathBuilderFactory factory for creating backward path builders
   * @param pathBuildingEnvironment    environment for path building
   */
  public ForwardRuleEngine(SimulationBasedRuleEnforcer ruleEnforcer,
                           IRuleRunnerFactory ruleRunnerFactory,
                           IPathBuilderFactory forwardPathBuilderFactory,
                           IPathBuilderFactory backwardPathBuilderFactory,
                           PathBuildingEnvironment pathBuildingEnvironment,
                           IPathBuilderListener pathBuilderListener,
                           ITimeValidator timeValidator,
                           IPathGrowthListener pathCompleterPathLengthValidator,
                           IPathLengthValidator pathLengthValidator) {
    // The forward factory fills both factory parameters of the base constructor.
    super(ruleEnforcer,
          ruleRunnerFactory,
          forwardPathBuilderFactory,
          forwardPathBuilderFactory,
          pathBuildingEnvironment,
          pathBuilderListener,
          timeValidator,
          pathCompleterPathLengthValidator,
          pathLengthValidator,
          new ForwardSuspiciousPointSearchSimulator());
    this._backwardPathBuilderFactory = backwardPathBuilderFactory;
  }

  @Override
  protected IPathGrowthListener createViolationsChecker() {
    return new ViolationReporterWithPathPruning(PathGrowthEvent.Type.FORWARD);
  }

  @Override
  protected AbstractPathBeginningCompleter createPathBeginningCompleter() {
    return new ForwardPathBeginningCompleter();
  }

  @Override
  protected SimulationDirection getSimulationDirection() {
    return ForwardSimulationDirection.INSTANCE;
  }

  /**
   * Starts from the forward context's call stack and walks the path backward, undoing call
   * nesting. A MethodEntering pops the innermost checkpoint, and a MethodExit pushes the entering
   * of the method it leaves. For example, with stack [A] and a path ending in B's entering then
   * B's exit, the backward walk first adds B's entering, then removes it, giving [A].
   */
  private static ArrayList<IPathElement> calculateCheckPointList(FlowPath path) {
    final ArrayList<IPathElement> checkPoints = new ArrayList<>(path.getForwardContext()
                                                                    .getCallStack());
    for (IPathElement element : path.backward()) {
      if (element instanceof MethodEntering) {
        checkPoints.remove(checkPoints.size() - 1);
      } else if (element instanceof MethodExit) {
        checkPoints.add(UPathElement.getMethodEntering((MethodExit)element));
      }
    }
    return checkPoints;
  }

  private class ForwardPathBeginningCompleter extends PathBeginningCompleter {

    ForwardPathBeginningCompleter() {
      super();
    }

    @Override
    public List<IPathElement> calculateCheckPointList(FlowPath path) {
      return ForwardRuleEngine.calculateCheckPointList(path);
    }

    /**
     * Any element counts as a violation point once the rule listener has recorded a violation.
     */
    @Override
    protected boolean isViolationPoint(RuleState ruleState, IFlowPathElementPointer pathElement) {
      return ruleState.getRuleListener()
                      .hasViolation();
    }

    /**
     * The rule state is active only after every checkpoint has been consumed. Before that it is
     * deactivated, so earlier elements do not trigger rule logic.
     */
    @Override
    protected void preElementProcessing(FlowPath path) {
      final RuleState ruleState = (RuleState)path.getState();

      if (!path.getForwardContext()
               .getCheckPoints()
               .hasNext()) {
        ruleState.activate();
      } else {
        if (ruleState.isActive()) {
          ruleState.deactivate();
        }
      }
    }

    /**
     * Copies rule information from the state of the violation's path into the new beginning's
     * state. It then switches the original state's transitions to execution mode.
     */
    @Override
    protected void setupStates(FlowPath pathBegining, IViolation violation) {
      FlowPath originViolationPath = violation.getPath()
                                              .getFlowPath();

      final RuleState originViolationState = (RuleState)originViolationPath.getState();
      final RuleState pathBeginingState = (RuleState)pathBegining.getState();

      pathBeginingState.copyRuleInformation(originViolationState);
      originViolationState.getStateTransitions()
                          .switchToExecutionMode();
    }
  }

}
