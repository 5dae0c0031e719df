package com.ellelia.flowanalysis.common.core.rules.security;

import com.ellelia.flowanalysis.common.cfg.element.IPathElement;
import com.ellelia.flowanalysis.common.cfg.element.IReturnStatement;
import com.ellelia.flowanalysis.common.cfg.element.MethodCallPathElement;
import com.ellelia.flowanalysis.common.core.analyser.FlowPath;
import com.ellelia.flowanalysis.common.core.analyser.pathbuilder.CallStack;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.AbstractEnvironment;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.Region;
import com.ellelia.flowanalysis.common.core.ruleengine.IViolation;
import com.ellelia.flowanalysis.common.core.rules.DefaultPresentationProviderWithPointVariable;
import com.ellelia.flowanalysis.common.core.rules.SimulationBasedRuleEnforcer.RuleState;
import com.ellelia.flowanalysis.common.language.models.security.Messages;

/**
 * Presentation provider for tainted data violations shown as a single element.
 */
public class TaintedDataOneElementViolationPresentationProvider extends DefaultPresentationProviderWithPointVariable {
	public TaintedDataOneElementViolationPresentationProvider( IViolation violation ) {
		super( violation );
	}

	@Override
public String getPointMessage( IViolation violation ) {
		// Returning tainted data gets its own point message instead of the default one.
		if( violation.getEnd().getPathElement() instanceof IReturnStatement ) {
			return Messages.TAINTED_DATA_RETURN_STATEMENT_CAUSE_POINT;

		}

		return super.getPointMessage( violation );
	}

	@Override
	protected String getReferencesDump( IViolation violation, Region causeRegion ) {
		// Migrate FlowPath from currently view time point time to the point when current region consumes the causeRegion
		// usually the point is method entering
		rollbackCallStackOnMethodEntering( violation );
		return super.getReferencesDump( violation, causeRegion );
	}

  /**
   * Changes the simulation environment shared through the rule state. It pops one frame only when
   * the path ends on the call that is on top of the call stack, so other paths are left as they
   * are.
   */
  private static void rollbackCallStackOnMethodEntering(
    IViolation violation ) {
	  FlowPath flowPath = violation.getPath().getFlowPath();
	  RuleState ruleState = (RuleState)flowPath.getState();
	  // Check if FlowPath is ended after method entering
	  IPathElement lastElement = flowPath.getLastElementPointer().getPathElement();
    if( lastElement instanceof MethodCallPathElement ) {
	    CallStack callStack = flowPath.getForwardContext().getCallStack();
        // If method is entered, drop the call stack variables of the entered method
        // from the symbolic environment
        if( callStack.peekElement() == lastElement ) {
          AbstractEnvironment environment = ruleState.getSimulationState().getEnvironment();
          environment.popCallStackVariables();
        }
      }
	}
}
