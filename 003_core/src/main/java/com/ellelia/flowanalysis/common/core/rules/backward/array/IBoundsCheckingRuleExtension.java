/*
 * Hooks through which a bounds-checking rule gets extra behaviour. Callbacks receive the rule
 * state at simulation steps, region assignments and copies, applied formula facts and method model
 * calls. Factory methods supply per-state extension data, the index tracked set, the out-of-bounds
 * checker and the presentation provider. Queries choose the cause and point messages, whether to
 * show all tracked regions, and whether to stop searching; EmptyBoundsCheckingExtension answers
 * each with a default.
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
import com.ellelia.flowanalysis.common.core.rules.backward.array.BoundsCheckingRuleEnforcer.BoundsCheckingRuleState;

import java.util.Set;

public interface IBoundsCheckingRuleExtension {
	
	/**
	 * Marker for extension-specific state; EMPTY_STATE_EXTENSION is the shared instance for
	 * extensions that keep none.
	 */
	static interface IStateExtension {}
	
	static final IStateExtension EMPTY_STATE_EXTENSION = new IStateExtension() {};
	
	void regionAssignment(Region region, Value value, BoundsCheckingRuleState state);

	/**
	 * Takes the general RuleState, not BoundsCheckingRuleState, as does getIndexTrackedSet.
	 */
	void regionCopy(Region src, Region target, RuleState state);
	
	void formulaFactFound(Region valid, AbstractDependency appliedFact, BoundsCheckingRuleState state);
	
	void preSimulation(IPathElement element, BoundsCheckingRuleState state);
	
	void postSimulation(IPathElement element, BoundsCheckingRuleState state);
	
	IStateExtension createState();

	TrackedSet getIndexTrackedSet(Set<Region> initialSet, RuleState state);
	
	AbstractOutOfBoundsChecker createOutOfBoundsChecker(IUnknownValuesInterval bounds, BoundsCheckingRuleState state);
	
	String getCauseMessage(BoundsCheckingRuleState state, BoundsCheckingRuleEnforcer enforcer);
	
	String getPointMessage(BoundsCheckingRuleState state, BoundsCheckingRuleEnforcer enforcer);
	
	/**
	 * Decides only from whether the element lies inside a loop.
	 */
	boolean showAllTrackedRegions(boolean insideLoop);
	
	void methodModelSimulation(MethodCallPathElement methodCallPathElement, BoundsCheckingRuleState state);
	
	boolean shouldStopSearching(BoundsCheckingRuleState state);
	
	IPresentationProvider createPresentationProvider(IViolation violation);
	
	String getTrackedRegionId();
}
