/*
 * Finds noexcept functions whose paths can leave with an exception still pending. Entry points are
 * the method leader elements of methods whose flags carry the no-except bit. When the matcher is
 * active, it tells the path builder to stay inside the method and analyse all methods, then starts
 * violation search. As each path finishes, the builder listener checks the exception-handling
 * context at method exit and records a violation if a thrown type is current. postBuildPaths
 * reports the recorded violations except those the comparer marks as removable, and the list is
 * emptied when a suspicious point's analysis finishes.
 */
package com.ellelia.flowanalysis.cpp.core.analysis.rules;

import com.ellelia.flowanalysis.common.cfg.element.IControlFlowElement;
import com.ellelia.flowanalysis.common.cfg.element.IPathElement;
import com.ellelia.flowanalysis.common.cfg.utils.UControlFlowElement;
import com.ellelia.flowanalysis.common.core.analyser.FinishedFlowPath;
import com.ellelia.flowanalysis.common.core.analyser.FlowPath;
import com.ellelia.flowanalysis.common.core.analyser.IMethodAnalysisGuide;
import com.ellelia.flowanalysis.common.core.analyser.IMethodExitingGuide;
import com.ellelia.flowanalysis.common.core.analyser.IPathBuilderListener;
import com.ellelia.flowanalysis.common.core.analyser.IPresentationProvider;
import com.ellelia.flowanalysis.common.core.analyser.PathBuilderListener;
import com.ellelia.flowanalysis.common.core.analyser.PredefinedPresentationProvider;
import com.ellelia.flowanalysis.common.core.ruleengine.IViolation;
import com.ellelia.flowanalysis.common.core.ruleengine.Violation;
import com.ellelia.flowanalysis.common.core.rules.IRuleDescriptor;
import com.ellelia.flowanalysis.common.core.rules.SimulationBasedRuleEnforcer;
import com.ellelia.flowanalysis.common.core.rules.SuspiciousPointMatcher;
import com.ellelia.flowanalysis.common.core.rules.ViolationDetector;
import com.ellelia.flowanalysis.common.core.rules.forward.ForwardRuleEnforcer;
import com.ellelia.flowanalysis.common.core.rules.forward.ForwardSuspiciousPointMatcher;
import com.ellelia.flowanalysis.common.core.rules.forward.JustDontCancelForwardViolationDetector;
import com.ellelia.flowanalysis.common.core.util.UViolationComparer;
import com.ellelia.flowanalysis.common.language.IModelGeneralType;
import com.ellelia.flowanalysis.common.language.UFlags;
import com.ellelia.flowanalysis.common.language.models.ParameterizableMap;
import com.ellelia.flowanalysis.common.util.nls.UFormat;

import java.util.ArrayList;
import java.util.List;

/**
 * This rule raises a requirement that a function can not throw any exceptions if it specifies "noexcept". 
 */
public class NoExceptRuleEnforcer extends ForwardRuleEnforcer {
	
	/**
	 * One listener per enforcer; getPathBuilderListener always returns this same instance.
	 */
	private NoExceptBuilderListener _pathBuilderListener = new NoExceptBuilderListener();
	/**
	 * Filled by the listener during path building and read in postBuildPaths. Collecting
	 * violations first lets each one be compared with the rest before it is reported.
	 */
	protected List<IViolation> _violations = new ArrayList<IViolation>();
 
	public NoExceptRuleEnforcer(ParameterizableMap parameters, IRuleDescriptor descriptor) {
		super(parameters, descriptor);
	}

	@Override
	protected void postBuildPaths() {
		super.postBuildPaths();
		// Starting at -1 and incrementing first makes index equal the current violation's
		// position: with three violations, the checks see 0, 1 and 2.
		int index = -1;
		for (IViolation violation : _violations) {
			index++;
			if (UViolationComparer.canViolationBeRemoved(violation, _violations, index)) {
				continue;
			}
			reportViolation(violation);
		}
	}
	
