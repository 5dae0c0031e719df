/*
 * Abstract base for rules that search backward from a suspicious point. It fixes the path
 * direction to backward and creates a BackwardRuleEngine from the factories and validators the
 * base class provides. It also supplies a rule state whose suspicious point is the path's last
 * element, a two-pass presentation provider and a path length validator that treats exits into
 * unknown call points specially. Two nested helpers give subclasses ready detectors: one
 * propagates every formula or loop fact to tracked regions. The other tracks the region of an
 * l-value that a subclass picks out of the current element.
 */
package com.ellelia.flowanalysis.common.core.rules;

import com.ellelia.flowanalysis.common.cfg.element.IControlFlowElement;
import com.ellelia.flowanalysis.common.cfg.element.IMethodCall;
import com.ellelia.flowanalysis.common.cfg.element.IPathElement;
import com.ellelia.flowanalysis.common.cfg.expression.ILValue;
import com.ellelia.flowanalysis.common.cfg.expression.ISimpleExpression;
import com.ellelia.flowanalysis.common.core.analyser.FlowPath;
import com.ellelia.flowanalysis.common.core.analyser.IFlowPathElementPointer;
import com.ellelia.flowanalysis.common.core.analyser.IPathBuilderFactory;
import com.ellelia.flowanalysis.common.core.analyser.IPathLengthValidator;
import com.ellelia.flowanalysis.common.core.analyser.IPresentationProvider;
import com.ellelia.flowanalysis.common.core.analyser.PathBuildingInstruction;
import com.ellelia.flowanalysis.common.core.analyser.PathDirection;
import com.ellelia.flowanalysis.common.core.analyser.PathGrowthEvent;
import com.ellelia.flowanalysis.common.core.analyser.PathLengthValidator;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.FakeRegionsFactory;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.Region;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.ScalarRegion;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.USimulationState;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.facts.AbstractDependency;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.facts.Formula;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.facts.UnknownDependencyInLoop;
import com.ellelia.flowanalysis.common.core.ruleengine.IViolation;
import com.ellelia.flowanalysis.common.core.rules.backward.BackwardSuspiciousPointMatcher;
import com.ellelia.flowanalysis.common.core.rules.backward.BackwardViolationDetector;
import com.ellelia.flowanalysis.common.core.rules.presentation.ImportantValuesProvider;
import com.ellelia.flowanalysis.common.core.rules.presentation.TwoPassesPresentationProvider;
import com.ellelia.flowanalysis.common.language.models.ParameterizableMap;

/**
 * Abstract class which should be parent of all backward simulation based rules
 */
