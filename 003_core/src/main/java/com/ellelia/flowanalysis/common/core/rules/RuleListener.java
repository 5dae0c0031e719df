package com.ellelia.flowanalysis.common.core.rules;

import com.ellelia.flowanalysis.common.cfg.element.IPathElement;
import com.ellelia.flowanalysis.common.cfg.expression.ILValue;
import com.ellelia.flowanalysis.common.cfg.expression.ISimpleExpression;
import com.ellelia.flowanalysis.common.cfg.expression.lvalue.named.GlobalVariable;
import com.ellelia.flowanalysis.common.cfg.methodinfo.provider.IMethodInfoProvider;
import com.ellelia.flowanalysis.common.core.analyser.FinishedFlowPath;
import com.ellelia.flowanalysis.common.core.analyser.FlowPath;
import com.ellelia.flowanalysis.common.core.analyser.ISimulationContext;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.AbstractSimulationState;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.BinaryMethodsExecutionMode;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.ISimulationGuide;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.PathSimulationState;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.Region;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.ScalarRegion;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.USimulationStateReading;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.forward.AbstractSimulationListener;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.internal.ArrayElementBinding;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.internal.IMethodVariables;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.internal.SubRegionBinding;
import com.ellelia.flowanalysis.common.core.ruleengine.Violation;
import com.ellelia.flowanalysis.common.core.rules.SimulationBasedRuleEnforcer.RuleState;
import com.ellelia.flowanalysis.common.core.rules.presentation.PresentationInformation;
import com.ellelia.flowanalysis.common.util.IStringConstants;
import com.ellelia.flowanalysis.common.util.cloning.IDeepCloneable;
import com.ellelia.flowanalysis.common.util.cloning.UDeepCloning;
import com.ellelia.flowanalysis.common.util.collections.CompositeIterable;
import com.ellelia.flowanalysis.common.util.collections.IdentityHashMap;

import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashSet;

public abstract class RuleListener extends AbstractSimulationListener implements ISimulationGuide, IDeepCloneable
{
	protected RuleListener(RuleState state)
	{
		_state = state;
	}

	/**
	 * @return true if body of the method being entered should be simulated to
	 * proceed reachability of rule violation; false if body of the method
	 * should be skipping because rule violation is unreachable there; and null
	 * if nothing is known about reachability of rule violation by simulation
	 * (default)
	 */
	public Boolean shouldProcessMethodBody() {
		PathSimulationState simulationState = _state.getSimulationState();
		Collection<Region> methodRegions = collectCurrentMethodRegions(simulationState);
		ReachabilityChecker reachabilityChecker = createParametersReachabilityChecker(simulationState, methodRegions);
		// Only a positive answer is given: if any tracked set is reachable from the current
		// method's parameters, target object or accessed globals, the body is simulated; otherwise
		// null leaves the decision to the default rather than skipping the body.
		if (reachabilityChecker.isReachable(new CompositeIterable<Region>(_state.getTrackedSetsArrayList().toArray(new TrackedSet[_state.getTrackedSetsArrayList().size()]))))
			return Boolean.TRUE;
		return null;
	}

	protected ReachabilityChecker createParametersReachabilityChecker(AbstractSimulationState simulationState, Collection<Region> methodRegions) {
		return new ReachabilityChecker(simulationState, methodRegions);
	}

	public final RuleState getState()
	{
		return _state;
	}

	public final FlowPath getPath()
	{
		return _state.getPath();
	}

	public final ISimulationContext getSimulationContext()
	{
		return _state.getSimulationContext();
	}

	/**
	* In derived classes this member is initialized by RuleListener() constructor.
	*/
	private RuleState _state = null;

	@Override
	public IMethodInfoProvider getMethodInfoProvider()
	{
		return getState().getEnforcer().getMethodInfoProvider();
	}

	/**
	* @return provider used to transfer tracked regions when they are copied.
	*/
	abstract public ITransferProvider getTransferProvider();

	/**
	 * A rule listener that doesn't want to proceed simulation of the
	 * analysed method anymore can return false here.
	 */
	public boolean shouldProcessFurther()
	{
		return true;
	}

