/*
 * Base for forward rules that report when a tracked region is read. Before each element is
 * simulated, regions cleared by initializer calls are dropped from tracking. Then the lvalue
 * traverser walks the element's lvalues, and the first one whose region is still in the default
 * tracked set becomes a violation. Copies of tracked regions can count as usage, and an assignment
 * to a tracked region ends path building. Both checks are skipped while a detached simulation
 * runs. Nested guide classes steer the traverser and decide which operand lvalues count for
 * comparisons, address-of, returns and source-method calls.
 */
package com.ellelia.flowanalysis.common.core.rules.forward;

import com.ellelia.flowanalysis.common.cfg.element.IDefinition;
import com.ellelia.flowanalysis.common.cfg.element.IPathElement;
import com.ellelia.flowanalysis.common.cfg.element.IReturnStatement;
import com.ellelia.flowanalysis.common.cfg.element.ISingleDefinition;
import com.ellelia.flowanalysis.common.cfg.element.MethodEntering;
import com.ellelia.flowanalysis.common.cfg.element.MethodExit;
import com.ellelia.flowanalysis.common.cfg.expression.IExpression;
import com.ellelia.flowanalysis.common.cfg.expression.ILValue;
import com.ellelia.flowanalysis.common.cfg.expression.ISimpleExpression;
import com.ellelia.flowanalysis.common.cfg.expression.operator.cast.CastOperatorExpression;
import com.ellelia.flowanalysis.common.cfg.expression.operator.value.UnaryOperator;
import com.ellelia.flowanalysis.common.cfg.expression.operator.value.UnaryOperatorExpression;
import com.ellelia.flowanalysis.common.cfg.expression.value.Value;
import com.ellelia.flowanalysis.common.cfg.factory.IDefaultValuesFactory;
import com.ellelia.flowanalysis.common.cfg.utils.UControlFlowElement;
import com.ellelia.flowanalysis.common.cfg.visitor.ILValueTraverser;
import com.ellelia.flowanalysis.common.cfg.visitor.ILValueVisitor;
import com.ellelia.flowanalysis.common.cfg.visitor.LValueTraverser;
import com.ellelia.flowanalysis.common.core.analyser.PathBuildingInstruction;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.Region;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.USimulationState;
import com.ellelia.flowanalysis.common.core.repository.Configuration;
import com.ellelia.flowanalysis.common.core.rules.SimulationBasedRuleEnforcer;
import com.ellelia.flowanalysis.common.core.rules.ViolationCheckResult;
import com.ellelia.flowanalysis.common.core.rules.ViolationDetector;
import com.ellelia.flowanalysis.common.core.rules.matchers.IMethodCallMatcher;
import com.ellelia.flowanalysis.common.core.rules.util.UTracked;
import com.ellelia.flowanalysis.common.language.IModelMethod;
import com.ellelia.flowanalysis.common.language.UModelGeneralType;
import com.ellelia.flowanalysis.common.language.models.IMethodDescriptor;
import com.ellelia.flowanalysis.common.language.models.ParameterizableMap;

/**
 * Common part of all rule enforcers searching region with incorrect usage
 */
public abstract class IncorrectUsageRuleEnforcer extends ForwardRuleEnforcer {
	/**
	 * Handed to UTracked before each element so regions initialized by matching calls stop being
	 * tracked.
	 */
	private final IMethodCallMatcher<IMethodDescriptor> _initializersMatcher;
	/**
	 * Picks which lvalues of an element are treated as reads; the detector keeps its own reference
	 * to it.
	 */
	private final ILValueTraverser _lValueTraverser;

	protected IncorrectUsageRuleEnforcer( ParameterizableMap parameters,
			ILValueTraverser lValueTraverser,
			IMethodCallMatcher<IMethodDescriptor> initializersMatcher) {
		super(parameters);
		_lValueTraverser = lValueTraverser;
		_initializersMatcher = initializersMatcher;
	}

	/**
	 * Leaves the traverser null, so getLValueTraverser returns null for subclasses built this way.
	 */
	protected IncorrectUsageRuleEnforcer( ParameterizableMap parameters,
			IMethodCallMatcher<IMethodDescriptor> initializersMatcher) {
		super(parameters);
		_lValueTraverser = null;
		_initializersMatcher = initializersMatcher;
	}

	@Override
	public boolean usesSlices() {
		return true;
	}

	protected ILValueTraverser getLValueTraverser() {
		return _lValueTraverser;
	}

	@Override
	protected ViolationDetector createViolationDetector( SimulationBasedRuleEnforcer.RuleState state) {
		return new IncorrectUsageDetector(state, this);
	}

