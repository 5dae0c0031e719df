/*
 * Base for rules that check functions registered as handlers of the type in
 * _sRequiredTypeOfHandler. A CFG element that UControlFlowElement reports as an interesting method
 * leader becomes a suspicious point when the handlers map holds a registration of that type for
 * its method; the first registration found is remembered, and paths are then built through all
 * called methods without leaving the handler. Each finished path is sorted by how it ends
 * (terminator call, normal return, std::bad_alloc throw or other throw), and the four abstract
 * hooks decide which endings are allowed. Disallowed endings become HandlerViolation entries that
 * are pruned, reported after path building and cleared per suspicious point.
 */
package com.ellelia.flowanalysis.cpp.core.analysis.rules;

import com.ellelia.flowanalysis.common.cfg.element.IControlFlowElement;
import com.ellelia.flowanalysis.common.cfg.element.IMethodCall;
import com.ellelia.flowanalysis.common.cfg.element.IPathElement;
import com.ellelia.flowanalysis.common.cfg.element.MethodEntering;
import com.ellelia.flowanalysis.common.cfg.element.MethodExit;
import com.ellelia.flowanalysis.common.cfg.utils.UControlFlowElement;
import com.ellelia.flowanalysis.common.core.analyser.FinishedFlowPath;
import com.ellelia.flowanalysis.common.core.analyser.FlowPath;
import com.ellelia.flowanalysis.common.core.analyser.FollowingElementsBuilder;
import com.ellelia.flowanalysis.common.core.analyser.IMethodAnalysisGuide;
import com.ellelia.flowanalysis.common.core.analyser.IMethodExitingGuide;
import com.ellelia.flowanalysis.common.core.analyser.IPathBuilderListener;
import com.ellelia.flowanalysis.common.core.analyser.IPathGrowthListener;
import com.ellelia.flowanalysis.common.core.analyser.IPresentationProvider;
import com.ellelia.flowanalysis.common.core.analyser.PathBuilderListener;
import com.ellelia.flowanalysis.common.core.analyser.PathBuildingInstruction;
import com.ellelia.flowanalysis.common.core.checker.rule.HandlerPresentationProvider;
import com.ellelia.flowanalysis.common.core.checker.rule.HandlerViolation;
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
import com.ellelia.flowanalysis.common.language.IModelType;
import com.ellelia.flowanalysis.common.language.UModelGeneralType;
import com.ellelia.flowanalysis.common.language.models.ParameterizableMap;
import com.ellelia.flowanalysis.common.util.nls.UFormat;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public abstract class AbstractCppHandlerRuleEnforcer extends ForwardRuleEnforcer {

	/**
	 * A single listener instance receives the outcome of every path this enforcer builds.
	 */
	private HandlerBuilderListener _pathBuilderListener =
			new HandlerBuilderListener();

	protected final String _sRequiredTypeOfHandler;
	private final String _sTypeHandlerMessage;
	private static final String BAD_ALLOC = "std::bad_alloc"; //$NON-NLS-1$
	/**
	 * Collected per suspicious point, filtered and reported in postBuildPaths, then cleared in
	 * notifySuspiciousPointAnalysisFinished.
	 */
	protected List<IViolation> _violations = new ArrayList<IViolation>();

	/**
	 * Set by canBeSuspiciousPointImpl and dereferenced by tryToAddViolation, so violations can be
	 * built only after a successful match; it is reset to null when each suspicious point
	 * finishes.
	 */
	protected IMethodCall _registrationCall;

	protected AbstractCppHandlerRuleEnforcer(ParameterizableMap parameters, IRuleDescriptor descriptor,
											 String sRequiredTypeOfHandler, String sTypHandlerMessage) {
		super(parameters, descriptor);
		_sRequiredTypeOfHandler = sRequiredTypeOfHandler;
		_sTypeHandlerMessage = sTypHandlerMessage;
	}

	protected SuspiciousPointMatcher createSuspiciousPointMatcher(SimulationBasedRuleEnforcer.RuleState state) {
		return new HandlerSPM(state);
	}

	protected ViolationDetector createViolationDetector(SimulationBasedRuleEnforcer.RuleState state) {
		return new JustDontCancelForwardViolationDetector(state);
	}

	public IPathBuilderListener getPathBuilderListener() {
		return _pathBuilderListener;
	}

	public IPresentationProvider getPresentationProvider(IViolation violation) {
		// The cast holds for violations created by this enforcer, because tryToAddViolation builds
		// only HandlerViolation.
		return new HandlerPresentationProvider((HandlerViolation) violation, getDefaultCauseMessage());
	}

	@Override
	protected void postBuildPaths() {
		super.postBuildPaths();
		// Starting at -1 and incrementing before the check keeps index equal to the current
		// position even when continue skips the rest of the loop body.
		int index = -1;
		for (IViolation violation : _violations) {
			index++;
			// A violation that the comparer judges removable against the rest of the list is not
			// reported; all others are passed to reportViolation in list order.
			if (UViolationComparer.canViolationBeRemoved(violation, _violations, index)) {
				continue;
			}
			reportViolation(violation);
		}
	}

	@Override
	public void notifySuspiciousPointAnalysisFinished(IControlFlowElement suspiciousPoint) {
		super.notifySuspiciousPointAnalysisFinished(suspiciousPoint);
		// Cleared after the superclass call so that the next suspicious point starts with no
		// violations and no registration.
		_violations.clear();
		
		_registrationCall = null;
	}

	protected abstract boolean canThrowExceptionBadAlloc();

	protected abstract boolean canThrowExceptionOther();

	protected abstract boolean canTerminateExecution();

	protected abstract boolean canReturnToCaller();

	/**
	 * Hook called whenever a path ends in an allowed way or building is cancelled; it does nothing
	 * by default.
	 */
	protected void requiredAction() {
		// does nothing
	}

	protected Set<IMethodCall> getCalls(IControlFlowElement cfgElement) {
		// Registrations are looked up by the method that owns the element's CFG together with the
		// required handler type.
		return getPathBuildingEnvironment().getHandlersMap().getHandlerRegistrations(cfgElement.getCfg().getMethod(),
				_sRequiredTypeOfHandler);
	}

	public boolean canBeSuspiciousPointImpl(IPathElement element) {
		IControlFlowElement cfgElement = element.getCfgElement();
		if (UControlFlowElement.isInterestingMethodLeader(cfgElement)) {
			Set<IMethodCall> calls = getCalls(cfgElement);
			// Only the first element of the set is kept, so with several registrations the set's
			// iteration order decides which one appears in the report.
			if (calls != null && calls.size() > 0) {
				_registrationCall = calls.iterator().next();
				return true;
			}
		}
		return false;
	}

	private final class HandlerSPM extends ForwardSuspiciousPointMatcher {

		HandlerSPM(SimulationBasedRuleEnforcer.RuleState ruleState) {
			super(ruleState);
		}

		@Override
		public boolean preSimulation(IPathElement element) {
			// Only when the element matches and the state is active for this matcher does the
			// environment switch to staying inside the method and following all methods before
			// violation search starts; super.preSimulation runs in every case.
			if (canBeSuspiciousPoint(element)) {
				SimulationBasedRuleEnforcer.RuleState state = getState();
				if (state.isActive(this)) {
					getPathBuildingEnvironment().setMethodExitingGuide(IMethodExitingGuide.DONT_EXIT);
					getPathBuildingEnvironment().setMethodAnalysisGuide(IMethodAnalysisGuide.ALL_METHODS);
					state.activateViolationSearch();
				}
			}
			return super.preSimulation(element);
		}
	}

	private void tryToAddViolation(FinishedFlowPath path, String sMessage) {
		final FlowPath flowPath = path.getFlowPath();
		// The registration is shown as a one-element path ending at the exit of the registration
		// call, and the same element is passed to the violation.
		IPathElement dummyElement = new MethodExit(_registrationCall, _registrationCall.getTargetMethod());
		FlowPath registrationPath = new FlowPath(dummyElement);
		Violation violation = new HandlerViolation(path, flowPath.getFirstElementPointer(), this, sMessage,
				dummyElement);

		String sDefinitionMessage = UFormat.format(Messages.PATH_NAME_HANDLER_DEFINITION,
				new Object[] { _sTypeHandlerMessage });
		String sRegistrationMessage = UFormat.format(Messages.PATH_NAME_HANDLER_REGISTRATION,
				new Object[] { _sTypeHandlerMessage });
		// The registration path is added before the definition path, which is the flow path of the
		// handler.
		violation.addNamedPath(sRegistrationMessage, registrationPath);
		violation.addNamedPath(sDefinitionMessage, flowPath);

		_violations.add(violation);
	}

	private static boolean isOfBadAllocType(IModelGeneralType type) {
		// For example "const std::bad_alloc*" is stripped to a pointer whose element type is
		// std::bad_alloc; only one pointer level is removed.
		type = UModelGeneralType.stripTypedefsVolatileConstAndAtomic(type);
		if (type.isPointer()) {
			type = type.getElementType();
		}
		// A type that is still not simple after stripping counts as not bad_alloc.
		if (!type.isSimple()) {
			return false;
		}

		IModelType simpleType = type.getSimpleType();
		if (BAD_ALLOC.equals(simpleType.getFullyQualifiedName())) {
			return true;
		}
		// Subtypes match through their supertypes; for example std::bad_array_new_length derives
		// from std::bad_alloc and is treated the same way.
		for (IModelType superType : simpleType.getAllSupertypes()) {
			if (BAD_ALLOC.equals(superType.getFullyQualifiedName())) {
				return true;
			}
		}

		return false;
	}

	private class HandlerBuilderListener extends PathBuilderListener {

		@Override
		public void pathFinished(FinishedFlowPath path) {
			super.pathFinished(path);
			// The handler name is taken from the method owning the CFG of the first path element,
			// where the path began.
			String sMethodName = path.getFlowPath().getFirstPathElement().getCfgElement().getCfg().getMethod()
					.getName();
			if (FollowingElementsBuilder.FinishedPathIndicator.TERMINATORS.contains(path.getFinishingIndicator())) {
				if (canTerminateExecution()) {
					requiredAction();
				} else {
					String sMessage = getTerminatorMessage(sMethodName, path.getFlowPath().getLastPathElement());
					tryToAddViolation(path, sMessage);
				}
			}
			// Paths with no finishing indicator are classified by the exception context at method
			// exit: no thrown type counts as a normal return, and anything else counts as a throw.
			if (path.getFinishingIndicator() == null) {
				IModelGeneralType thrownType = path.getFlowPath().getForwardContext().getEHContext().exitMethod()
						.getCurrentThrownType();
				if (thrownType == null) {
					if (canReturnToCaller()) {
						requiredAction();
					} else {
						String sMessage = getReturnMessage(sMethodName);
						tryToAddViolation(path, sMessage);
					}
				} else if (isOfBadAllocType(thrownType)) {
					if (canThrowExceptionBadAlloc()) {
						requiredAction();
					} else {
						String sMessage = getExceptionMessage(sMethodName);
						// Exception violations are reported on the path from
						// FlowPath.getCutFlowPath, not on the full path as the other endings are.
						tryToAddViolation(new FinishedFlowPath(FlowPath.getCutFlowPath(path.getFlowPath())), sMessage);
					}
				} else {
					if (canThrowExceptionOther()) {
						requiredAction();
					} else {
						String sMessage = getExceptionMessage(sMethodName);
						tryToAddViolation(new FinishedFlowPath(FlowPath.getCutFlowPath(path.getFlowPath())), sMessage);
					}
				}
			}
		}

		@Override
		public void pathCancelled(FlowPath path, IPathGrowthListener cancellingValidator,
				PathBuildingInstruction cancellingStatus) {
			super.pathCancelled(path, cancellingValidator, cancellingStatus);
			// A cancellation not marked as safe is handled like an allowed ending through
			// requiredAction, and no violation is added for it.
			if (!cancellingStatus.isSafeBuildingCancelingInstruction()) {
				requiredAction();
			}
		}

		@Override
		public void pathBuildingCancelled(IPathGrowthListener cancellingValidator,
				PathBuildingInstruction cancellingStatus, List<FlowPath> cancelledPaths) {
			super.pathBuildingCancelled(cancellingValidator, cancellingStatus, cancelledPaths);
			// Cancelling the whole build always calls requiredAction, whatever the cancelling
			// instruction is.
			requiredAction();
		}
	}

	private String getExceptionMessage(String sHandlerFunction) {
		// This is a case-sensitive substring test, so any handler text containing "terminate" or
		// "new" selects the second message variant.
		if (_sTypeHandlerMessage.contains("terminate") || _sTypeHandlerMessage.contains("new")) { //$NON-NLS-1$ //$NON-NLS-2$
			return UFormat.format(Messages.HANDLER_MESSAGE_EXCEPTION_2,
					new Object[] { sHandlerFunction, _sTypeHandlerMessage });
		}
		return UFormat.format(Messages.HANDLER_MESSAGE_EXCEPTION_1,
				new Object[] { sHandlerFunction, _sTypeHandlerMessage });
	}

	private String getTerminatorMessage(String sHandlerFunction, IPathElement lastElement) {
		// When the path does not end on a MethodEntering element, the terminator is named
		// "unknown".
		String sTermiatorMethodName = lastElement instanceof MethodEntering
				? ((MethodEntering) lastElement).getTargetMethod().getName()
				: "unknown"; //$NON-NLS-1$
		return UFormat.format(Messages.HANDLER_MESSAGE_TERMINATOR,
				new Object[] { sHandlerFunction, _sTypeHandlerMessage, sTermiatorMethodName });
	}

	private String getReturnMessage(String sHandlerFunction) {
		// "signal" is checked first, so text containing both "signal" and "terminate" gets the
		// signal message.
		if (_sTypeHandlerMessage.contains("signal")) { //$NON-NLS-1$
			return UFormat.format(Messages.NORETURN_MESSAGE_SIGNAL, new Object[] { sHandlerFunction });
		}
		if (_sTypeHandlerMessage.contains("terminate") || _sTypeHandlerMessage.contains("new")) { //$NON-NLS-1$ //$NON-NLS-2$
			return UFormat.format(Messages.HANDLER_MESSAGE_RETURN_TO_CALLER_2,
					new Object[] { sHandlerFunction, _sTypeHandlerMessage });
		}
		return UFormat.format(Messages.HANDLER_MESSAGE_RETURN_TO_CALLER_1,
				new Object[] { sHandlerFunction, _sTypeHandlerMessage });
	}
}
