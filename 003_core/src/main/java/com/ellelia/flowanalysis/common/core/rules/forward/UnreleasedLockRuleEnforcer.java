/*
 * Reports locks that are still held when a simulated flow path ends in a way that leaves the
 * thread. For each finished path, the path builder listener takes the lock state from the
 * CommonLockRuleViolationDetector inside the simulation's composite listener. It decides whether
 * the ending counts as leaving the thread, and trims trailing elements that have no source
 * location. It then picks the held locks whose method-nesting depth fits the "allowedExitings"
 * parameter and reports one UnreleasedLockViolation naming them. createViolationDetector supplies
 * the detector whose state the listener later reads back.
 */
package com.ellelia.flowanalysis.common.core.rules.forward;

import com.ellelia.flowanalysis.common.cfg.element.IAcquireLockElement;
import com.ellelia.flowanalysis.common.cfg.element.IMethodCall;
import com.ellelia.flowanalysis.common.cfg.element.IPathElement;
import com.ellelia.flowanalysis.common.cfg.element.IScopeEnd;
import com.ellelia.flowanalysis.common.cfg.element.MethodEntering;
import com.ellelia.flowanalysis.common.cfg.element.MethodExit;
import com.ellelia.flowanalysis.common.core.analyser.FinishedFlowPath;
import com.ellelia.flowanalysis.common.core.analyser.FlowPath;
import com.ellelia.flowanalysis.common.core.analyser.FollowingElementsBuilder;
import com.ellelia.flowanalysis.common.core.analyser.IFlowPathElementPointer;
import com.ellelia.flowanalysis.common.core.analyser.IPathBuilderListener;
import com.ellelia.flowanalysis.common.core.analyser.IPresentationProvider;
import com.ellelia.flowanalysis.common.core.analyser.PathBuilderListener;
import com.ellelia.flowanalysis.common.core.analyser.PredefinedPresentationProvider;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.CompositeSimulationListener;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.ISimulationListener;
import com.ellelia.flowanalysis.common.core.checker.rule.MultithreadingRuleParameters;
import com.ellelia.flowanalysis.common.core.ruleengine.IViolation;
import com.ellelia.flowanalysis.common.core.ruleengine.Violation;
import com.ellelia.flowanalysis.common.core.rules.CommonLockRuleEnforcer;
import com.ellelia.flowanalysis.common.core.rules.IRuleDescriptor;
import com.ellelia.flowanalysis.common.core.rules.IRuleEnforcer;
import com.ellelia.flowanalysis.common.core.rules.SimulationBasedRuleEnforcer;
import com.ellelia.flowanalysis.common.core.rules.ViolationDetector;
import com.ellelia.flowanalysis.common.core.rules.presentation.UExpressionDumper;
import com.ellelia.flowanalysis.common.language.IModelMethod;
import com.ellelia.flowanalysis.common.language.UFlags;
import com.ellelia.flowanalysis.common.language.models.ParameterizableMap;
import com.ellelia.flowanalysis.common.util.nls.UFormat;

public class UnreleasedLockRuleEnforcer extends CommonLockRuleEnforcer {

	public UnreleasedLockRuleEnforcer(MultithreadingRuleParameters multiThreadingParams,
	                                  ParameterizableMap parameters, IRuleDescriptor descriptor) {
		super(multiThreadingParams, parameters, descriptor);
		// The integer read here is the nesting depth that getForbiddenLock compares each held
		// lock's depth against.
		_allowedExitingsParameterValue = parameters.getIntegerValue(ALLOWED_EXITINGS_KEY_NAME);
	}

	@Override
	public IPresentationProvider getPresentationProvider(IViolation violation) {
		// Assumes the violation was built by this enforcer; its cause element, which may be null
		// when getCause finds nothing, goes to the presentation as the highlighted cause.
		UnreleasedLockViolation viol = (UnreleasedLockViolation) violation;
		return new PredefinedPresentationProvider(viol, null, viol._cause);
	}