	protected boolean considerCopyIsUsage( Region region) {
		return false;
	}

	@Override
	protected boolean shouldInsertPointTrackedVariablesToErrorMessage() {
		return true;
	}

	protected boolean reportOnAddressOfUsage() {
		return true;
	}

	/**
	 * Per-path detector that turns reads and copies of tracked regions into violations.
	 */
	protected class IncorrectUsageDetector extends AssignmentListeningDetector {

		private final ILValueTraverser _valuesUsageDetector;
		protected final IncorrectUsageRuleEnforcer _enforcer;
		/**
		 * Set between preDetachedSimulation and postDetachedSimulation; copies and assignments
		 * seen in that window are handled without reporting or finishing the path.
		 */
		private boolean _insideDetachedSimulation = false;
		/**
		 * Cached once from the enforcer, so the setting is fixed for the detector's lifetime.
		 */
		private boolean _bReportOnAdressOfUsage;

		public IncorrectUsageDetector( SimulationBasedRuleEnforcer.RuleState ruleState, IncorrectUsageRuleEnforcer enforcer) {
			super(ruleState);
			_enforcer = enforcer;
			_valuesUsageDetector = _enforcer.getLValueTraverser();
			_bReportOnAdressOfUsage = _enforcer.reportOnAddressOfUsage();
		}

		@Override
		public boolean initializeNotUsedFields() {
			return true;
		}

		@Override
		public boolean preSimulation( IPathElement element) {
			// Runs before the usage check, so a region initialized at this element is already
			// untracked when the element is inspected.
			UTracked.removeInitializedRegions(element, this.getState(), _enforcer._initializersMatcher);

			// With address-of reporting off, an element like p = &x is passed over entirely and
			// simulation continues.
			if (!_bReportOnAdressOfUsage && isAddressOfUsage(element)) {
				return true;
			}

			UsageDetector usageDetector = new UsageDetector();
			Region usedRegion = usageDetector.getUsedRegion(element);
			// No tracked region is read here, so the path goes on.
			if (usedRegion == null) {
				return true;
			}

			return incorrectUsageFound(usedRegion);
		}

		/**
		 * True only for a single definition whose right side is a unary ADDRESS expression;
		 * multi-definitions and other elements give false.
		 */
		private boolean isAddressOfUsage( IPathElement element) {
			if (!(element instanceof ISingleDefinition)) {
				return false;
			}

			ISingleDefinition singleDefinition = (ISingleDefinition)element;

			if (!(singleDefinition.getDefiningExpression() instanceof UnaryOperatorExpression)) {
				return false;
			}

			UnaryOperatorExpression unaryExpression = (UnaryOperatorExpression)singleDefinition.getDefiningExpression();

			return unaryExpression.getUnaryOperator().equals(UnaryOperator.ADDRESS);
		}

		/**
		 * Records the violation against the region and returns false, which preSimulation passes
		 * back to its caller.
		 */
		protected boolean incorrectUsageFound( Region usedRegion) {
			violate(usedRegion, _enforcer);
			return false;
		}

		@Override
		public void regionCopy( Region source, Region target) {
			if (!_insideDetachedSimulation
					&& _enforcer.considerCopyIsUsage(source)
					&& this.getState().getDefaultTrackedSet().contains(source)) {
				incorrectUsageFound(source);
			}
			else {
				super.regionCopy(source, target);
			}
		}

		@Override
		public void preDetachedSimulation() {
			_insideDetachedSimulation = true;
		}

		@Override
		public void postDetachedSimulation() {
			_insideDetachedSimulation = false;
		}

		/**
		 * Returns the lvalue's region only if it can be resolved and is in the default tracked
		 * set, otherwise null.
		 */
		protected Region getIncorrectlyUsedRegion(ILValue lvalue) {
			Region region = USimulationState.getRegionIfCan(getSimulationContext(), lvalue);
			if (region != null) {
				SimulationBasedRuleEnforcer.RuleState ruleState = getState();
				if (ruleState.getDefaultTrackedSet().contains(region)) {
					return region;
				}
			}

			return null;
		}

		@Override
		protected void assignRegion( Region region) {
			SimulationBasedRuleEnforcer.RuleState ruleState = getState();
			if (!_insideDetachedSimulation && ruleState.getDefaultTrackedSet().contains(region)) {
				ViolationCheckResult violationCheckResult = ruleState.getRuleListener().getViolationCheckResult();
				violationCheckResult.setPathBuildingInstruction(PathBuildingInstruction.FINISH);
			}
		}

