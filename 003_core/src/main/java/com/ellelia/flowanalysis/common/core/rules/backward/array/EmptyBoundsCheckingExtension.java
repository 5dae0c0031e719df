/*
 * Default bounds-checking extension with no extra behaviour, shared through INSTANCE. Its
 * simulation, assignment, copy, method-model and formula-fact hooks do nothing, it hands out the
 * shared empty state extension, and it never stops a search early. The methods that return
 * something supply defaults: a TrackedSet over the initial regions, an IntervalOutOfBoundsChecker
 * over the state's index type interval, messages taken from the enforcer, and a presentation
 * provider built on BoundsCheckingInfoBuilder.
 */
package com.ellelia.flowanalysis.common.core.rules.backward.array;

import com.ellelia.flowanalysis.common.cfg.element.IPathElement;
import com.ellelia.flowanalysis.common.cfg.element.MethodCallPathElement;
import com.ellelia.flowanalysis.common.cfg.expression.value.Value;
import com.ellelia.flowanalysis.common.core.analyser.IPresentationProvider;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.Region;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.facts.AbstractDependency;
import com.ellelia.flowanalysis.common.core.ruleengine.IViolation;
import com.ellelia.flowanalysis.common.core.rules.SimulationBasedRuleEnforcer.RuleState;
import com.ellelia.flowanalysis.common.core.rules.TrackedSet;
import com.ellelia.flowanalysis.common.core.rules.backward.array.BoundsCheckingRuleEnforcer.BoundsCheckingPresentationProvider;
import com.ellelia.flowanalysis.common.core.rules.backward.array.BoundsCheckingRuleEnforcer.BoundsCheckingRuleState;

import java.util.Set;

public final class EmptyBoundsCheckingExtension implements IBoundsCheckingRuleExtension {
	
	private EmptyBoundsCheckingExtension() {}
	
	@Override
	public IStateExtension createState() {
		return EMPTY_STATE_EXTENSION;
	}

	@Override
	public void postSimulation(IPathElement element, BoundsCheckingRuleState state) {}

	@Override
	public void preSimulation(IPathElement element, BoundsCheckingRuleState state) {}

	@Override
	public void methodModelSimulation(MethodCallPathElement methodCallPathElement, BoundsCheckingRuleState state) {}

	@Override
	public void regionAssignment(Region region, Value value, BoundsCheckingRuleState state) {}

	@Override
	public void regionCopy(Region src, Region target, RuleState state) {}
	
	@Override
	public TrackedSet getIndexTrackedSet(Set<Region> initialSet, RuleState state) {
		// A new TrackedSet object on each call, so callers never share the set object.
		return new TrackedSet(initialSet);
	}
	
	@Override
	public AbstractOutOfBoundsChecker createOutOfBoundsChecker(IUnknownValuesInterval bounds, BoundsCheckingRuleState state) {
		return new IntervalOutOfBoundsChecker(bounds, state.getIndexTypeInterval());
	}
		
	@Override
	public String getCauseMessage(BoundsCheckingRuleState state, BoundsCheckingRuleEnforcer enforcer) {
		// Uses the array-size message when the allowed index span becomes known at this point,
		// otherwise the index-defined message.
		return state.isAllowedIndexSpanGetsKnownHere() 
		? enforcer.getArraySizeKnownMessage()
		: enforcer.getIndexDefinedMessage();
	}

	@Override
	public void formulaFactFound(Region valid, AbstractDependency appliedFact, BoundsCheckingRuleState state) {}

	@Override
	public boolean showAllTrackedRegions(boolean insideLoop) {
		// Shows all tracked regions exactly when the element is inside a loop.
		return insideLoop;
	}
	
	@Override
	public boolean shouldStopSearching(BoundsCheckingRuleState state) {
		// Never asks to stop, so the search ends only by the enforcer's own logic.
		return false;
	}
	
	@Override
	public IPresentationProvider createPresentationProvider(IViolation violation) {
		return new BoundsCheckingPresentationProvider(new BoundsCheckingInfoBuilder(violation));
	}
	
	@Override
	public String getPointMessage(BoundsCheckingRuleState state, BoundsCheckingRuleEnforcer enforcer) {
		return enforcer.getDefaultViolationPointMessage();
	}
	
	@Override
	public String getTrackedRegionId() {
		return null;
	}
	
	public static final IBoundsCheckingRuleExtension INSTANCE = new EmptyBoundsCheckingExtension();
}
