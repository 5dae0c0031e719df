/*
 * Builds a violation's error message from a dump of references to the region that caused it. The
 * region is read from the default tracked set of the path's rule state. If that set has no cause
 * region yet, the rule is simulated again on the violation's one-element path and the region is
 * read once more. The message text comes from the violation's rule enforcer, given the dump.
 */
package com.ellelia.flowanalysis.common.core.rules;

import com.ellelia.flowanalysis.common.cfg.element.IPathElement;
import com.ellelia.flowanalysis.common.core.analyser.AbstractPresentationProvider;
import com.ellelia.flowanalysis.common.core.analyser.FlowPath;
import com.ellelia.flowanalysis.common.core.analyser.IFlowPathElementPointer;
import com.ellelia.flowanalysis.common.core.analyser.PathBuildingContext;
import com.ellelia.flowanalysis.common.core.analyser.PathDirection;
import com.ellelia.flowanalysis.common.core.analyser.pathbuilder.CallStack;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.ElementSimulatorException;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.Region;
import com.ellelia.flowanalysis.common.core.ruleengine.IViolation;
import com.ellelia.flowanalysis.common.core.rules.SimulationBasedRuleEnforcer.RuleState;
import com.ellelia.flowanalysis.common.core.rules.presentation.RegionReferencesDumper;
import com.ellelia.xtest.common.ParasoftRuntimeException;

import java.util.Map;

public class DefaultPresentationProviderWithPointVariable extends DefaultViolationPresentationProvider
{
  public DefaultPresentationProviderWithPointVariable(IViolation violation)
  {
    super(violation);
  }

  @Override
  public String getErrorMessage(IViolation violation, Map<String, String> trackedVariables)
  {
    Region causeRegion = getCauseRegion(violation);
    String sReferencesDump = getReferencesDump(violation, causeRegion);

    return violation.getRuleEnforcer().getErrorMessage(violation, sReferencesDump);
  }

  /**
   * Dumps references using the path's simulation state and a reference dumper created for that
   * path.
   */
  protected String getReferencesDump(IViolation violation, Region causeRegion)
  {
    FlowPath flowPath = violation.getPath().getFlowPath();
    RegionReferencesDumper refDumper = new RegionReferencesDumper(
        flowPath.getSimulationState(), AbstractPresentationProvider.createReferenceDumper(flowPath), null);
    return refDumper.dump(causeRegion);
  }

  private static Region getCauseRegion(IViolation violation)
  {
    RuleState ruleState = (RuleState)violation.getPath().getFlowPath().getState();
    Region causeRegion = ruleState.getDefaultTrackedSet().getCauseRegion();
    // A missing cause region triggers one re-run of the rule; the region may still be null
    // afterwards.
    if (causeRegion == null)
    {
      runRule(violation);
      causeRegion = ruleState.getDefaultTrackedSet().getCauseRegion();
    }

    return causeRegion;
  }

  /**
   * Re-simulates the rule from the violation's beginning element. The state transitions switch to
   * execution mode, the simulation context and forward call stack are prepared for that element,
   * and the rule state is activated with an empty listener before the runner starts.
   */
  private static void runRule(IViolation violation)
  {
    // re-activate rule on this path
    if (!violation.isOneElementPathViolation()) throw new ParasoftRuntimeException("One-element violaitons only supported");
    FlowPath path = violation.getPath().getFlowPath();
    IFlowPathElementPointer pathElement = violation.getBeginning();

    RuleState ruleState = (RuleState)path.getState();
    StateTransitions stateTransitions = ruleState.getStateTransitions();
    stateTransitions.switchToExecutionMode();

    PathDirection.initializePathBuildingContext(path);

    path.getSimulationContext().prepareForSimulation(pathElement.getPathElement());
    ruleState.activate(RuleListener.createEmpty(ruleState));
    PathBuildingContext pathBuildingContext = path.getForwardContext();
    CallStack callStack = pathBuildingContext.getCallStack();

    RuleRunner ruleRunner = new RuleRunner();

    IPathElement element = pathElement.getPathElement();
    PathDirection.updateCallStack(callStack, element);
    ruleState.activateSPMatcher();
    try
    {
      ruleRunner.runRule(path, pathElement);
    }
    catch (ElementSimulatorException e)
    {
      // Simulation failures reach the message caller as unchecked exceptions.
      throw new ParasoftRuntimeException(e);
    }
  }
}