		/**
		 * Visitor that remembers the first tracked region among the lvalues the traverser hands
		 * it.
		 */
		private final class UsageDetector implements ILValueVisitor {
			private Region _usedRegion = null;

			UsageDetector() {
			}

			public Region getUsedRegion(IPathElement element) {
				// Method exits are never checked for usage.
				if (element instanceof MethodExit) {
					return null;
				}

				// Cleared so a result from an earlier call is not returned.
				_usedRegion = null;
				_valuesUsageDetector.traverse(element, this);

				return _usedRegion;
			}

			@Override
			public void visit( ILValue lvalue) {
				// Once a region is found, later lvalues of the same element are ignored.
				if (_usedRegion != null)
					return;

				_usedRegion = getIncorrectlyUsedRegion(lvalue);
			}

		}

	}

	/**
	 * Fixes the left-hand-side half of the guide to true for every subclass; only the
	 * right-hand-side decision varies.
	 */
	protected abstract static class AbstractLValueTraverserGuide implements LValueTraverser.ILValueTraverserGuide {
		@Override
		public final boolean shouldVisitOnlyLhsParentLValues() {
			return true;
		}

	}

	/**
	 * Narrows traversal to right-hand-side parents only for address-of definitions such as p = &x.
	 */
	protected static final class NoDefaultInitLValueTraverserGuide extends AbstractLValueTraverserGuide {
		@Override
		public boolean shouldVisitOnlyRhsParentLValues(IPathElement element) {
			return isAddressOfOperator(element);
		}

		private static boolean isAddressOfOperator(IPathElement element) {
			IDefinition definition = UControlFlowElement.getDefinition(element);

			if (definition == null) {
				return false;
			}

			if (!(definition.getDefiningExpression() instanceof UnaryOperatorExpression)) {
				return false;
			}

			return UnaryOperator.ADDRESS.equals(((UnaryOperatorExpression)definition.getDefiningExpression()).getOperator());
		}

		/**
		 * Shared stateless instance; the private constructor prevents others.
		 */
		public final static NoDefaultInitLValueTraverserGuide INSTANCE = new NoDefaultInitLValueTraverserGuide();

		private NoDefaultInitLValueTraverserGuide() {
		}
	}

	/**
	 * Treats a boolean cast and a comparison of a variable with its type's default value as cases
	 * where only right-hand-side parents are visited.
	 */
	protected static class IgnoreComparingWithDefaultValue extends IgnoreComparingWithLValueTraverserGuide {

		private final IDefaultValuesFactory _defaultValuesFactory;

		public IgnoreComparingWithDefaultValue( IDefaultValuesFactory defaultValuesFactory) {
			_defaultValuesFactory = defaultValuesFactory;
		}

		@Override
		protected boolean shouldVisitOnlyRhsParentLValues( IExpression definingExpression) {
			if (definingExpression instanceof CastOperatorExpression) {
				CastOperatorExpression castExpression = (CastOperatorExpression)definingExpression;
				// For a cast to a boolean type the answer is true regardless of the operand.
				return UModelGeneralType.isBoolean(castExpression.getTypeOperand());
			}

			return super.shouldVisitOnlyRhsParentLValues(definingExpression);
		}

		@Override
		protected final boolean shouldVisitOnlyRhsParentLValuesOfEquality( ILValue var, ISimpleExpression checkedValue) {
			// Example: for x == c, where c is a Value equal to what the factory gives as the
			// default for x's type, the result is true. Comparing x with another lvalue or with
			// any other constant gives false.
			return (checkedValue instanceof Value) && ((Value)checkedValue).equalValue(_defaultValuesFactory.getDefaultValue(var.getType()));
		}

	}

	/**
	 * Widens the default-value rule to return statements and calls into methods that have a CFG.
	 */
	protected static final class DefaultInitLValueTraverserGuide extends IgnoreComparingWithDefaultValue {

		public DefaultInitLValueTraverserGuide( IDefaultValuesFactory defaultValuesFactory) {
			super(defaultValuesFactory);
		}

		@Override
		public boolean shouldVisitOnlyRhsParentLValues(IPathElement element) {
			return
					super.shouldVisitOnlyRhsParentLValues(element)
					|| (element instanceof IReturnStatement)
					|| isCallOfSourceMethod(element);
		}

		/**
		 * True for a method entry whose target method is known and has a CFG available in the
		 * configuration.
		 */
		private static boolean isCallOfSourceMethod(IPathElement element) {
			if (element instanceof MethodEntering) {
				IModelMethod method = ((MethodEntering)element).getTargetMethod();
				return (method != null) && Configuration.isCfgAvailable(method);
			}

			return false;
		}

	}

}
