/*
 * Reports finalizer code that reaches into objects through globals or through fields of the
 * finalized object. When simulation passes the leader of a finalizer method (non-static, the
 * configured name, no parameters), the region of the `this` object is added to tracking. The usage
 * detector then counts a global variable, or a field access whose root region is tracked, as a
 * violation. Values that point at a region are followed by copying that region, so tracking
 * spreads along references. Types rejected by shouldReportViolationForType are tracked further
 * instead of reported.
 */
package com.ellelia.flowanalysis.common.core.rules.forward;

import com.ellelia.flowanalysis.common.cfg.element.IControlFlowElement;
import com.ellelia.flowanalysis.common.cfg.element.IPathElement;
import com.ellelia.flowanalysis.common.cfg.expression.ILValue;
import com.ellelia.flowanalysis.common.cfg.expression.lvalue.FieldAccess;
import com.ellelia.flowanalysis.common.cfg.expression.lvalue.named.GlobalVariable;
import com.ellelia.flowanalysis.common.cfg.expression.value.Value;
import com.ellelia.flowanalysis.common.cfg.factory.IDefaultValuesFactory;
import com.ellelia.flowanalysis.common.cfg.utils.UControlFlowElement;
import com.ellelia.flowanalysis.common.cfg.visitor.LValueTraverser;
import com.ellelia.flowanalysis.common.core.analyser.IPresentationProvider;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.Environment;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.Region;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.ScalarRegion;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.internal.IMethodVariables;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.internal.RegionAssignmentInfo;
import com.ellelia.flowanalysis.common.core.ruleengine.IViolation;
import com.ellelia.flowanalysis.common.core.rules.DefaultPresentationProviderWithPointVariable;
import com.ellelia.flowanalysis.common.core.rules.IRuleDescriptor;
import com.ellelia.flowanalysis.common.core.rules.SimulationBasedRuleEnforcer;
import com.ellelia.flowanalysis.common.core.rules.SuspiciousPointMatcher;
import com.ellelia.flowanalysis.common.core.rules.ViolationDetector;
import com.ellelia.flowanalysis.common.core.rules.matchers.IMethodCallMatcher;
import com.ellelia.flowanalysis.common.language.IModelGeneralType;
import com.ellelia.flowanalysis.common.language.IModelMethod;
import com.ellelia.flowanalysis.common.language.IModelType;
import com.ellelia.flowanalysis.common.language.UFlags;
import com.ellelia.flowanalysis.common.language.matchers.AbstractMethodMatcher;
import com.ellelia.flowanalysis.common.language.models.ParameterizableMap;
import com.ellelia.xtest.common.matchers.ExactMatcher;
import com.ellelia.xtest.common.matchers.ISimpleMatcher;

public class ManagedResourceInFinalizerRuleEnforcer extends IncorrectUsageRuleEnforcer {

	/**
	 * Returned unchanged from getDescriptor.
	 */
	private final IRuleDescriptor _descriptor;
	/**
	 * Shared by the suspicious-point check and the leader matcher, so both use the same finalizer
	 * definition.
	 */
	private final AbstractMethodMatcher _finalizerMatcher;

	public ManagedResourceInFinalizerRuleEnforcer( ParameterizableMap params,
			IRuleDescriptor descriptor,
			IDefaultValuesFactory defaultValuesFactory,
			String sFinalizerMethodName) {
		// Uses the default-value guide, so comparisons of a field with its default value only
		// visit right-hand-side parent lvalues.
		super(params, new LValueTraverser(new IgnoreComparingWithDefaultValue(defaultValuesFactory)),
				IMethodCallMatcher.FALSE_MATCHER);
		_descriptor = descriptor;
		_finalizerMatcher = createFinalizerMatcher(sFinalizerMethodName);
	}

	@Override
	public IRuleDescriptor getDescriptor() {
		return _descriptor;
	}

	@Override
	public IPresentationProvider getPresentationProvider( IViolation violation) {
		return new DefaultPresentationProviderWithPointVariable(violation);
	}

	public static AbstractMethodMatcher createFinalizerMatcher(String sFinalizerMethodName) {
		return new FinalizerMatcher(sFinalizerMethodName);
	}

	@Override
	protected SuspiciousPointMatcher createSuspiciousPointMatcher( SimulationBasedRuleEnforcer.RuleState ruleState) {
		return new FinalizerLeaderMatcher(ruleState, _finalizerMatcher);
	}

	@Override
	protected ViolationDetector createViolationDetector( SimulationBasedRuleEnforcer.RuleState ruleState) {
		return new ManagedResourceUsageDetector(ruleState, this);
	}