	/** 
	 * Return value indicates how listener wants to present itself.
	 * 
	 * @see PresentationInformation
	 */
	abstract public PresentationInformation getPresentation();

	@Override
	public IDeepCloneable deepClone(IdentityHashMap clones) throws CloneNotSupportedException
	{
		// Registering the clone before cloning _state lets cycles back to this listener resolve to
		// the same clone. The result is a separate copy so clones don't share violation records.
		RuleListener clone = (RuleListener) super.clone();
		clones.put(this, clone);
		clone._state = UDeepCloning.getClone(clones, _state);
		clone._violationCheckResult = _violationCheckResult.clone();
		return clone;
	}

	/**
	 * Adds the region to the default tracked set of the state.
	 * Note this doesn't affect the cause region of the tracked set.
	 */
	public boolean addTracked(Region region)
	{		
		return _state.getDefaultTrackedSet().add(region);
	}
	
	protected final Region getRegion(ILValue lvalue)
	{
		return USimulationStateReading.getRegion(getState().getSimulationState(), lvalue);
	}

	@Override
	public void regionRemoval(Region region)
	{
		RuleState state = getState();
		// Regions still awaiting a pointer or double pointer dereference stay tracked; a null
		// region is ignored.
		if (region == null || state.isRegionWaitForPointerDeref(region) || state.isRegionWaitForDoublePointerDeref(region))
			return;
		state.getTrackedSetsArrayList().forEach(trackedSet -> {
			// The owning set's listener is notified only when the region was actually present in
			// that set.
			if (trackedSet.remove(region))
				trackedSet.getListener().regionRemoved(region);
		});
	}

	/**
	 * This method is intended for cancelling simulation step
	 * after recording rule violation in one of callbacks.
	 * 
	 * @return false if simulation of pathElement should be cancelled
	 */
	@Override
	public boolean shouldPerformSimulation(IPathElement pathElement)
	{
		// Once a callback records a cancelling instruction, later path elements are not simulated
		// until the result is reset.
		return !isCancelingInstruction();
	}
	
	public final boolean isCancelingInstruction()
	{
		return getViolationCheckResult().getPathBuildingInstruction().isCancelingInstruction();
	}

	public final ViolationCheckResult getViolationCheckResult()
	{
		return _violationCheckResult;
	}

	public void resetViolationCheckResult()
	{
		_violationCheckResult.reset();
	}

	public boolean hasViolation() {
		return _violationCheckResult.getViolation() != null;
	}

	/**
	 * Records rule violation discovered by currently analyzed path.
	 * @param causeRegion region causing violation
	 */
	public final void violate(Region causeRegion, IRuleEnforcer enforcer)
	{
		// Uses the first error message pattern; the descriptor must supply at least one.
		violate(causeRegion, enforcer, enforcer.getDescriptor().getErrorMessagePatterns()[0]);
	}
	
	public final void violate(Region causeRegion, IRuleEnforcer enforcer, String sErrorMessagePattern)
	{
		// The default tracked set is fetched before recording the violation and gets the cause
		// region afterwards; the violation itself does not hold the cause region.
		final TrackedSet trackedSet = getState().getDefaultTrackedSet();
		violate(enforcer, sErrorMessagePattern);
		trackedSet.setCauseRegion(causeRegion);
	}
	
	public final void violate(IRuleEnforcer enforcer, String sErrorMessagePattern)
	{
		FinishedFlowPath finishedFlowPath = new FinishedFlowPath(getState().getPath());
		violate(finishedFlowPath, enforcer, sErrorMessagePattern);
	}

	public final void violate(FinishedFlowPath finishedFlowPath, IRuleEnforcer enforcer, String sErrorMessagePattern)
	{
		// The violation starts at the path's violation beginning pointer and is always created
		// with kind 'P'.
		Violation violation = new Violation(finishedFlowPath, finishedFlowPath.getFlowPath().getViolationBeginningPointer(), enforcer, sErrorMessagePattern, 'P');
		_violationCheckResult.setViolation(violation);
	}

	/**
	 * Records rule violation discovered by any other path.
	 * @param violation
	 *            the violation to record
	 */
	public final void violate(Violation violation)
	{
		_violationCheckResult.setViolation(violation);
	}
	
