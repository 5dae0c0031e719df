/*
 * Specializes the simulation-based rule enforcer for forward path building. It builds a RuleEngine
 * from the inherited environment, listener and validators, and presents violations through a
 * two-pass wrapper around transition tracking. It also adds a path length validator that, when a
 * path exits to an unknown call point at a method call, adds the call's shortest distance to the
 * path's minimal completion distance, so a path that can no longer finish within the limit is
 * cancelled early. When a suspicious point is found and unvalidated violations are not reported,
 * that completion distance is reset from the suspicious point.
 */
package com.ellelia.flowanalysis.common.core.rules.forward;

import com.ellelia.flowanalysis.common.cfg.element.IControlFlowElement;
import com.ellelia.flowanalysis.common.cfg.element.IMethodCall;
import com.ellelia.flowanalysis.common.core.analyser.FlowPath;
import com.ellelia.flowanalysis.common.core.analyser.IFlowPathElementPointer;
import com.ellelia.flowanalysis.common.core.analyser.IPathBuilderFactory;
import com.ellelia.flowanalysis.common.core.analyser.IPathLengthValidator;
import com.ellelia.flowanalysis.common.core.analyser.IPresentationProvider;
import com.ellelia.flowanalysis.common.core.analyser.PathBuildingInstruction;
import com.ellelia.flowanalysis.common.core.analyser.PathGrowthEvent;
import com.ellelia.flowanalysis.common.core.analyser.PathLengthValidator;
import com.ellelia.flowanalysis.common.core.ruleengine.IViolation;
import com.ellelia.flowanalysis.common.core.rules.IRuleDescriptor;
import com.ellelia.flowanalysis.common.core.rules.IRuleRunnerFactory;
import com.ellelia.flowanalysis.common.core.rules.RuleEngine;
import com.ellelia.flowanalysis.common.core.rules.SimulationBasedRuleEnforcer;
import com.ellelia.flowanalysis.common.core.rules.presentation.TransitionsTrackingSimulationPresentationProvider;
import com.ellelia.flowanalysis.common.core.rules.presentation.TwoPassesPresentationProvider;
import com.ellelia.flowanalysis.common.language.models.ParameterizableMap;

public abstract class ForwardRuleEnforcer extends SimulationBasedRuleEnforcer {

	protected ForwardRuleEnforcer(ParameterizableMap parameters) {
		super(parameters);
	}

	protected ForwardRuleEnforcer(ParameterizableMap parameters, IRuleDescriptor descriptor) {
		super(parameters, descriptor);
	}

	@Override
	protected RuleEngine createRuleEngine(IPathBuilderFactory forwardPathBuilderFactory, IRuleRunnerFactory ruleRunnerFactory) {
		// Both the path-completer validator and the ordinary path length validator are handed
		// over, after the time validator.
		return new RuleEngine(this, ruleRunnerFactory, forwardPathBuilderFactory, getPathBuildingEnvironment(), 
				getPathBuilderListener(), getTimeValidator(), getPathCompleterPathLengthValidator(), getPathLengthValidator());
	}

	@Override
	protected IPresentationProvider createPresentationProvider(IViolation violation) {
		return new TwoPassesPresentationProvider(new TransitionsTrackingSimulationPresentationProvider(violation));
	}

	@Override
	protected IPathLengthValidator createPathLengthValidator(int maxPathLength, PathBuildingInstruction pathLengthValidationInstruction) {
		return new ForwardPathLengthValidator(maxPathLength, pathLengthValidationInstruction);
	}

	/**
	 * Adds a check for growth events that exit to an unknown call point at a method call; every
	 * other event falls through to the inherited length check.
	 */
	private final class ForwardPathLengthValidator extends PathLengthValidator {
		ForwardPathLengthValidator(int maxPathLength, PathBuildingInstruction cancelInstruction) {
			super(maxPathLength, cancelInstruction);
		}

		public PathBuildingInstruction pathGrown(PathGrowthEvent event) {
			if (event.exitedToUnknownCallPoint()) {
				IFlowPathElementPointer pointer= event.getLastAdded();
				IControlFlowElement cfe= pointer.getPathElement().getCfgElement();
				if (cfe instanceof IMethodCall) {
					// The distance is added, not assigned. For example, if the element count for
					// completion then reaches 11 with a maximum of 10, the cancel instruction is
					// returned; at exactly 10 the path continues, because the test is strictly
					// greater.
					int additionalElementsForCompletion = cfe.getCfg().getShortestDistance(cfe);
					event.getPath().increaseMinimalDistanceForViolationCompletion(additionalElementsForCompletion);
					if (event.getPath().getElementCountForCompletion() > _maximumPathLength) {
						return _cancelInstruction;
					}
					else {
						// Once the method call case is handled, the inherited check is skipped
						// entirely.
						return PathBuildingInstruction.CONTINUE_PATH;
					}
				}
			}
			return super.pathGrown(event);
		}
	}

	@Override
	protected void notifySuspiciousPointFound0(IControlFlowElement suspiciousPoint, FlowPath suspiciousPath) {
		// Skipped for a null path and when unvalidated violations are reported; otherwise the
		// completion distance is replaced, not increased, with the suspicious point's shortest
		// distance.
		if (suspiciousPath!= null && !reportUnvalidatedViolations()) {
			suspiciousPath.resetMinimalDistanceForViolationCompletion(suspiciousPoint.getCfg().getShortestDistance(suspiciousPoint));
		}
	}
}