	@Override
	public IPathBuilderListener getPathBuilderListener() {
		return new PathBuilderListener() {
			@Override
			public void pathFinished(FinishedFlowPath path) {
				// Null when the simulation listener is not composite or holds no lock detector;
				// the listener then reports nothing for this path.
				CommonLockRuleState state = getRuleState(path.getFlowPath().getSimulationContext().getListener());

				super.pathFinished(path);

				if (state != null) {
					final FollowingElementsBuilder.FinishedPathIndicator finishingIndicator = path.getFinishingIndicator();
					// A path that hits an application terminator, or ends in an entry point called
					// only by entry points, counts as the whole application ending, which is not
					// treated as a leak.
					boolean bApplicationTermination = (finishingIndicator != null && finishingIndicator == FollowingElementsBuilder.FinishedPathIndicator.ENCOUNTER_TERMINATOR)
					        || pathEndsInsideEntryPoint(path.getFlowPath());
					boolean bViolation = false;
					// A thread terminator is checked first, so it yields a violation even when the
					// path also ends inside an entry point.
					if (finishingIndicator == FollowingElementsBuilder.FinishedPathIndicator.ENCOUNTER_THREAD_TERMINATOR) {
						bViolation = true;
					} else if (!bApplicationTermination) {
						// Otherwise the path must fall off the end of a scope with exactly one
						// call-stack frame left, meaning the outermost simulated method ended
						// without a return.
						bViolation = (path.getFlowPath().getLastPathElement() instanceof IScopeEnd) // no return statement and no termination
						        && path.getFlowPath().getSimulationState().getEnvironment()
						        .getCallsStackVariables().size() == 1;
					}

					// The trimmed path ends at an element with a source location, so both the
					// method lookup and the reported location point at real code.
					FinishedFlowPath newFinishedFlowPath = getFinishedFlowPath(path);
					IModelMethod method = newFinishedFlowPath.getFlowPath().getLastPathElement().getCfgElement()
					        .getCfg().getMethod();
					String sLock = getForbiddenLock(state, method);

					if (bViolation && sLock != null) {
						// The first held lock supplies the optional API note and the position used
						// for the cause; the list is non-empty here because getForbiddenLock
						// returned non-null.
						LockInfo lockInfo = state.getActualLocks().get(0);
						String sMessage = UFormat.format(
						        getDescriptor().getErrorMessagePatterns()[0], new Object[] { sLock });
						int firstLock = lockInfo.getPathPosition();
						if (lockInfo.getApiNote() != null) {
							sMessage = lockInfo.getApiNote() + ": " + sMessage;
						}

						// The position is looked up on the untrimmed path; no violation is
						// reported when that element is itself a lock acquisition.
						if (!(path.getFlowPath().getElementPointer(firstLock)
						        .getPathElement() instanceof IAcquireLockElement)) {
							UnreleasedLockViolation violation = new UnreleasedLockViolation(newFinishedFlowPath,
							        newFinishedFlowPath.getFlowPath().getViolationBeginningPointer(), UnreleasedLockRuleEnforcer.this, sMessage, 'P',
							        getCause(firstLock, state));
							reportViolation(violation);
						}
					}
				}
			}
		};
	}

	/**
	 * Drops trailing elements that have no source location. For example, with size 10 and the last
	 * located element at number 7, elementsToCut is 10 - 7 - 1 = 2 and the rebuilt path keeps 8
	 * elements. If nothing is located, only the first element remains. When nothing needs cutting,
	 * the same object is returned.
	 */
	private FinishedFlowPath getFinishedFlowPath(FinishedFlowPath finishedFlowPath) {
		FlowPath path = finishedFlowPath.getFlowPath();

		IFlowPathElementPointer backPointer = path.getLastElementPointer();
		while (backPointer.getPathElement().getCfgElement().getSourceLocation() == null
		        && backPointer.hasPrevious()) {
			backPointer = backPointer.getPrevious();
		}

		int elementsToCut = path.getSize() - backPointer.getElementNumber() - 1;
		if (elementsToCut == 0) {
			return finishedFlowPath;
		}

		int newPathSize = finishedFlowPath.getFlowPath().getSize() - elementsToCut;
		FlowPath newPath = new FlowPath(finishedFlowPath.getFlowPath().getFirstPathElement());
		IFlowPathElementPointer pointer = finishedFlowPath.getFlowPath().getFirstElementPointer().getNext();
		while ((pointer != null) && (newPath.getSize() < newPathSize)) {
			newPath.appendLast(pointer.getPathElement());
			pointer = pointer.getNext();
		}
		return new FinishedFlowPath(newPath);
	}

	/**
	 * Returns the state of the first lock detector found among the composite's listeners.
	 */
	private CommonLockRuleState getRuleState(ISimulationListener listener) {
		if (listener instanceof CompositeSimulationListener) {
			for (ISimulationListener compositeListener : ((CompositeSimulationListener) listener)
			        .getListeners()) {
				if (compositeListener instanceof CommonLockRuleViolationDetector) {
					return (CommonLockRuleState) ((CommonLockRuleViolationDetector) compositeListener)
					        .getState();
				}
			}
		}
		return null;
	}