	/**
	 * @return true if violation has been recorded (the provided region is tracked)
	 */
	public final boolean checkViolation(Region region, IRuleEnforcer enforcer)
	{
		RuleState ruleState = getState();
		TrackedSet trackedSet = ruleState.getDefaultTrackedSet();
		if (trackedSet.contains(region))
		{
			violate(region, enforcer);
			return true;
		}
		return false;
	}
	
	public final void violateAndContinue(ViolationTransition transition)
	{
		RuleState state = getState();
		FlowPath path = getPath();
		// On a one-element path the violation is applied directly. Otherwise the state branches:
		// one branch carries the violation, and the dummy branch continues the path without it.
		if (path.getSize() == 1)
			transition.apply(state);
		else
			state.getStateTransitions().branch(state, new IStateTransition[] { DummyStateTransition.INSTANCE, transition });
	}
	
	private ViolationCheckResult _violationCheckResult = new ViolationCheckResult();
	
	/**
	 * Listener that does nothing.
	 */
	public static RuleListener createEmpty(RuleState ruleState)
	{
		return new EmptyRuleListener(ruleState);
	}

	/**
	 * @return model of functions used in binary methods.
	 */
	@Override
	public BinaryMethodsExecutionMode getBinaryMethodsExecutionMode() {
		return BinaryMethodsExecutionMode.EXECUTION_MODE_DEFAULT;
	}

	/**
	 * When this method returns true, then these fields which are not explicitly 
	 * initialized to some values are treated as uninitialized. When it returns
	 * false, these fields values are not touched at all.
	 */
	@Override
	public boolean initializeNotUsedFields(){
		return false;
	}

	/**
	 * @return true if undefined or unspecified behavior should be tolerated;
	 * only for enforcers traversing all paths beginning with the method leader.
	 */
	@Override
	public boolean undefinedBehaviorAllowed()
	{
		// Only enforcers that traverse all paths from the method leader tolerate undefined
		// behaviour.
		return getState().getEnforcer() instanceof TraverseAllPathsBeginWithMethodLeaderRuleEnforcer;
	}
	
	/**
	 * @return false if argument region is needed in state for rule purposes. 
	 */
	@Override
	public boolean canBeRemoved(Region region)
	{
		// The default tracked set's cause region must survive state cleanup so the violation can
		// still point at it.
		return !region.equals(getState().getDefaultTrackedSet().getCauseRegion());
	}
	

	public TrackedSet getPresentationTrackedSet()
	{
		return getState().getDefaultTrackedSet();
	}
	
	@Override
	public String toString()
	{
		return "Listener " + getClass() + IStringConstants.LINE_SEPARATOR +
			"State:" + IStringConstants.LINE_SEPARATOR + getState() + IStringConstants.LINE_SEPARATOR;
	}

	/**
	 * Regions the current call can reach: actual parameters, the target object with everything it
	 * refers to, and globals the method accesses. LinkedHashSet drops duplicates and keeps
	 * insertion order.
	 */
	private Collection<Region> collectCurrentMethodRegions(PathSimulationState simulationState)
	{
		Collection<Region> result = new LinkedHashSet<>();
		IMethodVariables methodVariables = simulationState.getEnvironment().peekCallStackVariables();
		result.addAll(Arrays.asList(methodVariables.getActualParameterRegions()));
		Region targetObjectRegion = methodVariables.getTargetObjectRegion();
		if (targetObjectRegion != null)
			addRegion(result, simulationState, targetObjectRegion);
		GlobalVariable[] globals = _state.getEnforcer().getPathBuildingEnvironment().getGlobalsMap().getAccessedGlobals(methodVariables.getMethod());
		for (GlobalVariable global : globals) {
			result.add(USimulationStateReading.getRegion(simulationState, global));
		}

		return result;
	}

	private void addRegion(Collection<Region> result, PathSimulationState simulationState, Region region)
	{
		// Recursion continues only when the region is newly added, so cyclic references or array
		// containment stop instead of looping forever.
		if (result.add(region))
		{
			if (region instanceof ScalarRegion)
			{
				Region target = USimulationStateReading.getReferenceTarget(simulationState, region);
				if (target != null)
					addRegion(result, simulationState, target);
			}
			for (SubRegionBinding binding : simulationState.getSubRegionBindings(region))
			{
				// Only array element bindings pull in their containing array; other sub-region
				// bindings are not followed upward.
				if (binding instanceof ArrayElementBinding)
					addRegion(result, simulationState, binding.getContainingRegion());
			}
		}
	}

