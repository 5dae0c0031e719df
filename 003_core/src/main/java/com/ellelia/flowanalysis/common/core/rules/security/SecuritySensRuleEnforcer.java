/*
 * Finds sensitive values on a simulated path and hands them to the inherited tracking. Three kinds
 * of path element are checked: a definition whose right side takes the address of a single lvalue,
 * a return statement that returns an lvalue, and the exit of a call matched by the
 * sensitive-method matcher. The matcher is built once per enforcer from the rule parameters and
 * shared by every detector it creates. No region is ever exempt here, so subclasses that need
 * exemptions override isSafeRegion.
 */
package com.ellelia.flowanalysis.common.core.rules.security;

import com.ellelia.flowanalysis.common.cfg.element.IMethodCall;
import com.ellelia.flowanalysis.common.cfg.element.IPathElement;
import com.ellelia.flowanalysis.common.cfg.element.IReturnStatement;
import com.ellelia.flowanalysis.common.cfg.element.ISingleDefinition;
import com.ellelia.flowanalysis.common.cfg.element.MethodExit;
import com.ellelia.flowanalysis.common.cfg.expression.IExpression;
import com.ellelia.flowanalysis.common.cfg.expression.ILValue;
import com.ellelia.flowanalysis.common.cfg.expression.ISimpleExpression;
import com.ellelia.flowanalysis.common.cfg.expression.operator.value.UnaryOperator;
import com.ellelia.flowanalysis.common.cfg.expression.operator.value.UnaryOperatorExpression;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.Region;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.ScalarRegion;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.USimulationStateReading;
import com.ellelia.flowanalysis.common.core.checker.rule.AbstractSecuritySensitiveDataRule;
import com.ellelia.flowanalysis.common.core.rules.IRuleDescriptor;
import com.ellelia.flowanalysis.common.core.rules.SimulationBasedRuleEnforcer;
import com.ellelia.flowanalysis.common.core.rules.ViolationDetector;
import com.ellelia.flowanalysis.common.core.rules.security.sens.AbstractSecuritySensitiveDataRuleEnforcer;
import com.ellelia.flowanalysis.common.core.rules.util.AbstractAffectedElementListener;
import com.ellelia.flowanalysis.common.core.rules.util.UAffectedElement;
import com.ellelia.flowanalysis.common.language.matchers.AbstractMethodMatcher;
import com.ellelia.flowanalysis.common.language.models.IMethodDescriptor;

public class SecuritySensRuleEnforcer extends AbstractSecuritySensitiveDataRuleEnforcer {

	/**
	 * Built in the constructor and read only in the method-exit handler.
	 */
	private final AbstractMethodMatcher<IMethodDescriptor> _sensitiveMethodMatcher;

	public SecuritySensRuleEnforcer(AbstractSecuritySensitiveDataRule.AbstractSecuritySensParams params, IRuleDescriptor descriptor) {
		super(params, descriptor);
		_sensitiveMethodMatcher = params.createSensitiveMethodMatcher();
	}

	@Override
	protected ViolationDetector createViolationDetector(SimulationBasedRuleEnforcer.RuleState state) {
		return new SecuritySensVD(state);
	}

	public class SecuritySensVD extends AbstractSecuritySensitiveDataVD {

		protected SecuritySensVD(SimulationBasedRuleEnforcer.RuleState ruleState) {
			super(ruleState);
		}

		@Override
		protected boolean isSafeRegion(Region region) {
			return false;
		}

		/**
		 * Returns the operand of an address-of expression that has exactly one operand and that
		 * operand is an lvalue; for `&x` this yields x. Any other expression, including an
		 * address-of with several operands, yields null.
		 */
		private ILValue getSuspiciousValueFromExpression(IExpression expression) {
			if (expression instanceof UnaryOperatorExpression) {
				UnaryOperatorExpression unaryOperatorExpression = (UnaryOperatorExpression) expression;
				if (unaryOperatorExpression.getOperator().equals(UnaryOperator.ADDRESS)) {
					ISimpleExpression[] values = expression.getValues();
					if (values.length == 1 && values[0] instanceof ILValue) {
						return (ILValue) values[0];
					}
				}
			}
			return null;
		}

		private void findSuspiciousValues(ISingleDefinition definition) {
			IExpression expression = definition.getDefiningExpression();
			ILValue suspiciousValue = getSuspiciousValueFromExpression(expression);
			// The isTracked check keeps a value that is defined by address-of more than once from
			// being tracked twice.
			if (isSuspiciousValue(suspiciousValue) && !isTracked(suspiciousValue)) {
				track(suspiciousValue);
			}
		}

		private void findSuspiciousValues(IReturnStatement returnStatement) {
			ISimpleExpression retunedValue = returnStatement.getReturnedValue();
			// Unlike the definition case, a returned value is tracked without first checking
			// whether it is already tracked.
			if (retunedValue instanceof ILValue && isSuspiciousValue((ILValue) retunedValue)) {
				track((ILValue) retunedValue);
			}
		}

		private void findSuspiciousValues(MethodExit methodExit) {
			IMethodCall methodCall = methodExit.getMethodCall();
			// The listener runs once for each value and region the matched call affects; calls
			// that do not match the sensitive-method matcher produce no callbacks.
			UAffectedElement.invokeActionOnAffectedElement(_sensitiveMethodMatcher, methodCall, getState(), new AbstractAffectedElementListener() {
				@Override
				public void performAction(ILValue value, Region region) {
					track(value, region);
					// Only a ScalarRegion whose type is passed by reference counts; any other
					// region is treated as not by reference.
					boolean isByRef = region instanceof ScalarRegion ? ((ScalarRegion) region).getType().isByRef() : false;
					Region refRegion = USimulationStateReading.getReferenceTarget(getPath().getSimulationState(), region);
					// For a by-reference value, the region it refers to is tracked as well, unless
					// it is already tracked, so data reached through the reference is followed
					// too.
					if (isByRef && refRegion != null && !isTracked(refRegion)) {
						track(value, refRegion);
					}
				}
			});
		}

		@Override
		protected void findSuspiciousValues(IPathElement element, Region currentDefinedVariableRegion) {
			// The inherited step runs first, then at most one of the three handlers, picked by the
			// element's type.
			super.findSuspiciousValues(element, currentDefinedVariableRegion);
			if (element instanceof ISingleDefinition) {
				findSuspiciousValues((ISingleDefinition) element);
			} else if (element instanceof IReturnStatement) {
				findSuspiciousValues((IReturnStatement) element);
			} else if (element instanceof MethodExit) {
				findSuspiciousValues((MethodExit) element);
			}
		}
	}
}
