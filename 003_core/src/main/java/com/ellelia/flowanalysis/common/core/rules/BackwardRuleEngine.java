/*
 * Rule engine that builds flow paths backward from a suspicious point and simulates them in the
 * backward direction. The public constructor creates a one-element suspicious point simulator,
 * passes it to the base engine, then links it back to this engine so it can build starting paths.
 * A nested completer sets the backward rules for check points and violation points. It also sets
 * how states are shared and how conflicts are treated when a path beginning is completed.
 */
package com.ellelia.flowanalysis.common.core.rules;

import com.ellelia.flowanalysis.common.cfg.element.IControlFlowElement;
import com.ellelia.flowanalysis.common.cfg.element.IPathElement;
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
import com.ellelia.flowanalysis.common.core.analyser.pathbuilder.CallStack;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.OneElementSimulator;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.internal.BackwardSimulationDirection;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.internal.SimulationDirection;
import com.ellelia.flowanalysis.common.core.ruleengine.IViolation;
import com.ellelia.flowanalysis.common.core.ruleengine.Violation;

import java.util.ArrayList;
import java.util.List;

/**
 * The engine builds FlowPaths in the backward manner and simulate them.
 */
public class BackwardRuleEngine extends RuleEngine {

	/**
	 * Backward factory kept here as well as passed to the base constructor, so the override below
	 * can return it.
	 */
	private final IPathBuilderFactory _backwardPathBuilderFactory;

	@Override
	public IPathBuilderFactory getBackwardPathBuilderFactory() {
		return _backwardPathBuilderFactory;
	}

	public BackwardRuleEngine(SimulationBasedRuleEnforcer ruleEnforcer,
			IRuleRunnerFactory ruleRunnerFactory,
			IPathBuilderFactory backwardPathBuilderFactory,
			IPathBuilderFactory forwardPathBuilderFactory,
			PathBuildingEnvironment pathBuildingEnvironment,
			IPathBuilderListener pathBuilderListener,
			ITimeValidator timeValidator,
			IPathGrowthListener pathCompleterPathLengthValidator,
			IPathLengthValidator pathLengthValidator) {
		this(ruleEnforcer,
				ruleRunnerFactory,
				backwardPathBuilderFactory,
				forwardPathBuilderFactory,
				pathBuildingEnvironment,
				pathBuilderListener,
				timeValidator,
				pathCompleterPathLengthValidator,
				pathLengthValidator,
				new BackwardSuspiciousPointSearchSimulator());
	}

	/**
	 * Takes the simulator as a parameter so one instance can be handed to super and then bound to
	 * this engine, since this cannot be referenced in the arguments of a super call.
	 */
	private BackwardRuleEngine(SimulationBasedRuleEnforcer ruleEnforcer,
			IRuleRunnerFactory ruleRunnerFactory,
			IPathBuilderFactory backwardPathBuilderFactory,
			IPathBuilderFactory forwardPathBuilderFactory,
			PathBuildingEnvironment pathBuildingEnvironment,
			IPathBuilderListener pathBuilderListener,
			ITimeValidator timeValidator,
			IPathGrowthListener pathCompleterPathLengthValidator,
			IPathLengthValidator pathLengthValidator,
			BackwardSuspiciousPointSearchSimulator suspiciousPointSimulator) {
		// Passes the forward factory ahead of the backward one, the reverse of the order in which
		// this constructor receives them.
		super(ruleEnforcer,
				ruleRunnerFactory,
				forwardPathBuilderFactory,
				backwardPathBuilderFactory,
				pathBuildingEnvironment,
				pathBuilderListener,
				timeValidator,
				pathCompleterPathLengthValidator,
				pathLengthValidator,
				suspiciousPointSimulator);
		// Until this runs the simulator has no engine, so getSuspiciousPath would fail on a null
		// reference.
		suspiciousPointSimulator.setEnforceEngine(this);
		_backwardPathBuilderFactory = backwardPathBuilderFactory;
	}