	@Override
	public void notifySuspiciousPointAnalysisFinished(IControlFlowElement suspiciousPoint) {
		super.notifySuspiciousPointAnalysisFinished(suspiciousPoint);
		// The superclass runs first, then the list is emptied, so violations from one suspicious
		// point are not carried into the next point's list.
		_violations.clear();
	}
	
	private boolean isNoExcept(IControlFlowElement cfgElement){
	    // method flag bit marking a noexcept function
	    return (cfgElement.getCfg().getMethod().getFlags() & UFlags.L_FLAG_NO_EXCEPT) != 0L;
	}
	
	/**
	 * Because && short-circuits, the method flags are read only for elements that are interesting
	 * method leaders.
	 */
	public boolean canBeSuspiciousPointImpl(IPathElement element) {
		IControlFlowElement cfgElement = element.getCfgElement();
		return UControlFlowElement.isInterestingMethodLeader(cfgElement)
				&&  isNoExcept(cfgElement);
	}

	protected SuspiciousPointMatcher createSuspiciousPointMatcher(SimulationBasedRuleEnforcer.RuleState state) {
		return new NoExceptSPMatcher(state);
	}
	
	public IPathBuilderListener getPathBuilderListener() {
		return _pathBuilderListener;
	}
	
	protected ViolationDetector createViolationDetector(SimulationBasedRuleEnforcer.RuleState state) {
		return new JustDontCancelForwardViolationDetector(state);
	}
	
	public IPresentationProvider getPresentationProvider(IViolation violation) {
		// Both extra arguments are null, so the presentation depends on the violation alone.
		return new PredefinedPresentationProvider(violation, null, null);
	}
	
	private final class NoExceptSPMatcher extends ForwardSuspiciousPointMatcher {
		protected NoExceptSPMatcher(SimulationBasedRuleEnforcer.RuleState ruleState) {
			super(ruleState);
		}

		@Override
		public boolean preSimulation(IPathElement element) {
			SimulationBasedRuleEnforcer.RuleState state = getState();
			if (state.isActive(this)) {
				// Both guides are set before violation search is activated, and only while this
				// matcher's state is active. super.preSimulation runs in every case.
				getPathBuildingEnvironment().setMethodExitingGuide(IMethodExitingGuide.DONT_EXIT);
				getPathBuildingEnvironment().setMethodAnalysisGuide(IMethodAnalysisGuide.ALL_METHODS);
				state.activateViolationSearch();
			}
			return super.preSimulation(element);
		}
	}

	private class NoExceptBuilderListener extends PathBuilderListener {
		@Override
		public void pathFinished(FinishedFlowPath path) {
			super.pathFinished(path);
			// Only paths without a finishing indicator are examined.
			if (path.getFinishingIndicator() == null) {
				// The exception-handling context is taken as it stands after exiting the method. A
				// non-null current thrown type means an exception is still propagating out of the
				// noexcept function.
				IModelGeneralType thrownType = path.getFlowPath().getForwardContext().getEHContext().exitMethod().getCurrentThrownType();
				if(thrownType != null){
					// The violation is built on a cut copy of the flow path rather than on the
					// finished path passed in.
					FinishedFlowPath finishedPath = new FinishedFlowPath(FlowPath.getCutFlowPath(path.getFlowPath()));
					// The name comes from the method of the path's first element, which is the
					// noexcept method where the path started.
					String sMethodName = path.getFlowPath().getFirstPathElement().getCfgElement().getCfg().getMethod().getName();
					// Uses pattern zero. With NoExceptRule as the descriptor, that is its only
					// pattern, NOEXCEPT_MESSAGE, with the method name filled in.
					String sMessage = UFormat.format(getDescriptor().getErrorMessagePatterns()[0], new Object[] {sMethodName});
					_violations.add(new Violation(finishedPath, NoExceptRuleEnforcer.this, sMessage));
				}
			}
		}
	}
}