	/**
	 * Returns a comma-separated list of held lock expressions to report, or null when none
	 * qualify.
	 */
	private String getForbiddenLock(CommonLockRuleState ruleState, IModelMethod method) {
		if (ruleState.getActualLocks().size() == 0) {
			return null;
		}
		boolean bResult = false;
		// True when at least one call to the method in the call graph has a source location.
		boolean isThereMethodCall = false;
		for (IMethodCall methodCall : getPathBuildingEnvironment().getMethodCallGraph()
		        .getMethodCallsToMethod(method)) {
			if (methodCall.getSourceLocation() != null) {
				isThereMethodCall = true;
				break;
			}
		}
		StringBuilder sb = new StringBuilder();
		String prefix = ""; //$NON-NLS-1$
		for (LockInfo lock : ruleState.getActualLocks()) {
			int depthLevel = getDepthLevel(lock.getPathPosition(), ruleState);
			// With allowedExitings = 1, a lock taken at depth 1 always counts, and one taken at
			// depth 0 counts only when the method has no located callers. A lock at depth 2 never
			// counts.
			if (depthLevel == _allowedExitingsParameterValue
			        || depthLevel < _allowedExitingsParameterValue
			                && !isThereMethodCall) {
				String expressionDump = UExpressionDumper.getPresentationForExpression(ruleState.getPath(), lock.getExpression());
				// A name is skipped when its text already appears in the builder, including when
				// it appears as part of a longer name added earlier.
				if (sb.indexOf(expressionDump) == -1) {
					sb.append(prefix);
					prefix = ", "; //$NON-NLS-1$
					sb.append(expressionDump);
				}
				bResult = true;
			}
		}
		return bResult ? sb.toString() : null;
	}

	/**
	 * Counts method entries minus method exits among the first pathIndex elements of the state's
	 * path. For the path entering, x, entering, lock with pathIndex 3, the result is 2.
	 */
	private int getDepthLevel(int pathIndex, CommonLockRuleState ruleState) {
		int depthLevel = 0;
		int size = 0;
		for (final IPathElement element : ruleState.getPath()) {
			size++;
			if (size > pathIndex) {
				return depthLevel;
			} else if (element instanceof MethodEntering) {
				depthLevel += 1;
			} else if (element instanceof MethodExit) {
				depthLevel -= 1;
			}
		}
		return depthLevel;
	}

	/**
	 * Walks back from the lock position and returns the first element with a source location.
	 * Index 0 is never inspected, and null is returned when nothing qualifies.
	 */
	private IPathElement getCause(int firstLock, CommonLockRuleState ruleState) {
		for (int i = firstLock; i > 0; i--) {
			IPathElement pathElement = ruleState.getPath().getElementPointer(i).getPathElement();
			if (pathElement.getCfgElement().getSourceLocation() != null) {
				return pathElement;
			}
		}
		return null;
	}

	/**
	 * True only when the last element's method is an entry point and every caller in the call
	 * graph is one too; an entry point with no callers also yields true.
	 */
	private boolean pathEndsInsideEntryPoint(FlowPath path) {
		IModelMethod currentMethod = path.getLastPathElement().getCfgElement().getCfg().getMethod();
		if (!UFlags.isEntryPoint(currentMethod.getFlags())) {
			return false;
		}

		for (IModelMethod methodCaller : getPathBuildingEnvironment().getMethodCallGraph()
		        .getMethodsCallingMethod(currentMethod)) {
			if (!UFlags.isEntryPoint(methodCaller.getFlags())) {
				return false;
			}
		}

		return true;
	}

	@Override
	protected ViolationDetector createViolationDetector(SimulationBasedRuleEnforcer.RuleState state) {
		return new CommonLockRuleViolationDetector(state);
	}

	/**
	 * The maximum nesting depth at which a lock still held at path end is reported, as applied in
	 * getForbiddenLock.
	 */
	private final int _allowedExitingsParameterValue;
	public static final String ALLOWED_EXITINGS_KEY_NAME = "allowedExitings";                                            //$NON-NLS-1$

	/**
	 * Carries the cause element that getPresentationProvider hands to the presentation.
	 */
	private class UnreleasedLockViolation extends Violation {
		private static final long serialVersionUID = -9107930620473965560L;

		private final IPathElement _cause;

		public UnreleasedLockViolation(FinishedFlowPath path,
				IFlowPathElementPointer beginningPointer, IRuleEnforcer ruleEnforcer,
				String sErrorMessagePattern, char cViolationHeaderLocationDescriptorType, IPathElement cause)
		{
			super(path, beginningPointer, ruleEnforcer, sErrorMessagePattern,
					cViolationHeaderLocationDescriptorType);
			_cause = cause;
		}
	}

}
