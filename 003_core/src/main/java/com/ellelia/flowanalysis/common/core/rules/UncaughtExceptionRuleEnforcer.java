/*
 * Reports paths that leave a method which must not throw while an exception is still uncaught.
 * When each path finishes, the listener checks the method and scans the path for a throw not
 * followed by a catch-parameter scope. It then trims the path to end at that throw and reports a
 * violation with a message. Aggressive mode, the destructor and entry-point flags, and the
 * notThrowingMethods parameter (made into a matcher in the constructor) decide which methods
 * count.
 */
package com.ellelia.flowanalysis.common.core.rules;

import com.ellelia.flowanalysis.common.cfg.element.IPathElement;
import com.ellelia.flowanalysis.common.cfg.element.IScopeStart;
import com.ellelia.flowanalysis.common.cfg.element.IThrowStatement;
import com.ellelia.flowanalysis.common.cfg.expression.scope.CatchBlockParameterScope;
import com.ellelia.flowanalysis.common.cfg.expression.scope.VariableVisibilityScope;
import com.ellelia.flowanalysis.common.core.FAExtensions;
import com.ellelia.flowanalysis.common.core.analyser.FinishedFlowPath;
import com.ellelia.flowanalysis.common.core.analyser.FlowPath;
import com.ellelia.flowanalysis.common.core.analyser.IFlowPathElementPointer;
import com.ellelia.flowanalysis.common.core.analyser.IFlowPathIterator;
import com.ellelia.flowanalysis.common.core.analyser.IPathBuilderListener;
import com.ellelia.flowanalysis.common.core.analyser.PathBuilderListener;
import com.ellelia.flowanalysis.common.core.ruleengine.Violation;
import com.ellelia.flowanalysis.common.language.IModelGeneralType;
import com.ellelia.flowanalysis.common.language.IModelMethod;
import com.ellelia.flowanalysis.common.language.UFlags;
import com.ellelia.flowanalysis.common.language.matchers.AbstractMethodMatcher;
import com.ellelia.flowanalysis.common.language.models.IElementInfo;
import com.ellelia.flowanalysis.common.language.models.ModelAspectId;
import com.ellelia.flowanalysis.common.language.models.ParameterizableMap;
import com.ellelia.flowanalysis.common.language.models.UElementInfo;
import com.ellelia.flowanalysis.common.util.nls.UFormat;
import com.ellelia.xtest.common.containers.Pair;

import java.util.List;

public class UncaughtExceptionRuleEnforcer extends TraverseAllPathsBeginWithMethodLeaderRuleEnforcer {

	private final AbstractMethodMatcher<?> nonThrowingMethodsMather;

	public UncaughtExceptionRuleEnforcer(ParameterizableMap parameters, IRuleDescriptor descriptor) {
		super(parameters, descriptor);

		List<IElementInfo> nonThrowingMethodsList = parameters.getListValue("notThrowingMethods"); //$NON-NLS-1$
		nonThrowingMethodsMather = UElementInfo.composeMethodMatcher(ModelAspectId.NOT_THROWING_METHODS,
				nonThrowingMethodsList, null, "", FAExtensions.getXmlModelElementFactory()); //$NON-NLS-1$
	}

	@Override
	public IPathBuilderListener getPathBuilderListener() {
		return new PathBuilderListener() {

			@Override
			public void pathFinished(FinishedFlowPath path) {
				FlowPath flowPath = path.getFlowPath();
				IModelMethod method = flowPath.getFirstPathElement().getCfgElement().getCfg().getMethod();

				if (!isInMethodThatCannotThrow(method)) {
					return;
				}

				Pair<IModelGeneralType, Integer> thrownType = findUncaughtTypeName(flowPath);

				if (thrownType.getFirst() == null) {
					return;
				}

				String sMessage = constructMessage(method, thrownType.getFirst());

				// The reported path is cut at the throw's position, so the violation ends where
				// the uncaught exception begins.
				flowPath = getFinishedFlowPath(path, thrownType.getSecond());
				Violation violation = new Violation(flowPath, flowPath.getViolationBeginningPointer(),
						UncaughtExceptionRuleEnforcer.this, sMessage, 'P');

				reportViolation(violation);
			}

		};
	}

	/**
	 * Copies the first element, then appends the following elements while the copy's size is below
	 * newPathSize, stopping early if the original path ends.
	 */
	private FlowPath getFinishedFlowPath(FinishedFlowPath finishedFlowPath, int newPathSize) {
		FlowPath newPath = new FlowPath(finishedFlowPath.getFlowPath().getFirstPathElement());
		IFlowPathElementPointer pointer = finishedFlowPath.getFlowPath().getFirstElementPointer().getNext();

		while (pointer != null && newPath.getSize() < newPathSize) {
			newPath.appendLast(pointer.getPathElement());
			pointer = pointer.getNext();
		}

		return newPath;
	}

	@Override
	protected ViolationDetector createViolationDetector(RuleState state) {
		// This is an anonymous subclass with no overrides, so the base detector's traversal is
		// used unchanged.
		return new TraverseAllPathsBeginWithMethodLeaderViolationDetector(state) {};
	}

	private boolean isInMethodThatCannotThrow(IModelMethod method) {

		// In aggressive mode every method is treated as one that must not throw, so every path is
		// checked.
		if (isAggressiveMode()) {
			return true;
		}
		
		if (UFlags.isDestructor(method.getFlags())) {
			return true;
		}
		
		if(UFlags.isEntryPoint(method.getFlags())) {
			return true;
		}
		
		if (nonThrowingMethodsMather.match(method)) {
			return true;
		}
		
		return false;
	}

	private Pair<IModelGeneralType, Integer> findUncaughtTypeName(FlowPath flowPath) {
		IFlowPathIterator iterator = flowPath.iterator();
		IModelGeneralType thrownType = null;

		// i is the 1-based position of the recorded throw, or -1 while none is recorded. Only the
		// first throw is kept until a catch-parameter scope starts and clears it. Example: a throw
		// at 3, a catch scope at 5 and a throw at 7 give the second throw's type and 7.
		int i = -1;
		int index = 0;
		while (iterator.hasNext()) {
			index++;
			IPathElement element = iterator.next();

			if (thrownType == null && element instanceof IThrowStatement) {
				thrownType = ((IThrowStatement) element).getThrownValue().getType();
				i = index;
			} else if (element instanceof IScopeStart) {
				IScopeStart scopeStart = (IScopeStart) element;
				VariableVisibilityScope scope = scopeStart.getScope();
				if (scope instanceof CatchBlockParameterScope) {
					i = -1;
					thrownType = null;
				}
			}
		}

		return new Pair<>(thrownType, i);
	}

	private String constructMessage(IModelMethod method, IModelGeneralType thrownType) {
		// A void thrown type uses the second pattern with only the method name; otherwise the
		// first pattern also gets the short class name.
		if (thrownType.isVoid()) {
			return UFormat.format(getDescriptor().getErrorMessagePatterns()[1], method.getName());
		}

		return UFormat.format(getDescriptor().getErrorMessagePatterns()[0], getClassName(thrownType), method.getName());
	}

	private String getClassName(IModelGeneralType thrownType) {
		String fullName = thrownType.getName();
		// lastIndexOf gives -1 when there is no dot, so +1 keeps the whole name; a.b.Err becomes
		// Err.
		int lastPoint = fullName.lastIndexOf(".") + 1; //$NON-NLS-1$
		return fullName.substring(lastPoint, fullName.length());
	}
}