	/**
	 * A type with no simple type is never reported; otherwise the decision goes to the model-type
	 * overload.
	 */
	protected boolean shouldReportViolationForType( IModelGeneralType generalType) {
		IModelType type = generalType.getSimpleType();
		if (type == null) {
			return false;
		}
		return shouldReportViolationForType(type);
	}

	protected boolean shouldReportViolationForType( IModelType modelType) {
		return true;
	}

	/**
	 * Matches by exact name, and only instance methods with zero parameters.
	 */
	private static class FinalizerMatcher extends AbstractMethodMatcher<Object> {

		private final ISimpleMatcher _finalizerNameMatcher;

		public FinalizerMatcher( String sFinalizerMethodName) {
			_finalizerNameMatcher = new ExactMatcher(sFinalizerMethodName);
		}

		public boolean match( IModelMethod method, IModelType type) {
			return !UFlags.isStatic(method.getFlags()) &&
					_finalizerNameMatcher.matches(method.getName())
					&& (method.getParameterGeneralTypes().length == 0);
		}

		public String getStringRepresentation() {
			return _finalizerNameMatcher.toString();
		}

	}

	/**
	 * A suspicious point is the first element of a method that the finalizer matcher accepts.
	 */
	@Override
	public boolean canBeSuspiciousPointImpl(IPathElement element) {
		IControlFlowElement cfgElement = element.getCfgElement();
		return UControlFlowElement.isMethodLeader(cfgElement)
				&& _finalizerMatcher.match(cfgElement.getCfg().getMethod());
	}

	/**
	 * Seeds tracking with the receiver of the finalizer once its leader has been simulated.
	 */
	private class FinalizerLeaderMatcher extends ForwardSuspiciousPointMatcher {

		private final AbstractMethodMatcher _finalizerMatcher;

		public FinalizerLeaderMatcher( SimulationBasedRuleEnforcer.RuleState state, AbstractMethodMatcher finalizerMatcher) {
			super(state);
			_finalizerMatcher = finalizerMatcher;
		}

		@Override
		public void postSimulation( IPathElement element) {
			// Each lookup step may give null; tracking is added only when environment, call-stack
			// frame and target object region all exist.
			if (ManagedResourceInFinalizerRuleEnforcer.this.canBeSuspiciousPoint(element)) {
				Environment environment = this.getState().getSimulationState().getEnvironment();
				if (environment != null) {
					IMethodVariables variables = environment.peekCallStackVariables();
					if (variables != null) {
						Region thisRegion = variables.getTargetObjectRegion();
						if (thisRegion != null) {
							addTracked(thisRegion);
						}
					}
				}
			}

			// Runs after the receiver is tracked, so the inherited handling sees the new tracked
			// region.
			super.postSimulation(element);
		}

	}

	/**
	 * Detector that follows references and limits usage to globals and to fields of tracked roots.
	 */
	protected class ManagedResourceUsageDetector extends IncorrectUsageDetector {
		public ManagedResourceUsageDetector( SimulationBasedRuleEnforcer.RuleState ruleState, IncorrectUsageRuleEnforcer enforcer) {
			super(ruleState, enforcer);
		}

		@Override
		public void regionAssignment( Region region, Value value, RegionAssignmentInfo info) {
			if (value != null) {
				this.regionValueKnown(region, value);
			}
		}

		@Override
		public void regionValueKnown( Region region, Value value) {
			Region target = this.getState().getSimulationState().getReferenceTarget(value);
			if (target != null) {
				this.regionCopy(target, region);
			}
			else if (region instanceof ScalarRegion) {
				this.regionRemoval(region);
			}
		}

		@Override
		public Boolean shouldProcessMethodBody() {
			return Boolean.TRUE;
		}

		@Override
		protected Region getIncorrectlyUsedRegion(ILValue lvalue) {
			if (lvalue instanceof FieldAccess) {
				ILValue parent = getFieldRoot((FieldAccess)lvalue);
				Region parentRegion = getRegion(parent);
				if (!this.getState().getDefaultTrackedSet().contains(parentRegion)) {
					return null;
				}
			}
			else if (!(lvalue instanceof GlobalVariable)) {
				return null;
			}

			Region region = getRegion(lvalue);

			// A rejected type is not reported but its region is tracked, so reads through it can
			// still be reported.
			if (!ManagedResourceInFinalizerRuleEnforcer.this.shouldReportViolationForType(lvalue.getType())) {
				addTracked(region);
				return null;
			}
			return region;
		}

	}

	/**
	 * Recurses through nested field accesses: a.b.c resolves to a.
	 */
	private static ILValue getFieldRoot( FieldAccess field) {
		ILValue parent = field.getParent();
		if (parent instanceof FieldAccess) {
			return getFieldRoot((FieldAccess)parent);
		}
		return parent;
	}
}
