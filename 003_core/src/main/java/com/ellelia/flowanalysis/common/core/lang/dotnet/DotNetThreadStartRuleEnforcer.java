/*
 * Reports methods registered as "thread_entry" handlers whose body has code that no finally block
 * and no catch-all or System.Exception catch protects. canBeSuspiciousPointImpl marks a method
 * leader as suspicious when such registrations exist, and stores the first registration call and
 * the leader in shared fields. ThreadStartSPM then sets the path-building guides and starts
 * violation search. After paths are built, postBuildPaths scans the stored leader's CFG for the
 * first unprotected element and reports one violation with a registration path and a main path.
 * postBuildPaths relies on _scopeStart having been stored by an earlier match.
 */
package com.ellelia.flowanalysis.common.core.lang.dotnet;

import com.ellelia.flowanalysis.common.cfg.IMethodCfg;
import com.ellelia.flowanalysis.common.cfg.element.ICatchBlock;
import com.ellelia.flowanalysis.common.cfg.element.IControlFlowElement;
import com.ellelia.flowanalysis.common.cfg.element.IExceptionBlock;
import com.ellelia.flowanalysis.common.cfg.element.IFinallyBlock;
import com.ellelia.flowanalysis.common.cfg.element.IMethodCall;
import com.ellelia.flowanalysis.common.cfg.element.INoOp;
import com.ellelia.flowanalysis.common.cfg.element.IPathElement;
import com.ellelia.flowanalysis.common.cfg.element.IScopeBoundary;
import com.ellelia.flowanalysis.common.cfg.element.ITryBlock;
import com.ellelia.flowanalysis.common.cfg.element.MethodExit;
import com.ellelia.flowanalysis.common.cfg.element.utils.UCfeFlags;
import com.ellelia.flowanalysis.common.cfg.element.utils.UPathElement;
import com.ellelia.flowanalysis.common.cfg.utils.UControlFlowElement;
import com.ellelia.flowanalysis.common.core.analyser.FinishedFlowPath;
import com.ellelia.flowanalysis.common.core.analyser.FlowPath;
import com.ellelia.flowanalysis.common.core.analyser.IMethodAnalysisGuide;
import com.ellelia.flowanalysis.common.core.analyser.IMethodExitingGuide;
import com.ellelia.flowanalysis.common.core.analyser.IPresentationProvider;
import com.ellelia.flowanalysis.common.core.checker.rule.HandlerPresentationProvider;
import com.ellelia.flowanalysis.common.core.checker.rule.HandlerViolation;
import com.ellelia.flowanalysis.common.core.ruleengine.IViolation;
import com.ellelia.flowanalysis.common.core.ruleengine.Violation;
import com.ellelia.flowanalysis.common.core.rules.IRuleDescriptor;
import com.ellelia.flowanalysis.common.core.rules.SuspiciousPointMatcher;
import com.ellelia.flowanalysis.common.core.rules.ViolationDetector;
import com.ellelia.flowanalysis.common.core.rules.forward.ForwardRuleEnforcer;
import com.ellelia.flowanalysis.common.core.rules.forward.ForwardSuspiciousPointMatcher;
import com.ellelia.flowanalysis.common.core.rules.forward.ForwardViolationDetector;
import com.ellelia.flowanalysis.common.language.models.ParameterizableMap;
import com.ellelia.flowanalysis.common.util.nls.UFormat;

import java.util.Arrays;
import java.util.Optional;
import java.util.Set;

public class DotNetThreadStartRuleEnforcer extends ForwardRuleEnforcer {
	/**
	 * The first registration of the current handler method, stored by canBeSuspiciousPointImpl;
	 * postBuildPaths makes it the target of the registration path's MethodExit element.
	 */
	private IMethodCall _registrationCall;
	/**
	 * The method leader element that matched last; each match overwrites it, and its CFG is the
	 * one postBuildPaths scans.
	 */
	private IControlFlowElement _scopeStart;

	public DotNetThreadStartRuleEnforcer(ParameterizableMap map, IRuleDescriptor rule) {
		super(map, rule);
	}

	@Override
	protected SuspiciousPointMatcher createSuspiciousPointMatcher(RuleState ruleState) {
		return new ThreadStartSPM(ruleState);
	}

	@Override
	protected ViolationDetector createViolationDetector(RuleState ruleState) {
		return new ForwardViolationDetector(ruleState);
	}

	@Override
	public IPresentationProvider getPresentationProvider(IViolation obj) {
		// The cast expects the violations made by postBuildPaths, which are always
		// HandlerViolation instances.
		return new HandlerPresentationProvider((HandlerViolation)obj, null);
	}