public abstract class BackwardSimulationBasedRuleEnforcer extends
		SimulationBasedRuleEnforcer {
	protected BackwardSimulationBasedRuleEnforcer(ParameterizableMap parameters) {
		super(parameters);
	}

	protected BackwardSimulationBasedRuleEnforcer(ParameterizableMap parameters, IRuleDescriptor ruleStageDescriptor){
		super(parameters, ruleStageDescriptor);
	}

	@Override
	public final PathDirection getPathDirection() {
		return PathDirection.BACKWARD;
	}

	@Override
	protected RuleEngine createRuleEngine(
			IPathBuilderFactory forwardPathBuilderFactory,
			IPathBuilderFactory backwardPathBuilderFactory,
			IRuleRunnerFactory ruleRunnerFactory) {
		// Hands the backward factory before the forward one, matching BackwardRuleEngine's public
		// constructor, the reverse of this method's parameter order.
		return new BackwardRuleEngine(this,
				ruleRunnerFactory,
				backwardPathBuilderFactory,
				forwardPathBuilderFactory,
				getPathBuildingEnvironment(),
				getPathBuilderListener(),
				getTimeValidator(),
				getPathCompleterPathLengthValidator(),
				getPathLengthValidator());
	}

	@Override
	protected IPresentationProvider createPresentationProvider(
			IViolation violation) {
		// Important values are gathered for the given violation and presented in two passes.
		return new TwoPassesPresentationProvider(new ImportantValuesProvider(violation, this));
	}

	@Override
	protected IPathLengthValidator createPathLengthValidator(
			int maxPathLength,
			PathBuildingInstruction pathLengthValidationInstruction) {
		// Uses the backward-specific validator below, which loosens the length limit at unknown
		// call points.
		return new BackwardPathLengthValidator(maxPathLength, pathLengthValidationInstruction);
	}

	/**
	 * Detector that reacts to formula facts and to assignments in loops in the same way, by
	 * propagating the dependency from the assigned region into the tracked regions.
	 */
	protected abstract static class FactsPropagationDeclaringDetector extends BackwardViolationDetector {
		protected FactsPropagationDeclaringDetector(SimulationBasedRuleEnforcer.RuleState ruleState) {
			super(ruleState);
		}

		@Override
		public void formulaFactFound(Region lhsRegion, Formula formula) {
			propagate(lhsRegion, formula);
		}

		@Override
		public void assignmentInLoopFound(Region lhsRegion,
                UnknownDependencyInLoop dependency,
                boolean simpleAssignment
        ) {
			propagate(lhsRegion, dependency);
		}

		private void propagate(Region lhsRegion, AbstractDependency dependency) {
			// Collector works on the current rule state and starts from the left-hand side region
			// of the fact.
			TrackedRegionsCollector collector = new TrackedRegionsCollector(getState(), lhsRegion);
			// Use ALL traversers
			collector.handleTransition(TrackedRegionsCollector.ALL_VALUES_TRAVERSER,
					TrackedRegionsCollector.ALL_VALUES_TRAVERSER,
					dependency);
		}
	}

	/**
	 * Matcher that lets a subclass pick the suspicious expression out of each element and tracks
	 * its region before the base initialization runs.
	 */
	protected abstract static class SuspiciousElementMatcher extends BackwardSuspiciousPointMatcher {
		protected SuspiciousElementMatcher(
				SimulationBasedRuleEnforcer.RuleState ruleState) {
			super(ruleState);
		}

		@Override
		public void preInitialization(IPathElement currentElement) {
			ISimpleExpression suspiciousExpression = matchElement(currentElement);
			// Only l-values have a region to track; any other result, including null, adds
			// nothing.
			if (suspiciousExpression instanceof ILValue) {
				addTracked(USimulationState.getRegionNoListening(getSimulationContext(), (ILValue)suspiciousExpression));
			}
			super.preInitialization(currentElement);
		}

		/**
		 * Returns the expression whose region should be tracked for this element, or anything that
		 * is not an ILValue to track nothing.
		 */
		protected abstract ISimpleExpression matchElement(IPathElement currentElement);
	}

	@Override
	protected SimulationBasedRuleEnforcer.RuleState createRuleState(
			FlowPath startingPath, ITrackedSetFactory trackedSetFactory) {
		return new BackwardRuleState(startingPath, trackedSetFactory);
	}

	public class BackwardRuleState extends RuleState {
		/**
		 * Null until the first getTrackedRegion call; the same instance is returned afterwards.
		 */
		private ScalarRegion _trackedBoolean = null;

		public BackwardRuleState(FlowPath path, ITrackedSetFactory trackedSetFactory) {
			super(path, trackedSetFactory);
		}

		public Region getTrackedRegion() {
			// Lazily created uninitialized region of the primitive boolean type
			if (_trackedBoolean == null) {
				_trackedBoolean = FakeRegionsFactory.createUninitialized(getLanguageDialect().getPrimitiveBoolean());
			}
			return _trackedBoolean;
		}

		@Override
		protected IFlowPathElementPointer getSuspiciousPointElement() {
			// A backward path starts at the suspicious point, so it is found at the path's last
			// element.
			return getPath().getLastElementPointer();
		}
	}

	/**
	 * Validator that, when a path exits into an unknown call point at a method call, compares
	 * against twice the maximum length instead of the base limit.
	 */
	private class BackwardPathLengthValidator extends PathLengthValidator {
		private BackwardPathLengthValidator(int maxPathLength, PathBuildingInstruction cancelInstruction) {
			super(maxPathLength, cancelInstruction);
		}

		@Override
		public PathBuildingInstruction pathGrown(PathGrowthEvent event) {
			// Any other growth event is judged by the base validator.
			if (event.exitedToUnknownCallPoint()) {
				IFlowPathElementPointer pointer = event.getLastAdded();
				IControlFlowElement cfe = pointer.getPathElement().getCfgElement();
				if (cfe instanceof IMethodCall) {
					// Cancel only when both the complexity and the shortest distance,
					// added to the current path size, exceed twice the maximum length
					int pathSize = event.getPath().getSize();
					// With a maximum of 10 and a path of 12, complexity 5 gives 17, at most 20, so
					// the path continues. Complexity 15 with shortest distance 9 gives 27 and 21,
					// both above 20, so the path is cancelled.
					if (cfe.getCfg().getComplexity() + pathSize <= 2 * _maximumPathLength
							|| cfe.getCfg().getShortestDistance(cfe)+pathSize <= 2 * _maximumPathLength) {
						return PathBuildingInstruction.CONTINUE_PATH;
					}
					return _cancelInstruction;
				}
			}
			return super.pathGrown(event);
		}
	}
}
