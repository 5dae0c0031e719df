/*
 * Reports std::exception-derived objects that are constructed and then leave scope or reach a
 * terminator method without being thrown. The suspicious-point matcher starts tracking an object's
 * region when a constructor of such a type exits. The detector then follows that region along the
 * path. It clears tracking when the object is thrown or handed to a method without a CFG, spreads
 * it through returns and flagged calls, and reports at scope ends in the outermost frame or on
 * entering a terminator method. The state flag _shouldExit, set when a tracked value is returned,
 * turns off scope-end checks until a later method exit clears it.
 */
package com.ellelia.flowanalysis.cpp.core.analysis.rules;

import com.ellelia.flowanalysis.common.cfg.element.IMethodCall;
import com.ellelia.flowanalysis.common.cfg.element.IPathElement;
import com.ellelia.flowanalysis.common.cfg.element.IReturnStatement;
import com.ellelia.flowanalysis.common.cfg.element.IScopeEnd;
import com.ellelia.flowanalysis.common.cfg.element.IThrowStatement;
import com.ellelia.flowanalysis.common.cfg.element.MethodEntering;
import com.ellelia.flowanalysis.common.cfg.element.MethodExit;
import com.ellelia.flowanalysis.common.cfg.expression.ILValue;
import com.ellelia.flowanalysis.common.cfg.expression.IScopedVariable;
import com.ellelia.flowanalysis.common.cfg.expression.ISimpleExpression;
import com.ellelia.flowanalysis.common.cfg.expression.ITyped;
import com.ellelia.flowanalysis.common.cfg.expression.lvalue.PointerDeref;
import com.ellelia.flowanalysis.common.cfg.expression.lvalue.named.scoped.LocalVariable;
import com.ellelia.flowanalysis.common.core.analyser.FinishedFlowPath;
import com.ellelia.flowanalysis.common.core.analyser.FlowPath;
import com.ellelia.flowanalysis.common.core.analyser.IPresentationProvider;
import com.ellelia.flowanalysis.common.core.analyser.PredefinedPresentationProvider;
import com.ellelia.flowanalysis.common.core.analyser.pathbuilder.CallStack;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.CompoundRegion;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.Region;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.USimulationState;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.USimulationStateReading;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.internal.IMethodVariables;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.internal.MethodVariables;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.internal.ScopeVariables;
import com.ellelia.flowanalysis.common.core.repository.Configuration;
import com.ellelia.flowanalysis.common.core.ruleengine.IViolation;
import com.ellelia.flowanalysis.common.core.ruleengine.Violation;
import com.ellelia.flowanalysis.common.core.rules.IRuleDescriptor;
import com.ellelia.flowanalysis.common.core.rules.SimulationBasedRuleEnforcer;
import com.ellelia.flowanalysis.common.core.rules.SuspiciousPointMatcher;
import com.ellelia.flowanalysis.common.core.rules.TrackedSet;
import com.ellelia.flowanalysis.common.core.rules.ViolationDetector;
import com.ellelia.flowanalysis.common.core.rules.forward.ForwardRuleEnforcer;
import com.ellelia.flowanalysis.common.core.rules.forward.ForwardSuspiciousPointMatcher;
import com.ellelia.flowanalysis.common.core.rules.forward.ForwardViolationDetector;
import com.ellelia.flowanalysis.common.core.rules.presentation.UExpressionDumper;
import com.ellelia.flowanalysis.common.language.IModelMethod;
import com.ellelia.flowanalysis.common.language.IModelPackage;
import com.ellelia.flowanalysis.common.language.IModelType;
import com.ellelia.flowanalysis.common.language.models.ParameterizableMap;
import com.ellelia.flowanalysis.common.util.nls.UFormat;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class StdExceptionRuleEnforcer extends ForwardRuleEnforcer {

	public StdExceptionRuleEnforcer(ParameterizableMap parameters, IRuleDescriptor descriptor) {
		super(parameters, descriptor);
	}

	/**
	 * The returned detector casts getState() to StdExceptionRuleState, so it relies on
	 * createRuleState below supplying that type.
	 */
	@Override
	protected ViolationDetector createViolationDetector(RuleState state) {
		return new StdExceptionDetector(state);
	}

	private final class StdExceptionDetector extends ForwardViolationDetector {

		protected StdExceptionDetector(RuleState ruleState) {
			super(ruleState);
		}

		/**
		 * Clears _shouldExit at the first MethodExit whose neighbouring element one from the path
		 * end is not a MethodEntering, so scope-end checks resume once the returning method has
		 * been left.
		 */
		@Override
		public void postSimulation(IPathElement element) {
			super.postSimulation(element);
			final StdExceptionRuleState state = (StdExceptionRuleState)getState();
			boolean bPreviousElementIsMethodEntering = getPath().getPathElementFromEnd(1) instanceof MethodEntering;
			
			if (element instanceof MethodExit && !bPreviousElementIsMethodEntering && state._shouldExit) {
				state._shouldExit = false;
			}
		}
		
		/**
		 * Handles three call cases in order: terminator targets report at once, calls whose target
		 * carries a bit of the flag mask copy tracking from the first argument's pointee to the
		 * target object, and calls with no CFG drop tracking entirely.
		 */
		private void handleMethodEntering(MethodEntering element) {
			IMethodCall methodCall = element.getMethodCall();
			
			// A terminator descriptor means the path ends here, so any tracked object still alive
			// in the call stack is reported through violate().
			if(StdExceptionRuleEnforcer.this.getPathBuildingEnvironment().getTerminatorDescriptor(element.getTargetMethod()) != null) {
				violate();
			}
			
			boolean isEmptyMethod = !Configuration.isCfgAvailable(methodCall.getTargetMethod());
			
			if ((methodCall.getTargetMethod().getFlags() & 0x300000000000L) != 0) {
				
				ITyped targetObject = methodCall.getTargetObject();
				// A local target with an available CFG returns early with no tracking copied, so
				// propagation happens only for other targets or calls without a CFG.
				if (targetObject instanceof LocalVariable && !isEmptyMethod) {
					return;
				}
				
				// Reads parameters[0], so this branch relies on every flagged call having at least
				// one parameter.
				ISimpleExpression[] parameters = methodCall.getParameters();
				if (targetObject instanceof ILValue && parameters[0] instanceof ILValue) {
					Region targetObjectRegion = USimulationStateReading.getRegion(getPath().getSimulationState(), (ILValue)targetObject);
					PointerDeref pointerDeref = PointerDeref.get((ILValue) parameters[0]);
					Region parameterDerefRegion = USimulationStateReading.getRegion(getPath().getSimulationState(), pointerDeref);
		
					// Tracking flows one way only, from the region the argument points to onto the
					// target object.
					if (getState().getDefaultTrackedSet().contains(parameterDerefRegion)) {
						getState().getDefaultTrackedSet().add(targetObjectRegion);
					}
				}
				return;
			}
			
			//IMPORTANT If generated cfg has no code we just clear the tracked set if a tracked value was passed
			if(isEmptyMethod) {
				for(ISimpleExpression param : methodCall.getParameters()) {
					if(param instanceof ILValue) {
						Region region = USimulationStateReading.getRegion(getPath().getSimulationState(), (ILValue)param);
						Region regionDeref = USimulationStateReading.getRegion(getPath().getSimulationState(), PointerDeref.get((ILValue)param));
						
						// Both the argument's own region and the region it points to are checked,
						// so passing either a tracked object or a pointer to it counts. A match
						// clears the whole tracked set, not just the matching region.
						if (getState().getDefaultTrackedSet().contains(region) ||
							getState().getDefaultTrackedSet().contains(regionDeref)) {
							getState().getDefaultTrackedSet().clear();
						}
					}
				}
			}

		}
		
		/**
		 * Throwing the tracked object, or a pointer to it, clears the tracked set so no violation
		 * is raised for it later.
		 */
		private void handleThrowStatement(IThrowStatement throwStatement) {
			ITyped thrownValue = throwStatement.getThrownValue();
			if (thrownValue instanceof ILValue) {
				ILValue lValue = (ILValue) thrownValue;
				Region valueRegion = USimulationStateReading.getRegion(getState().getSimulationState(), lValue);
				Region valuePointerRegion = USimulationStateReading.getRegion(getState().getSimulationState(), lValue.getPointerDeref());

				// Each lookup gets a fresh visited set because isTrackedSetContainRegion uses that
				// set to stop revisiting regions within one search.
				if (isTrackedSetContainRegion(new HashSet<Region>(), getState().getDefaultTrackedSet(), valueRegion)
						|| isTrackedSetContainRegion(new HashSet<Region>(), getState().getDefaultTrackedSet(), valuePointerRegion)) {
					getState().getDefaultTrackedSet().clear();
				}
			}
		}

		/**
		 * When the returned value or its pointee is tracked, the other of the two is also added,
		 * so the caller keeps tracking whichever one it receives. _shouldExit is set so scope ends
		 * met while leaving the method are not reported.
		 */
		private void handleReturnStatement(IReturnStatement returnStatement) {
			ISimpleExpression returnedValue = returnStatement.getReturnedValue();
			if (returnedValue instanceof ILValue) {
				StdExceptionRuleState state = (StdExceptionRuleState) getState();
				Region region = USimulationStateReading.getRegion(getPath().getSimulationState(), (ILValue) returnedValue);
				Region regionDeref = USimulationStateReading.getRegion(getPath().getSimulationState(), PointerDeref.get((ILValue) returnedValue));

				if (isTrackedSetContainRegion(new HashSet<Region>(), state.getDefaultTrackedSet(), region)) {
					state._shouldExit = true;
					state.getDefaultTrackedSet().add(regionDeref);
				} else if (isTrackedSetContainRegion(new HashSet<Region>(), state.getDefaultTrackedSet(), regionDeref)) {
					state._shouldExit = true;
					state.getDefaultTrackedSet().add(region);
				}
			}
		}

		/**
		 * Scope ends are checked only when the call stack is empty, that is in the outermost
		 * method of the path. Every tracked member of the closing scope is reported, so one scope
		 * end can raise several violations.
		 */
		private void handleScopeEnd(IScopeEnd scopeEnd) {
			CallStack callStack = getPath().getForwardContext().getCallStack();

			if (callStack.size() == 0) {
				IScopedVariable[] variables = scopeEnd.getScope().getMembers();
				for (IScopedVariable iScopedVariable : variables) {
					Region valueRegion = USimulationState.getRegion(getState().getSimulationContext(), iScopedVariable);
					if (getState().getDefaultTrackedSet().contains(valueRegion)) {
						violate(UExpressionDumper.getPresentationForExpression(getPath(), iScopedVariable));
					}
				}
			}
		}

		/**
		 * Method entering, throw and return are handled whatever the value of _shouldExit. Only
		 * the scope-end check is skipped while the flag is set.
		 */
		@Override
		public boolean preSimulation(IPathElement element) {
			StdExceptionRuleState state = (StdExceptionRuleState) getState();
			
			if (element instanceof MethodEntering) {
				handleMethodEntering((MethodEntering)element);
			} else if (element instanceof IThrowStatement) {
				handleThrowStatement((IThrowStatement) element);
			} else if (element instanceof IReturnStatement) {
				handleReturnStatement((IReturnStatement) element);
			} else if (!state._shouldExit) {
				if (element instanceof IScopeEnd) {
					handleScopeEnd((IScopeEnd) element);
				}
			}

			return super.preSimulation(element);
		}

		/**
		 * Recursively searches a region and, for a CompoundRegion, its sub-regions for a tracked
		 * entry. The visited set stops repeated visits on cyclic region graphs. A null region
		 * gives false.
		 */
		private boolean isTrackedSetContainRegion(Set<Region> visitedRegions, TrackedSet trackedSet, Region region) {
			if (region == null) {
				return false;
			}

			if (visitedRegions.contains(region)) {
				return false;
			}

			visitedRegions.add(region);

			if (trackedSet.contains(region)) {
				return true;
			}

			if (region instanceof CompoundRegion) {
				Collection<Region> subRegions = ((CompoundRegion) region).getSubRegions();
				// Each sub-region is examined in turn until one is found tracked.
				for (Region iterator : subRegions) {
					if (visitedRegions.contains(iterator)) {
						return true;
					}

					if (isTrackedSetContainRegion(visitedRegions, trackedSet, iterator)) {
						return true;
					}
				}

			}

			return false;
		}

		/**
		 * Walks the call-stack frames and checks only the last variable scope of each
		 * MethodVariables frame. It reports the first tracked variable it finds and returns, so at
		 * most one violation is raised per call. If nothing is tracked, nothing is reported.
		 */
		private void violate() {

			List<IMethodVariables> callsStackVariables = getPath().getSimulationState().getEnvironment()
					.getCallsStackVariables();

			for (IMethodVariables methodVariable : callsStackVariables) {
				if (methodVariable instanceof MethodVariables) {
					MethodVariables variables = (MethodVariables) methodVariable;
					ScopeVariables scope = variables.getLastVariableScope();

					for (IScopedVariable scopedVariable : scope.getScope().getMembers()) {

						Region valueRegion = USimulationState.getRegion(getState().getSimulationContext(), scopedVariable);
						if (getState().getDefaultTrackedSet().contains(valueRegion)) {
							violate(UExpressionDumper.getPresentationForExpression(getPath(), scopedVariable));
							return;
						}
					}
				}
			
			}
		}

		private void violate(String sValueName) {
			// The first error message pattern gets the variable's presentation as its single
			// argument.
			String sMessage = UFormat.format(StdExceptionRuleEnforcer.this.getDescriptor().getErrorMessagePatterns()[0], new Object[] {sValueName});

			FinishedFlowPath path = new FinishedFlowPath(getState().getPath());
			Violation violation = new Violation(path, path.getFlowPath().getViolationBeginningPointer(),
					StdExceptionRuleEnforcer.this, sMessage, 'P');
			violate(violation);
		}
	}

	/**
	 * Marks each constructor exit accepted by canBeSuspiciousPoint as a starting point by tracking
	 * the constructed object's region and turning on the violation search.
	 */
	private final class StdExceptionSP extends ForwardSuspiciousPointMatcher {

		protected StdExceptionSP(RuleState ruleState) {
			super(ruleState);
		}

		@Override
		public void postSimulation(IPathElement element) {
			super.postSimulation(element);
			if (element instanceof MethodExit && StdExceptionRuleEnforcer.this.canBeSuspiciousPoint(element)) {
				ITyped value = ((MethodExit) element).getMethodCall().getTargetObject();
				// Only lvalue targets give a region that can be tracked; other targets are
				// skipped.
				if (value instanceof ILValue) {
					Region region = USimulationStateReading.getRegion(getSimulationContext().getSimulationState(), (ILValue) value);
					getState().getDefaultTrackedSet().add(region);
					getState().activateViolationSearch();
				}
			}
		}
	}

	/**
	 * Adds the _shouldExit flag to the base rule state. The detector sets it on a tracked return
	 * and clears it on a later method exit.
	 */
	private final class StdExceptionRuleState extends RuleState {

		private boolean _shouldExit;

		public StdExceptionRuleState(FlowPath path, ITrackedSetFactory trackedSetFactory) {
			super(path, trackedSetFactory);
		}
	}

	@Override
	protected SuspiciousPointMatcher createSuspiciousPointMatcher(RuleState state) {
		return new StdExceptionSP(state);
	}
	
	@Override
	protected IPresentationProvider createPresentationProvider(IViolation violation) {
		return new PredefinedPresentationProvider(violation, null, violation.getBeginning().getPathElement(), null, null, true, false);
	}

	/**
	 * Must return StdExceptionRuleState because the detector casts the state to this type.
	 */
	@Override
	protected RuleState createRuleState(FlowPath startingPath, ITrackedSetFactory trackedSetFactory) {
		return new StdExceptionRuleState(startingPath, trackedSetFactory);
	}

	/**
	 * Accepts only a MethodExit of a constructor for a type based on std::exception whose target
	 * object is an lvalue. Any other element returns false.
	 */
	@Override
	public boolean canBeSuspiciousPointImpl(IPathElement element) {
		if (element instanceof MethodExit) {
			IMethodCall methodCall = ((MethodExit)element).getMethodCall();
			IModelMethod method = methodCall.getTargetMethod();
			
			if(method.isConstructor() && isBasesdOnStdException(method.getDeclaringType(), method.getParameterGeneralTypes().length)) {
				return methodCall.getTargetObject() instanceof ILValue;
			}
		}
		
		return false;
	}
	
	//TO CONSIDER : Result cache should be implemented on base IModelType
	private boolean isBasesdOnStdException(IModelType modeltype, int parametersCount) {
		if(modeltype == null) {
			return false;
		}
		
		if(isStdExceptionType(modeltype) && parametersCount == 0) {
			return true;
		}
	
		for (IModelType subType : modeltype.getAllSupertypes()) {
			if(isStdExceptionType(subType)) {
				return true;
			}
		}
		
		return false;
	}
	
	private boolean isStdExceptionType(IModelType modeltype) {
		if(modeltype == null) {
			return false;
		}
		
		IModelPackage modelPackage = modeltype.getPackage();
		// A null package makes the type not match.
		return modelPackage != null && modelPackage.getName().equals("std") && modeltype.getName().equals("exception");
	}
}
