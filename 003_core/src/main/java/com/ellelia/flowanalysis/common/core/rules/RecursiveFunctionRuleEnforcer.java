/*
 * Reports a method that, on some path starting in it, enters itself again. The detector checks
 * each method entry against the method owning the path's first element. Matching entries, or the
 * nearest enclosing entry that has a source location, are gathered into one shared violation path,
 * each followed by a matching synthetic exit. After paths are built, that collected path becomes
 * one violation naming the method. The collected path is cleared when a suspicious point's
 * analysis finishes.
 */
package com.ellelia.flowanalysis.common.core.rules;

import com.ellelia.flowanalysis.common.cfg.element.IControlFlowElement;
import com.ellelia.flowanalysis.common.cfg.element.IPathElement;
import com.ellelia.flowanalysis.common.cfg.element.MethodEntering;
import com.ellelia.flowanalysis.common.cfg.element.MethodExit;
import com.ellelia.flowanalysis.common.core.analyser.FlowPath;
import com.ellelia.flowanalysis.common.core.analyser.IFlowPathIterator;
import com.ellelia.flowanalysis.common.core.analyser.IPresentationProvider;
import com.ellelia.flowanalysis.common.core.analyser.MultiplePathsWithSameCausePresentationProvider;
import com.ellelia.flowanalysis.common.core.analyser.pathbuilder.CallStack;
import com.ellelia.flowanalysis.common.core.ruleengine.IViolation;
import com.ellelia.flowanalysis.common.core.ruleengine.Violation;
import com.ellelia.flowanalysis.common.language.IModelMethod;
import com.ellelia.flowanalysis.common.language.models.ParameterizableMap;
import com.ellelia.flowanalysis.common.util.nls.UFormat;

public class RecursiveFunctionRuleEnforcer extends TraverseAllPathsBeginWithMethodLeaderRuleEnforcer {

	/**
	 * Shared by all paths of the current suspicious point, created on the first recursive entry
	 * found, and null when none has been found.
	 */
	private FlowPath _violationPath = null;

	public RecursiveFunctionRuleEnforcer(ParameterizableMap params, IRuleDescriptor descriptor) {
		super(params, descriptor);
	}

	@Override
	protected ViolationDetector createViolationDetector(RuleState state) {
		return new RecursiveFunctionViolationDetector(state);
	}

	@Override
	public IPresentationProvider getPresentationProvider(IViolation violation) {
		return new MultiplePathsWithSameCausePresentationProvider(violation.getPath());
	}

	/**
	 * Runs after the superclass has built all paths, so every recursive entry collected across
	 * them ends up in this single violation.
	 */
	@Override
	protected void postBuildPaths() {
		super.postBuildPaths();
		if (_violationPath == null) {
			return;
		}
		String sName = _violationPath.getFirstPathElement().getCfgElement().getCfg().getMethod().getName();
		String sMessage = UFormat.format(getDescriptor().getErrorMessagePatterns()[0], sName);
		Violation violation = new Violation(_violationPath, _violationPath.getViolationBeginningPointer(), this, sMessage,
				'P');
		reportViolation(violation);
	}

	@Override
	public void notifySuspiciousPointAnalysisFinished(IControlFlowElement suspiciousPoint) {
		super.notifySuspiciousPointAnalysisFinished(suspiciousPoint);
		_violationPath = null;
	}

	private final class RecursiveFunctionViolationDetector extends TraverseAllPathsBeginWithMethodLeaderViolationDetector {

		RecursiveFunctionViolationDetector(RuleState ruleState) {
			super(ruleState);
		}

		private boolean contains(FlowPath path, IPathElement element) {
			IFlowPathIterator it = path.iterator();
			while (it.hasNext()) {
				if (element.equals(it.next())) {
					return true;
				}
			}
			return false;
		}

		@Override
		public boolean preSimulation(IPathElement element) {
			if (element instanceof MethodEntering) {
				MethodEntering methodEntering = (MethodEntering) element;
				IModelMethod method = getPath().getFirstPathElement().getCfgElement().getCfg().getMethod();
				if (method.equals(methodEntering.getTargetMethod())) {
					// An entry without a source location is replaced by the innermost call-stack
					// entry that has one; if none has one, the entry is not recorded.
					methodEntering = getLastEnterWithSourceLocation(getPath(), methodEntering);
					if (methodEntering == null) {
						return super.preSimulation(element);
					}
					if (_violationPath == null) {
						_violationPath = FlowPath.createPathWithInitializedPathBuildingContext(getPath().getFirstPathElement());
					}
					// The membership test avoids adding the same entry twice when several paths
					// pass through it; each recorded entry is paired with a new exit for the same
					// call and target.
					if (!contains(_violationPath, element)) {
						_violationPath.addLast(methodEntering);
						_violationPath.addLast(new MethodExit(methodEntering.getMethodCall(), methodEntering.getTargetMethod()));
					}
				}
			}
			return super.preSimulation(element);
		}
	}

	/**
	 * Returns the given entry if it has a source location; otherwise it scans the forward call
	 * stack from its top index down to zero and returns the first entry with one, or null if there
	 * is none.
	 */
	public static MethodEntering getLastEnterWithSourceLocation(FlowPath path, MethodEntering entering) {
		if (entering.getCfgElement().getSourceLocation() != null) {
			return entering;
		}
		CallStack callStack = path.getForwardContext().getCallStack();
		for (int i = callStack.size() - 1; i >= 0; i--) {
			if (callStack.get(i).getCfgElement().getSourceLocation() != null) {
				return (MethodEntering) callStack.get(i);
			}
		}
		return null;
	}
}
