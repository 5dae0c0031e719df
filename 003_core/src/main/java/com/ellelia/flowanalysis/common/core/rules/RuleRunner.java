/*
 * Simulates one path element for a flow path after its rule listeners are ready. It first syncs
 * the rule state with the path's direction, then caches the primary listener and, for composite
 * rules, the listener of every sub-rule state, and clears each one's violation result before the
 * element simulator runs. Callers then read the cached listeners to see which violations this step
 * recorded.
 */
package com.ellelia.flowanalysis.common.core.rules;

import com.ellelia.flowanalysis.common.core.analyser.FlowPath;
import com.ellelia.flowanalysis.common.core.analyser.IFlowPathElementPointer;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.ElementSimulatorException;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.PathElementSimulator;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.internal.SimulationDirection;
import com.ellelia.flowanalysis.common.core.rules.SimulationBasedRuleEnforcer.RuleState;

import java.util.ArrayList;
import java.util.List;

/**
 * {@link RuleRunner} is meant to evaluate single {@link IFlowPathElementPointer}
 */
public class RuleRunner
{
	
	public RuleRunner()
	{
		_simulator = new PathElementSimulator();
	}
	
	/**
	 * May be called several times for different path elements
	 */
	public void runRule(FlowPath path, IFlowPathElementPointer pathElementPointer) throws ElementSimulatorException
	{
			// The path's state must be a RuleState; any other state type fails here with a
			// ClassCastException.
			RuleState ruleState = (RuleState) path.getState();

			// Listeners changes here
			SimulationDirection.updateRuleState(ruleState, path);
			
			// update listeners and reset result
			_ruleListener = ruleState.getRuleListener();
			_ruleListener.resetViolationCheckResult();
			// Composite rules keep one rule state per sub-rule, so each sub-rule's listener is
			// gathered and reset; otherwise the list holds just the primary listener.
			if (ruleState.getEnforcer().getDescriptor() instanceof CompositeRule)
			{
				List<RuleState> ruleStates = UCompositeRule.getRuleStates(path);
				_ruleListeners = new ArrayList<>(ruleStates.size());
				for (RuleState state : ruleStates)
				{
					RuleListener ruleListener = state.getRuleListener();
					_ruleListeners.add(ruleListener);
					ruleListener.resetViolationCheckResult();
				}
			}
			else
			{
				_ruleListeners = new ArrayList<RuleListener>();
				_ruleListeners.add(_ruleListener);
			}

			// This runs after every reset, so a violation seen on these listeners afterwards was
			// recorded while simulating this element.
			_simulator.process(path.getSimulationContext(), pathElementPointer);
	}
	

	public final RuleListener getRuleListener()
	{
		return _ruleListener;
	}
	
	public final List<RuleListener> getRuleListeners()
	{
		return _ruleListeners;
	}
	
	private final PathElementSimulator _simulator;
	/**
	 * Both stay null until the first runRule call and are replaced on every later call.
	 */
	private RuleListener _ruleListener = null;
	private List<RuleListener> _ruleListeners = null;
}