	@Override
	protected RuleEngine.AbstractPathBeginningCompleter createPathBeginningCompleter() {
		return new BackwardPathBeginningCompleter();
	}

	@Override
	protected SimulationDirection getSimulationDirection() {
		return BackwardSimulationDirection.INSTANCE;
	}

	/**
	 * Completer that supplies backward-specific answers to the base path beginning completer.
	 */
	private class BackwardPathBeginningCompleter extends RuleEngine.PathBeginningCompleter {

		BackwardPathBeginningCompleter() {
			super();
		}

		@Override
		public List<IPathElement> calculateCheckPointList(FlowPath path) {
			// Builds one method entry per call stack frame, in stack index order. For example, a
			// stack holding the exits of f and g yields the entries of f then g. An empty stack
			// gives an empty list. Every frame must be a MethodExit, or the cast throws.
			CallStack callStack = path.getBackwardContext().getCallStack();
	        List<IPathElement> result = new ArrayList<IPathElement>(callStack.size());

	        int stackSize = callStack.size();
	        for (int stackIndex = 0; stackIndex < stackSize; stackIndex++) {
	            result.add(UPathElement.getMethodEntering((MethodExit) callStack.get(stackIndex)));
	        }

	        return result;
		}

		@Override
		protected void setupStates(FlowPath pathBegining, IViolation violation) {
			// Only a violation on a one-element path has its state copied to the new path
			// beginning; otherwise the beginning keeps its own state.
			if (violation.isOneElementPathViolation()) {
				//If one element path, assign the same state to path beginning of new path
	        	pathBegining.setState(violation.getPath().getFlowPath().getState());
	        }
		}

		@Override
		protected boolean isViolationPoint(
				SimulationBasedRuleEnforcer.RuleState ruleState,
				IFlowPathElementPointer curPathElement) {
			// The violation point is the element with no successor, the end of the path.
			return !curPathElement.hasNext();
		}

		@Override
		protected boolean tryToContinueConflictPaths(Violation violation) {
			//If we are in backward engine, we ignore violation conflicts
			return false;
		}
	}


	/**
	 * A simulator to find suspicious points in backward path of one element length
	 */
	private static final class BackwardSuspiciousPointSearchSimulator implements
			ISuspiciousPointSearchSimulator {
		/**
		 * Fixed to the backward direction, matching the engine's own simulation direction.
		 */
		private final OneElementSimulator _simulator;
		/**
		 * Element given to the most recent process call; null before the first call.
		 */
		private IControlFlowElement _currentElement = null;
		/**
		 * Set once by the engine's private constructor right after super returns.
		 */
		private BackwardRuleEngine _enforceEngine = null;

		BackwardSuspiciousPointSearchSimulator() {
			_simulator = new OneElementSimulator(BackwardSimulationDirection.INSTANCE);
		}

		@Override
		public boolean process(IPathElement element, SimulationBasedRuleEnforcer ruleEnforcer) {
			// Stores the element first because getSuspiciousPath reads it to build the path.
			_currentElement = element.getCfgElement();
			FlowPath path = getSuspiciousPath();
			SimulationBasedRuleEnforcer.RuleState ruleState = ruleEnforcer.createRuleState(path);
			// The matcher is activated before simulation so it observes the single simulated
			// element; its result is read after.
			SuspiciousPointMatcher matcher = ruleState.activateSPMatcher();
			_simulator.process(path.getSimulationContext(), path.getFirstElementPointer());
			return matcher.suspiciousPointFound();
		}

		@Override
		public FlowPath[] getSuspiciousPaths() {
			// Builds a new path from the last processed element, so it is a different object from
			// the path simulated in process.
			return new FlowPath[] { getSuspiciousPath() };
		}

		public FlowPath getSuspiciousPath() {
			return _enforceEngine.createStartingPath(_currentElement);
		}

		private void setEnforceEngine(BackwardRuleEngine enforceEngine) {
			_enforceEngine = enforceEngine;
		}
	}
}