	@Override
	protected void postBuildPaths() {
		// The base path building finishes first; the unprotected-element scan below runs after it.
		super.postBuildPaths();
		
		Optional<IControlFlowElement> element = getFirstElementOutOfTryBlockWithCatch(_scopeStart.getCfg());
		// If every candidate element sits under a good block, the method is protected and nothing
		// is reported.
		if(!element.isPresent()) {
			return;
		}
		// The registration path starts at a MethodExit from the registration call into its target
		// method, so the report can show where the handler was registered.
		IPathElement registrationElement = new MethodExit(_registrationCall, _registrationCall.getTargetMethod());
		FlowPath registrationPath = new FlowPath(registrationElement);
		FlowPath path = new FlowPath(UPathElement.getElement(element.get()));
		// Argument 0 of the first error message pattern is the handler method's name.
		String sMessage = UFormat.format(getDescriptor().getErrorMessagePatterns()[0], new Object[] { _scopeStart.getCfg().getMethod().getName() });
		// The violation is anchored at the first element of the single-element main path and
		// carries the registration element alongside.
		Violation violation = new HandlerViolation(new FinishedFlowPath(path), path.getFirstElementPointer(), this, sMessage, registrationElement);
		violation.addNamedPath(Messages.THREAD_START_REGISTRATION_PATH, registrationPath);
		violation.addNamedPath(Messages.THREAD_START_MAIN_PATH, path);
		reportViolation(violation);
	}
	
	/**
	 * Elements are tested in the order getElements returns them. Scope boundaries, no-ops,
	 * elements without a source location and elements flagged CATCH_ASSERTION_HINT are skipped,
	 * and the first remaining unprotected element wins.
	 */
	private Optional<IControlFlowElement> getFirstElementOutOfTryBlockWithCatch(IMethodCfg cfg) {
		return Arrays.stream(cfg.getElements())
				.filter(element -> !(element instanceof IScopeBoundary)
						&& !(element instanceof INoOp)
						&& element.getSourceLocation() != null
						&& !UCfeFlags.testFlag(element, UCfeFlags.CATCH_ASSERTION_HINT)
						&& isElementOutOfTryBlockWithGoodCatchBlock(element))
				.findFirst();
	}

	/**
	 * Walks outward through the chain of enclosing exception blocks and answers false as soon as
	 * any of them is good. An element with no containing block counts as unprotected. For an
	 * element directly inside a try whose catches include System.Exception, the first iteration
	 * finds a good block and the method returns false.
	 */
	private boolean isElementOutOfTryBlockWithGoodCatchBlock(IControlFlowElement element) {
		IExceptionBlock block = element.getContainingBlock();
		while(block != null) {
			if(isGoodBlock(block)) {
				return false;
			}
			block = block.getContainingBlock();
		}
		return true;
	}

	/**
	 * A finally block always protects. A try block protects if any of its catch blocks is good, a
	 * catch block protects if it is good itself, and any other block kind does not protect.
	 */
	private boolean isGoodBlock(IExceptionBlock block) {
		if(block instanceof IFinallyBlock) {
			return true;
		}
		if(block instanceof ITryBlock) {
			ITryBlock tryBlock = (ITryBlock)block;
			return Arrays.stream(tryBlock.getCatchBlocks())
					.anyMatch(catchBlockForBlock -> isGoodCatchBlock(catchBlockForBlock));
		}
		if(block instanceof ICatchBlock) {
			return isGoodCatchBlock((ICatchBlock)block);
		}
		return false;
	}

	/**
	 * Matches a catch-all, or a simple caught type whose fully qualified name equals exactly
	 * "System.Exception". A derived type such as System.ArgumentException fails this string
	 * comparison.
	 */
	private boolean isGoodCatchBlock(ICatchBlock catchBlock) {
		return catchBlock.isCatchAll()
				|| Arrays.stream(catchBlock.getCaughtTypes())
					.anyMatch(type -> type.isSimple()
							&& "System.Exception".equals(type.getSimpleType().getFullyQualifiedName()));
	}

	protected Set<IMethodCall> getCalls(IControlFlowElement cfgElement) {
		// Looks up registrations of this element's method under the "thread_entry" kind; the
		// caller treats null and empty results alike.
		return getPathBuildingEnvironment().getHandlersMap().getHandlerRegistrations(cfgElement.getCfg().getMethod(), "thread_entry");
	}

	@Override
	protected boolean canBeSuspiciousPointImpl(IPathElement element) {
		IControlFlowElement cfgElement = element.getCfgElement();
		// Only method leaders qualify, so each method is tested once at its entry.
		if(UControlFlowElement.isInterestingMethodLeader(cfgElement)) {
			Set<IMethodCall> calls = getCalls(cfgElement);
			if(calls != null && calls.size() > 0) {
				// With several registrations, only the one the set's iterator yields first is
				// kept.
				_registrationCall = calls.iterator().next();
				_scopeStart = cfgElement;
				return true;
			}
		}
		
		return false;
	}

	private class ThreadStartSPM extends ForwardSuspiciousPointMatcher {
		public ThreadStartSPM(RuleState ruleState) {
			super(ruleState);
		}

		@Override
		public boolean preSimulation(IPathElement element) {
			if(DotNetThreadStartRuleEnforcer.this.canBeSuspiciousPoint(element)) {
				RuleState ruleState = getState();
				// The guides are changed, and violation search started, only while this matcher is
				// active in the rule state; the base preSimulation below runs in every case.
				if(ruleState.isActive(this)) {
					DotNetThreadStartRuleEnforcer.this.getPathBuildingEnvironment().setMethodExitingGuide(IMethodExitingGuide.DONT_EXIT);
					DotNetThreadStartRuleEnforcer.this.getPathBuildingEnvironment().setMethodAnalysisGuide(IMethodAnalysisGuide.ALL_METHODS);
					ruleState.activateViolationSearch();
				}
			}
			return super.preSimulation(element);
		}
	}
}