	@Override
	public void errorArrayOutOfBounds()
	{
		// Every simulation error just flags the state; no violation is recorded here.
		getState().setSimulationErrorFound();
	}

	@Override
	public void errorDivisionByZero(ISimpleExpression divisor)
	{
		getState().setSimulationErrorFound();
	}

	@Override
	public void errorInvalidCast()
	{
		getState().setSimulationErrorFound();
	}

	@Override
	public void errorNullPointerDereference(Region reference)
	{
		getState().setSimulationErrorFound();
	}

	@Override
	public void errorNumberFormat()
	{
		getState().setSimulationErrorFound();
	}

	@Override
	public boolean shouldNotApplyNewCastFacts()
	{
		return false;
	}

	@Override
	public void initializeReference(Region referenceRegion, Region initialTargetRegion)
	{
		// Swaps the reference's initial target in the rule state so tracking follows the newly
		// initialised region.
		getState().swapInitializedRegion(referenceRegion, initialTargetRegion);
	}

	public static class ViolationTransition implements IStateTransition
	{
		protected ViolationTransition(RuleState ruleState, IRuleEnforcer enforcer)
		{
			_ruleState = ruleState;
			_enforcer = enforcer;
		}

		@Override
		public void apply(RuleState ruleState)
		{
			ruleState.getRuleListener().violate(getCauseRegion(ruleState), _enforcer, getErrorMessage());
			// _ruleState is transient and becomes null after deserialisation; then only the
			// applied state receives the violation.
			if (_ruleState != null)
			{
				// propagate the recorded violation to the stored rule state
				_ruleState.getRuleListener().getViolationCheckResult().setViolation((Violation) ruleState.getRuleListener().getViolationCheckResult().getViolation());
			}
		}
		
		@Override
		public final void simulationStateUnshared(RuleState ruleState)
		{
		}
		
		protected String getRuleId() {
			return _enforcer.getDescriptor().getRuleDescription().getRuleId();
		}
		
		protected String getErrorMessage() {
			return _enforcer.getDescriptor().getErrorMessagePatterns()[0];
		}
		
		protected Region getCauseRegion(RuleState ruleState) {
			// Takes the first element of the default tracked set's container; this fails if the
			// set is empty.
			return ruleState.getDefaultTrackedSet().getContainer().iterator().next();
		}
		
		protected final RuleState getState()
		{
			return _ruleState;
		}

		private static final long serialVersionUID = 1L;
		
		private final transient RuleState _ruleState;
		private final IRuleEnforcer _enforcer;
	}
	
	public static class EmptyRuleListener extends RuleListener
	{
		public EmptyRuleListener(RuleState ruleState)
		{
			this(ruleState, BinaryMethodsExecutionMode.EXECUTION_MODE_DEFAULT);
		}

		public EmptyRuleListener(RuleState ruleState, BinaryMethodsExecutionMode methodExecutionMode)
		{
			super(ruleState);
			_binaryMethodExecMode = methodExecutionMode;
		}

		@Override
		public PresentationInformation getPresentation()
		{
			// Presents all tracked sets under the label "N".
			return new PresentationInformation("N", getState().getTrackedSetsArrayList());
		}

		@Override
		public BinaryMethodsExecutionMode getBinaryMethodsExecutionMode() {
			return _binaryMethodExecMode;
		}

		@Override
		public ITransferProvider getTransferProvider()
		{
			return _EMPTY_TRANSFER_PROVIDER;
		}

		private final BinaryMethodsExecutionMode _binaryMethodExecMode;
	}

	/**
	 * Transfer provider for empty rule listeners.
	 *  
	 * @see #getTransferProvider()
	 */
	public static final ITransferProvider _EMPTY_TRANSFER_PROVIDER = new ITransferProvider()
	{
		@Override
		public void regionCopy(TrackedSet trackedSet, Region fromRegion, Region toRegion)
		{
			// do nothing
		}
	};
	
}
