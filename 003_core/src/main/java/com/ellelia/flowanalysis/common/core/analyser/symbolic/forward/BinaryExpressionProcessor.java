/*
 * Works out the right-hand side of a binary operator expression during forward symbolic path
 * simulation and returns an assignment simulator, or through the static entry points a plain
 * Value, for the result. `process` reads both operand values from the simulation state, may
 * replace a null operand in arithmetic, checks divisors, and then hands the work to equality
 * handling, inequality handling or general reduction. Reduction first tries algebraic identities
 * and boolean shortcuts, then facts already stored (FactProcessor), then folding of two constants.
 * Failing those, it binds a fresh unknown value with a BinaryExpressionFact and asserts range
 * inequalities for it in the shared inequalities graph. All changes go through the context's
 * SimulationState; the class keeps no mutable state of its own and is used through INSTANCE.
 */
package com.ellelia.flowanalysis.common.core.analyser.symbolic.forward;

import com.ellelia.flowanalysis.common.cfg.expression.IExpression;
import com.ellelia.flowanalysis.common.cfg.expression.ILValue;
import com.ellelia.flowanalysis.common.cfg.expression.ISimpleExpression;
import com.ellelia.flowanalysis.common.cfg.expression.ISimpleLValue;
import com.ellelia.flowanalysis.common.cfg.expression.ITyped;
import com.ellelia.flowanalysis.common.cfg.expression.constant.BooleanConstant;
import com.ellelia.flowanalysis.common.cfg.expression.constant.Constant;
import com.ellelia.flowanalysis.common.cfg.expression.constant.DecimalConstant;
import com.ellelia.flowanalysis.common.cfg.expression.constant.IntegerConstant;
import com.ellelia.flowanalysis.common.cfg.expression.constant.NumericConstant;
import com.ellelia.flowanalysis.common.cfg.expression.constant.PrimitiveConstant;
import com.ellelia.flowanalysis.common.cfg.expression.constant.StringConstant;
import com.ellelia.flowanalysis.common.cfg.expression.constant.UConstant;
import com.ellelia.flowanalysis.common.cfg.expression.lvalue.named.GlobalVariable;
import com.ellelia.flowanalysis.common.cfg.expression.operator.UOperator;
import com.ellelia.flowanalysis.common.cfg.expression.operator.value.BinaryOperator;
import com.ellelia.flowanalysis.common.cfg.expression.operator.value.BinaryOperatorExpression;
import com.ellelia.flowanalysis.common.cfg.expression.operator.value.InequalityOperator;
import com.ellelia.flowanalysis.common.cfg.expression.operator.value.UnaryOperator;
import com.ellelia.flowanalysis.common.cfg.expression.value.NullReference;
import com.ellelia.flowanalysis.common.cfg.expression.value.UnknownValue;
import com.ellelia.flowanalysis.common.cfg.expression.value.Value;
import com.ellelia.flowanalysis.common.core.analyser.ISimulationContext;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.ISimpleLValueRegionVisitor;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.PathSimulationState;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.RefineableGeneralType;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.RefineableType;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.Region;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.ScalarRegion;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.SimulationState;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.StructureRegion;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.USimulationState;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.USimulationStateNumeric;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.USimulationStateReading;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.facts.BinaryExpression;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.facts.BinaryExpressionFact;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.facts.IFact;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.facts.NotEqualAssertion;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.facts.UnaryExpressionFact;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.internal.IAssignmentSimulator;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.internal.LogicalFactDeclarationSimulator;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.internal.LogicalValueAssignmentSimulator;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.internal.NewValueAssignmentSimulator;
import com.ellelia.flowanalysis.common.core.graph.IEdge;
import com.ellelia.flowanalysis.common.core.graph.InequalitiesGraph;
import com.ellelia.flowanalysis.common.core.graph.InequalitiesGraphVertexValue;
import com.ellelia.flowanalysis.common.core.graph.UnknownValueVertexValue;
import com.ellelia.flowanalysis.common.core.graph.Vertex;
import com.ellelia.flowanalysis.common.core.rules.util.UIntegerInterval;
import com.ellelia.flowanalysis.common.language.IModelField;
import com.ellelia.flowanalysis.common.language.IModelGeneralType;
import com.ellelia.flowanalysis.common.language.IModelType;
import com.ellelia.flowanalysis.common.language.UFlags;
import com.ellelia.flowanalysis.common.language.UModelGeneralType;
import com.ellelia.flowanalysis.common.util.logger.Logger;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

/**
 * Stateless processor for binary right-hand sides. Its static helpers are also called directly
 * with already-resolved Values.
 */
public final class BinaryExpressionProcessor implements IRhsProcessor {

	/**
	 * Private so that the shared INSTANCE is the only object.
	 */
	private BinaryExpressionProcessor() {
		// no instance
	}

	/**
	 * Expects exactly two operands at indexes 0 and 1. The steps run in a fixed order: null
	 * replacement in arithmetic, then the divisor check, then routing by operator kind. Each step
	 * sees the operand values left by the one before it.
	 */
	@Override
	public final IAssignmentSimulator process(IExpression expression, ISimulationContext context) {
		// Any other expression type fails this cast with a ClassCastException.
		BinaryOperatorExpression binaryExpression = (BinaryOperatorExpression)expression;
		ISimpleExpression[] operands = binaryExpression.getValues();
		Value operand1 = USimulationState.getValue(context, operands[0]);
		Value operand2 = USimulationState.getValue(context, operands[1]);
		
		// Without Constant care
		BinaryOperator operator = binaryExpression.getBinaryOperator().stripAssignment();
		// Only for arithmetic operators, and only when the other operand is a numeric constant: a
		// NullReference read from a scalar region is replaced by the value the state gives for
		// dereferencing that region. The constant identities in reduceBinaryExpression then work
		// on that value instead of on the null.
		if (UOperator.isArithmeticOperator(operator)) {
			Region regionOfOperand1 = USimulationStateReading.getRegion(context.getSimulationState(), operands[0]);
			Region regionOfOperand2 = USimulationStateReading.getRegion(context.getSimulationState(), operands[1]);
			if (operand1.equals(NullReference.INSTANCE) && regionOfOperand1 instanceof ScalarRegion
					&& operand2 instanceof NumericConstant)
				operand1 = context.getSimulationState().getRegionValueForDereference(context, (ScalarRegion)regionOfOperand1);
			if (operand2.equals(NullReference.INSTANCE) && regionOfOperand2 instanceof ScalarRegion
					&& operand1 instanceof NumericConstant)
				operand2 = context.getSimulationState().getRegionValueForDereference(context, (ScalarRegion)regionOfOperand2);
		}

		// For divide and remainder, a literal zero divisor is reported and swapped for a fresh
		// unknown. An unknown divisor is asserted non-zero. The identities and constant folding
		// below therefore never see a literal zero divisor.
		if (UOperator.isAnyOf(operator, UOperator.DIVIDE_REMAINDER))
			operand2 = checkDivisionByZero(operands, operand2, context);

		// Equality and inequality operators return logical results, so they take their own paths
		// and never reach the arithmetic reduction.
		if (UOperator.isEqualityOperator(operator))
			return processEqualityExpression(operand1, operand2, context, operator, operands);

		// Passing false lets the inequality path declare a new fact when the comparison cannot be
		// decided.
		if (UOperator.isInequalityOperator(operator))
			return processInequalityExpression(operand1, operand2, context, (InequalityOperator)operator, operands, false);

		// processUnreducableValue is true, so when nothing reduces the expression a new fact is
		// always built. The result is therefore never null here.
		return reduceBinaryExpression(context, operand1, operand2, operator, operands, true).getSimulator();
	}

	
	/**
	 * Re-evaluates a stored BinaryExpression. Because processUnreducableValue is false, an
	 * expression that cannot be reduced yields null instead of a new fact. Remainder is the
	 * exception and always gets a fact.
	 */
	public static Value processArithmeticOperation(ISimulationContext context, BinaryExpression expression) {
		return processArithmeticOperation(context, expression.getFirstOperand(),
				expression.getSecondOperand(), expression.getOperator(), null, false);
	}

	/**
	 * Always yields a value for an expression that cannot be reduced, by creating a fact whose
	 * left-hand side has type lhsType.
	 */
	public static Value processArithmeticOperation(ISimulationContext context, Value operand1, Value operand2,
			BinaryOperator operator, IModelGeneralType lhsType) {
		return processArithmeticOperation(context, operand1, operand2, operator, lhsType, true);
	}

	/**
	 * The Values themselves act as the operand expressions, so the steps that re-read operands
	 * through processRhsSimpleExpression get the values back.
	 */
	public static Value processArithmeticOperation(ISimulationContext context, Value operand1, Value operand2,
			BinaryOperator operator, IModelGeneralType lhsType, boolean processUnreducableValue) {
		ArithmeticOperationResult result = reduceBinaryExpression(context, operand1, operand2,
				operator, new ISimpleExpression[] {operand1, operand2}, processUnreducableValue);
		// Null only when reduction was not required and none applied.
		if (result == null)
			return null;
		// Only results built around a new BinaryExpressionFact carry a fact; identity and folding
		// results carry none, so they get no type.
		if (result.getFact() != null)
			result.getFact().setLhsType(lhsType);
		return result.getRhsValue();
	}

	/**
	 * Consults only the stored facts, skipping ignoredFact, and never creates a fact or asserts
	 * anything. The static getRhsValue helper receives the result, which may be null.
	 */
	public static Value processExistingFacts(ISimulationContext context, Value operand1,
			Value operand2, BinaryOperator operator, IFact ignoredFact) {
		ArithmeticOperationResult result = FactProcessor.INSTANCE.process(context,
				operand1, operand2, operator, ignoredFact);

		return ArithmeticOperationResult.getRhsValue(result);
	}

	/**
	 * This method will try to process sub-expression by previously defined facts.
	 * @returns Some value or {@code null} in case when expression
	 * could not be processed
	 */
	private static ArithmeticOperationResult reduceBinaryExpression(ISimulationContext context,
			Value operand1, Value operand2, BinaryOperator operator, ISimpleExpression[] operands,
			boolean processUnreducableValue) {
		// Checks run in this order, and the first match wins: null, zero and one identities;
		// boolean shortcuts for bitwise operators; XOR facts; FactProcessor; folding of two
		// constants. Only then is a new fact created and bounded.
		SimulationState simulationState = context.getSimulationState();
		// A string constant on either side skips all numeric reasoning and goes to the else branch
		// at the end.
		boolean op1String = operand1 instanceof StringConstant;
		boolean op2String = operand2 instanceof StringConstant;

		if (!op1String && !op2String) {
			// Each of these is null when that side is not a numeric constant, so every identity
			// below needs the constant on its own side.
			NumericConstant const1 = operand1 instanceof NumericConstant? (NumericConstant)operand1 : null;
			NumericConstant const2 = operand2 instanceof NumericConstant? (NumericConstant)operand2 : null;
			// Times, divide, remainder, AND and both shifts with a left constant that may
			// represent null give that constant back. Example: 0 << x yields the same 0 object.
			if (UOperator.isAnyOf(operator, LEFT_NULL_YIELDS_LEFT)) {
				if (const1 != null && const1.mayRepresentNull())
					return new ArithmeticOperationResult(const1); // 'null op value' == '0' (no matter what value is)
			}
			// The value is re-read from operands[0] so the simulator copies the left expression,
			// while operand1 becomes the result value. Example: x + 0 and x >> 0 both yield x.
			if (UOperator.isAnyOf(operator, RIGHT_NULL_YIELDS_LEFT_OPERAND)) {
				if (const2 != null && const2.mayRepresentNull())
					return new ArithmeticOperationResult(USimulationState.processRhsSimpleExpression(context, operands[0]), operand1, null); // 'value op null' = 'value' (no matter what value is)
			}
			// Mirror of the rule above for plus, OR and XOR, with the right operand read back from
			// operands[1]. Example: 0 | x yields x.
			if (UOperator.isAnyOf(operator, LEFT_NULL_YIELDS_RIGHT_OPERAND)) {
				if (const1 != null && const1.mayRepresentNull())
					return new ArithmeticOperationResult(USimulationState.processRhsSimpleExpression(context, operands[1]), operand2, null); // 'null op value' = 'value' (no matter what value is)
			}
			// Checked after the null rules, so a left 0 in 0 * x has already returned before this
			// 1 * x check runs.
			if (UOperator.isAnyOf(operator, LEFT_ONE_YIELDS_RIGHT_OPERAND)) {
				if (const1 != null && UConstant.isOne(const1))
					return new ArithmeticOperationResult(operand2); // '1 op value' = 'value' (no matter what value is)
			}
			// Times and AND with a right constant that may represent null return that constant.
			// Example: x & 0 yields 0.
			if (UOperator.isAnyOf(operator, RIGHT_NULL_YIELDS_RIGHT_OPERAND)) {
				if (const2 != null && const2.mayRepresentNull())
					return new ArithmeticOperationResult(const2); // 'value op 0' = '0' (no matter what value is)
			}
			// x * 1 and x / 1 give the left operand unchanged.
			if (UOperator.isAnyOf(operator, RIGHT_ONE_YIELDS_LEFT_OPERAND)) {
				if (const2 != null && UConstant.isOne(const2))
					return new ArithmeticOperationResult(operand1); // 'value op 1' = 'value' (no matter what value is)
			}
			// x % 1 becomes an integer zero of the dialect. The shared false simulator doubles as
			// the zero assignment.
			if (UOperator.isAnyOf(operator, RIGHT_ONE_YIELDS_ZERO)) {
				if (const2 != null && UConstant.isOne(const2))
					return new ArithmeticOperationResult(_ZERO_ASSIGNMENT_SIMULATOR,
							UConstant.get(BigInteger.ZERO, context.getLanguageDialect()), null); // 'value op 1' = '0' (no matter what value is)
			}
			// Operands match by Value.equals, so the same symbolic value must appear on both
			// sides. Example: u / u yields 1.
			if (UOperator.isAnyOf(operator, SAME_OPERANDS_YIELD_ONE)) {
				if (operand1.equals(operand2))
					return new ArithmeticOperationResult(_ONE_ASSIGNMENT_SIMULATOR,
							UConstant.get(BigInteger.ONE, context.getLanguageDialect()), null); // 'value op value' = '1'
			}
			// x - x, x % x and x ^ x all reduce to zero here, before any XOR fact lookup is tried.
			if (UOperator.isAnyOf(operator, SAME_OPERANDS_YIELD_ZERO)) {
				if (operand1.equals(operand2))
					return new ArithmeticOperationResult(_ZERO_ASSIGNMENT_SIMULATOR,
							UConstant.get(BigInteger.ZERO, context.getLanguageDialect()), null); // 'value op value' = '0'
			}
			// Covers AND, OR and their conditional forms: u & u and u || u give u back.
			if (UOperator.isAnyOf(operator, SAME_OPERANDS_YIELD_OPERAND)) {
				if (operand1.equals(operand2))
					return new ArithmeticOperationResult(operand1); // 'value op value' = 'value'
			}
			// When operand1 is a boolean constant it is the known side, even if operand2 is one
			// too; otherwise operand2 is checked.
			if (UOperator.isAnyOf(operator, UOperator.BITWISE)) {
				// try to use bitwise operators in logical context
				BooleanConstant knownValue = null;
				Value otherValue = null;
				if (operand1 instanceof BooleanConstant) {
					knownValue = (BooleanConstant)operand1;
					otherValue = operand2;
				} else if (operand2 instanceof BooleanConstant) {
					knownValue = (BooleanConstant)operand2;
					otherValue = operand1;
				}
				if (knownValue != null) {
					// XOR with true becomes the logical NOT of the other value, worked out through
					// UnaryExpressionProcessor. XOR with false returns the other value unchanged.
					if (UOperator.isAnyOf(operator, UOperator.XOR)) {
						if (knownValue.isTrue()) {
							return new ArithmeticOperationResult(UnaryExpressionProcessor.processEvaluable(context, UnaryOperator.NOT, otherValue)); // 'true ^ eq' = 'eq != true'
						} else {
							return new ArithmeticOperationResult(otherValue); // 'false ^ eq' = eq
						}
					} else {
						// Worked cases: for true & e, true == true picks e. For false & e, false
						// != true picks false. For false | e, false == false picks e. For true |
						// e, the true constant is returned. Any non-AND operator reaching this
						// branch follows the OR rule.
						boolean andOperator = UOperator.isAnyOf(operator, UOperator.AND);
						return new ArithmeticOperationResult(knownValue.isTrue() == andOperator? otherValue : knownValue); // 'true & eq' = 'eq'; 'false & eq' = 'false'; 'false | eq' = 'eq'; 'true | eq' = 'true'
					}
				} else if (UOperator.isAnyOf(operator, UOperator.XOR)) {
					// With no boolean constant, XOR looks up stored facts about one unknown
					// operand, preferring operand1. The type comes from the first typed operand.
					// Both must be found before any lookup happens.
					UnknownValue uv = null;
					if (operand1 instanceof UnknownValue) {
						uv = (UnknownValue) operand1;
					} else if (operand2 instanceof UnknownValue) {
						uv = (UnknownValue) operand2;
					}
					IModelGeneralType type = null;
					if (operands[0] instanceof ITyped) {
						type = ((ITyped) operands[0]).getType();
					} else if (operands[1] instanceof ITyped) {
						type = ((ITyped) operands[1]).getType();
					}
					if (uv != null && type != null) {
						for (IFact fact: context.getSimulationState().getFacts(uv)) {
							// A not-equal assertion between exactly these two operands, in either
							// order, decides the XOR. Boolean operands give true. Other types give
							// a fresh unknown asserted different from the type's logical false
							// constant.
							if (fact instanceof NotEqualAssertion) {
								NotEqualAssertion assertion = (NotEqualAssertion)fact;
								if (assertion.getFirstOperand().equals(operand1) && assertion.getSecondOperand().equals(operand2) ||
										assertion.getFirstOperand().equals(operand2) && assertion.getSecondOperand().equals(operand1)) {
									if (UModelGeneralType.isBoolean(type)) {
										return new ArithmeticOperationResult(BooleanConstant.get(context.getLanguageDialect().getPrimitiveBoolean(), true));
									}
									PrimitiveConstant zero = UConstant.getLogicalConstant(type, false);
									UnknownValue result = simulationState.createUnknownValue();
									simulationState.assertNotEquality(context, result, zero);
									return new ArithmeticOperationResult(result); // if both not equal then result is not 0, other values are fine. N and NOT N cannot be both in disjunction.
								}
							} else if (fact instanceof BinaryExpressionFact) {
								BinaryExpressionFact bef = (BinaryExpressionFact)fact;
								if (!UOperator.isAnyOf(bef.getOperator(), UOperator.XOR)) {
									// Facts over other operators say nothing about this XOR.
									continue;
								}
								ArrayList<Value> values = new ArrayList<>(3);
								values.add(bef.getLeftHandSide());
								values.add(bef.getExpression().getFirstOperand());
								values.add(bef.getExpression().getSecondOperand());
								values.remove(operand1);
								values.remove(operand2);
								if (values.size() == 1) {
									// fact1: N=U ^ A
									// fact2: N=U ^ B
									// operand1: A
									// operand2: B
									// result: N -- in case we know that U is not true in context of returning N, so we can return N ? assume true : false to context having U
									return new ArithmeticOperationResult(values.get(0));
								}
							}
						}
					}
				}
			}

			ArithmeticOperationResult result = null;
			
			// Cannot resolve with constants - now resolve with facts storage
			result = FactProcessor.INSTANCE.process(context, operand1, operand2, operator, null);
			if (result != null) {
				return result;
			}

			// Folding needs both sides to be numeric constants and the operator to be in the
			// supported mask. When evaluation throws, the result wraps a null value and is still
			// returned, so no fact is built.
			if (UOperator.isAnyOf(operator, _SUPPORTED_CONSTS_ARITHMETIC)) {
				if (const1 != null && const2 != null) {
					return processSupportedForConstants(operator, (NumericConstant)operand1, (NumericConstant)operand2);
				}
			}
			// result is always null at this point. Remainder builds a fact even when
			// processUnreducableValue is false, so its range bounds are always recorded.
			if (result == null && (processUnreducableValue || UOperator.isAnyOf(operator, UOperator.REMAINDER))) {
				BinaryExpression binaryExpression  = BinaryExpression.create(operator, operand1, operand2);

				// The fresh unknown becomes the fact's left-hand side and is the value returned as
				// the result.
				BinaryExpressionFact fact = simulationState.createBinaryExpressionFact(context
						.getSimulationState().createUnknownValue(), binaryExpression);
				
				result = new ArithmeticOperationResult(fact);
				// The bounds use the absolute divisor. Example: x % -5 on a signed type asserts r
				// < 5 and -5 < r. Unsigned types get 0 <= r instead of the negative bound.
				if (UOperator.isAnyOf(operator, UOperator.REMAINDER)) {
					Value rhsValue = result.getRhsValue();
					if (operand2 instanceof NumericConstant) {
						NumericConstant limit = (NumericConstant) operand2;
						if (limit.signum() < 0) {
							limit = (NumericConstant) limit.negate();
						}
						simulationState.assertInequality(context,
								rhsValue, limit, InequalityOperator.LESS_THAN);
						// Relation of the dividend to zero as the graph knows it. When it is null,
						// only the divisor bounds are added and no sign of the remainder is
						// asserted.
						InequalityOperator oper = simulationState.getInequalitiesGraph()
									.compare(operand1,
										UConstant.getZero(limit.getType().getLanguageDialect()));
						if (UModelGeneralType.isUnsigned(limit.getType())) {
							simulationState.assertInequality(context,
									UConstant.getZero(limit.getType().getLanguageDialect()),
									rhsValue, InequalityOperator.LESS_THAN_OR_EQUAL);
						} else {
							simulationState.assertInequality(context,
									limit.negate(),
									rhsValue, InequalityOperator.LESS_THAN);
						}
						if (oper != null && oper.isLessType()) { // operand1 is below zero, so the remainder is not positive
							simulationState.assertInequality(context,
									UConstant.getZero(limit.getType().getLanguageDialect()),
									rhsValue, InequalityOperator.GREATER_THAN_OR_EQUAL);
						} else if (oper != null && !oper.isLessType()) { // operand1 is not below zero, so the remainder is not negative
							simulationState.assertInequality(context,
									UConstant.getZero(limit.getType().getLanguageDialect()),
									rhsValue, InequalityOperator.LESS_THAN_OR_EQUAL);
						}
					} else if (isValueTypeUnsignedOrGreaterThanZero(context, operand2)) {
						// For a divisor that is not a constant but is known unsigned or
						// non-negative, r is first kept below the largest value the divisor's type
						// can hold. That limit comes from the type's size and sign in the
						// dialect's byte units.
						IModelGeneralType type = getValueType(operand2);
						// assert that result is in range of the divisor's type
						if (type != null) {
							BigInteger maximumPossibleValueForGivenType = UIntegerInterval.getAllowableValuesBySizeAndSign(type, type.getLanguageDialect().getSizeOfByte()).getHigh();
							simulationState.assertInequality(context,
									rhsValue, IntegerConstant.get(type, maximumPossibleValueForGivenType), InequalityOperator.LESS_THAN);
						}
						// When the dividend is also unsigned or non-negative, 0 <= r < divisor.
						// Otherwise r < divisor and r > -divisor. The negation exists only for a
						// constant or an unknown divisor, so other divisors get no lower bound.
						if (isValueTypeUnsignedOrGreaterThanZero(context, operand1)) {
							simulationState.assertInequality(context, rhsValue, operand2,
									InequalityOperator.LESS_THAN);
							simulationState.assertInequality(context, rhsValue,
									UConstant.getZero(context.getLanguageDialect()),
									InequalityOperator.GREATER_THAN_OR_EQUAL);
						} else {
							simulationState.assertInequality(context, rhsValue, operand2,
									InequalityOperator.LESS_THAN);
							Value negatedOperand2 = getNegatedValue(context, operand2);
							if (negatedOperand2 != null) {
								simulationState.assertInequality(context, rhsValue,
										negatedOperand2, InequalityOperator.GREATER_THAN);
							}
						}
					}
				}
				// The constant is taken from operand2 first. When it is not negative, the result
				// lies in [0, constant]. Example: x & 7 gives 0 <= r <= 7. A negative mask adds no
				// bounds.
				if (UOperator.isAnyOf(operator, UOperator.AND)) {
					if (operand2 instanceof NumericConstant || operand1 instanceof NumericConstant) {
						NumericConstant limit = (operand2 instanceof NumericConstant)
								? (NumericConstant) operand2 : (NumericConstant) operand1;
						if (limit.signum() >= 0) {
							// assert that result is in range of the constant operand
							Value rhsValue = result.getRhsValue();
							simulationState.assertInequality(context, rhsValue, limit,
									InequalityOperator.LESS_THAN_OR_EQUAL);
							simulationState.assertInequality(context, rhsValue,
									UConstant.getZero(context.getLanguageDialect()),
									InequalityOperator.GREATER_THAN_OR_EQUAL);
						}
					}
				}

				// facts for operator * and u * u.i.e. u ^ 2 = x
				// in this case we obviously know that result is positive of zero, as eg. (-2)^2 = 4
				if (UOperator.isAnyOf(operator, UOperator.TIMES)) {
					if (operand1.equals(operand2)) {
						simulationState.assertInequality(context, result.getRhsValue(),
								UConstant.getZero(context.getLanguageDialect()),
								InequalityOperator.GREATER_THAN_OR_EQUAL);
					}
				}
				// facts on u.i.e. u+2 > u
				if (UOperator.isAnyOf(operator, UOperator.PLUS_MINUS)) {
					// Relates the result to the left operand by the sign of the right constant.
					// Example: x + 3 gives r > x and x - 3 gives r < x. A negative constant flips
					// the relation, and a zero constant adds nothing.
					if (operand2 instanceof NumericConstant) {
						NumericConstant constant = (NumericConstant)operand2;
						InequalityOperator inequalityOperator = null;
						if (constant.signum() > 0) {
							inequalityOperator = UOperator.isAnyOf(operator, UOperator.PLUS)? InequalityOperator.GREATER_THAN : InequalityOperator.LESS_THAN;
						} else
						if (constant.signum() < 0) {
							inequalityOperator = UOperator.isAnyOf(operator, UOperator.PLUS)? InequalityOperator.LESS_THAN : InequalityOperator.GREATER_THAN;
						}
						if (inequalityOperator != null) {
							boolean bAddInequality = true;
							// no inequality for subtraction from an unsigned operand
							if (UOperator.isAnyOf(operator, UOperator.MINUS)) {
								if (operands[0] instanceof ITyped) {
									ITyped typed = (ITyped)operands[0];
									bAddInequality = !UModelGeneralType.isUnsigned(typed.getType());
								}
							}
							if (bAddInequality) {
								simulationState.assertInequality(context, result.getRhsValue(), operand1,
									inequalityOperator);
							}
							// Passes the signed offset to the graph walk: +c for plus and -c for
							// minus. Example: x - 3 passes -3.
							BigDecimal decimal = DecimalConstant.getDecimal(constant);
							updateInequalitiesGraphFromFacts(context,
									fact.getLeftHandSide(),
									operand1,
									operator == BinaryOperator.MINUS? decimal.negate() : decimal);
						}
					}
				}
				// Runs after every assertion above, once the new fact and its bounds are in place.
				if (result.getFact() != null) {
					USimulationState.notifyInequalityGraphUpdated(result.getFact(), context);
				}
			}
			return result;
		} else {
			// string operand: result is a non-zero unknown value
			UnknownValue result = simulationState.createUnknownValue();
			simulationState.assertNotEquality(context, result, UConstant.getZero(context.getLanguageDialect()));
			return new ArithmeticOperationResult(result);
		}
	}
	
	/**
	 * Accepts a value whose static type is unsigned, or one the graph places at or above zero.
	 */
	private static boolean isValueTypeUnsignedOrGreaterThanZero(ISimulationContext context, Value value) {
		return isValueTypeUnsigned(value) || isValueGreaterThanZero(context, value);
	}

	/**
	 * True for any known relation to zero that is not of a less type. When the graph has no
	 * relation, the answer is false.
	 */
	private static boolean isValueGreaterThanZero(ISimulationContext context, Value value) {
		InequalitiesGraph inequalitiesGraph = context.getSimulationState().getInequalitiesGraph();
		InequalityOperator oper = inequalitiesGraph.compare(value, UConstant.getZero(context.getLanguageDialect()));
		if (oper != null && !oper.isLessType()) {
			return true;
		}
		return false;
	}

	/**
	 * A value with no type found is treated as not unsigned.
	 */
	private static boolean isValueTypeUnsigned(Value value) {
		IModelGeneralType type = getValueType(value);
		return type != null ? UModelGeneralType.isUnsigned(type) : false;
	}

	/**
	 * ITyped values report their own type, unknown values report the type they carry, and any
	 * other value has no type (null).
	 */
	private static IModelGeneralType getValueType(Value value) {
		if (value instanceof ITyped) {
			return ((ITyped)value).getType();
		} else if (value instanceof UnknownValue) {
			return ((UnknownValue)value).getType();
		} else {
			return null;
		}
	}
	
	/**
	 * A constant is negated directly. An unknown gets a fresh unknown tied to it by a unary minus
	 * fact. Any other kind of value yields null, and the caller then skips the bound.
	 */
	private static Value getNegatedValue(ISimulationContext context, Value value) {
		if (value instanceof NumericConstant) {
			NumericConstant constant = (NumericConstant)value;
			return constant.negate();
		} else if (value instanceof UnknownValue) {
			SimulationState simulationState = context.getSimulationState();
			UnknownValue newValue = simulationState.createUnknownValue();
			simulationState.createUnaryExpressionFact(newValue, UnaryOperator.MINUS, (UnknownValue)value, context);
			return newValue;
		}
		return null;
	}
	
	/**
	 * vertex is a graph neighbour of operand1, oper is the relation on the edge between them, and
	 * lhs equals operand1 plus operand2. For each fact that sets w = vertex ± k, the two offsets
	 * are compared. Example with newOperator LESS_THAN: offset 2 and k 5 give diff = 5 - 2 = 3 >
	 * 0, so lhs < w is asserted.
	 */
	private static void analyzeEdge(ISimulationContext context,
			Value lhs, Value operand1, BigDecimal operand2, Value vertex,
				InequalityOperator oper, InequalityOperator newOperator) {
		// Only unknown values carry facts, so constants in the graph are skipped.
		if (!(vertex instanceof UnknownValue)) {
			return;
		}
		for (IFact fact: context.getSimulationState().getFacts((UnknownValue)vertex)) {
			if (fact instanceof BinaryExpressionFact) {
				BinaryExpressionFact binaryFact = (BinaryExpressionFact)fact;
				if (binaryFact.getLeftHandSide().equals(vertex)) {
					// A fact defining the neighbour itself is rewritten around its first operand
					// before the plus/minus pattern is checked.
					binaryFact = NotEqualityFactResolver.transform(
							binaryFact, binaryFact.getExpression().getFirstOperand());
				}
				BinaryOperator operator = binaryFact.getExpression().getOperator();
				if (UOperator.isAnyOf(operator, UOperator.PLUS_MINUS) &&
						binaryFact.getExpression().getFirstOperand().equals(vertex) &&
							binaryFact.getExpression().getSecondOperand() instanceof NumericConstant) {
					BigDecimal constant = DecimalConstant.getDecimal((NumericConstant)binaryFact
							.getExpression().getSecondOperand());
					if (operator == BinaryOperator.MINUS) {
						constant = constant.negate();
					}
					// relate lhs to the fact's result depending on the difference of the offsets
					BigDecimal diff = newOperator.isLessType()? constant.subtract(operand2) : operand2.subtract(constant);
					// A positive difference, or zero across a strict edge, keeps the strict
					// operator. Zero across a non-strict edge, or -1 across a strict edge, weakens
					// it to the non-strict form.
					if (diff.signum() == 1 || diff.signum() == 0 && UOperator.isAnyOf(oper, InequalityOperator.LESS_THAN._id)) {
						context.getSimulationState().assertInequality(context, lhs,
								binaryFact.getLeftHandSide(), newOperator);
					} else if (diff.signum() == 0 && UOperator.isAnyOf(oper, InequalityOperator.LESS_THAN_OR_EQUAL._id.or(InequalityOperator.LESS_THAN_OR_EQUAL_IMPLICIT._id))) {
						newOperator = newOperator.getNotStrict();
						context.getSimulationState().assertInequality(context, lhs,
								binaryFact.getLeftHandSide(), newOperator);
					} else if (diff.compareTo(BigDecimal.ONE.negate()) == 0 && UOperator.isAnyOf(oper, InequalityOperator.LESS_THAN._id)) {
						newOperator = newOperator.getNotStrict();
						context.getSimulationState().assertInequality(context, lhs,
								binaryFact.getLeftHandSide(), newOperator);
					} else {
						return;
					}
				}
			}
		}
	}

	/**
	 * lhs is the new result equal to operand1 + operand2, where operand2 is the signed offset.
	 * Outgoing edges of operand1's vertex are checked with LESS_THAN and incoming edges with
	 * GREATER_THAN.
	 */
	private static void updateInequalitiesGraphFromFacts(
			ISimulationContext context, Value lhs,
			Value operand1, BigDecimal operand2) {
		// dependency graph can be used
		SimulationState state = context.getSimulationState();
		// Only unknown values have vertices worth walking, and an unknown missing from the graph
		// has no edges to relate.
		if (!(operand1 instanceof UnknownValue)) {
			return;
		}
		Vertex<InequalitiesGraphVertexValue> vertex = state.getInequalitiesGraph()
			.getDag().getVertex(new UnknownValueVertexValue((UnknownValue)operand1));
		if (vertex == null) {
			return;
		}
		for (IEdge<InequalitiesGraphVertexValue> edge: vertex.outgoing()) {
			analyzeEdge(context, lhs, operand1, operand2,
					edge.target().value().getValue(),
					InequalitiesGraph.getInequalityOperator(edge),
					InequalityOperator.LESS_THAN);
		}
		for (IEdge<InequalitiesGraphVertexValue> edge: vertex.incoming()) {
			analyzeEdge(context, lhs, operand1, operand2,
					edge.source().value().getValue(),
					InequalitiesGraph.getInequalityOperator(edge),
					InequalityOperator.GREATER_THAN);
		}
	}
	
	/**
	 * Folds two constants with the operator's own evaluation. Any Throwable is logged and turned
	 * into a result with a null value, so an evaluation failure never falls through to fact
	 * creation.
	 */
	private static ArithmeticOperationResult processSupportedForConstants(BinaryOperator operator,
			NumericConstant left, NumericConstant right) {
		try {
			return new ArithmeticOperationResult(operator.evaluate(left, right));
		} catch (Throwable e) {
			Logger.INSTANCE.warn(e);
			return new ArithmeticOperationResult((Value)null);
		}
	}
	
	/**
	 * Checks that given value is a string constant
	 * or a dotnet-specific constant,
	 * that is a constant of a language dialect "dotnet"
	 * and is of type primitive.
	 * @param value - Value to be checked.
	 * @returns {@code true} for described cases,
	 *  {@code false} otherwise.
	 */
	private static boolean isStringOrPrimitiveDotnetConstant(Value value) {
		if (!(value instanceof Constant)) {
			return false;
		}

		Constant constant = (Constant)value;
		return value instanceof StringConstant
				|| "dotnet".equals(constant.getType().getLanguageDialect().getId()) && constant.getType().isPrimitive();
	}
	
	/**
	 * Checks that all the value regions are primitive, i.e. have primitive types
	 * @param simulationState
	 * @param value
	 * @returns {@code true} when at least one region exists and all of them 
	 * have primitive types, {@code false} otherwise.
	 */
	private static boolean areAllReferringRegionsPrimitive(PathSimulationState simulationState, Value value) {
		Collection<Region> regions = simulationState.getReferringRegions(value);
		if (regions.size() == 0) {
			return false;
		}
		for (Region region : regions) {
			// A single region that is non-scalar, or scalar with a non-primitive type, fails the
			// check at once.
			if (!(region instanceof ScalarRegion) ||
					!((ScalarRegion)region).getType().isPrimitive()) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Each check returns as soon as it decides. The result is a shared true/false simulator when
	 * the answer is proven, a NewValueAssignmentSimulator with null for the reference-target case,
	 * or a new logical fact otherwise. Every non-EQUAL operator that arrives here is handled as
	 * not-equal.
	 */
	public static IAssignmentSimulator processEqualityExpression(Value value1, Value value2,
			ISimulationContext context, BinaryOperator operator, ISimpleExpression[] operands) {
		final boolean isEqual = UOperator.isAnyOf(operator, UOperator.EQUAL);
		PathSimulationState simulationState = context.getSimulationState();

		// Both operands must be nullable lvalues. Two unset nullables compare equal. An unset one
		// against a value whose regions are all primitive compares unequal.
		if (isNullableType(operands[0]) && isNullableType(operands[1])) {
			Value newOperand1 = tryToGetValueOfNullableType((ILValue)operands[0], context, value1);
			Value newOperand2 = tryToGetValueOfNullableType((ILValue)operands[1], context, value2);
			if (newOperand1 instanceof NullReference && newOperand2 instanceof NullReference) {
				return LogicalValueAssignmentSimulator.getInstance(isEqual);
			}
			if ((newOperand1 instanceof NullReference && areAllReferringRegionsPrimitive(simulationState, newOperand2))
					|| (newOperand2 instanceof NullReference && areAllReferringRegionsPrimitive(simulationState, newOperand1))) {
				return LogicalValueAssignmentSimulator.getInstance(!isEqual);
			}
			// Unwrapped values are used only when both sides changed. If either side came back
			// unchanged, both originals are kept.
			if (newOperand1.equals(value1) || newOperand2.equals(value2)) {
				// revert
			} else {
				value1 = newOperand1;
				value2 = newOperand2;
			}
		}

		// Identical values decide the result directly: true for ==, false for !=.
		if (value1.equalValue(value2)) {
			return LogicalValueAssignmentSimulator.getInstance(isEqual);
		}
		Set<UnknownValue> valuesCreatedOnlyWithConstructor = simulationState.getValuesCreatedOnlyWithConstructor();
		// Two values that differ, with each created only by a constructor, cannot be equal.
		if (valuesCreatedOnlyWithConstructor.contains(value1) && valuesCreatedOnlyWithConstructor.contains(value2)) {
			return LogicalValueAssignmentSimulator.getInstance(!isEqual);
		}
		
		// check for value-type regions
		final Boolean areValueTypeRegionsEqual = areValueTypeRegionsEqual(
				USimulationStateReading.getRegion(simulationState, operands[0]),
				USimulationStateReading.getRegion(simulationState, operands[1]),
				simulationState);
		// A region comparison that reaches a definite answer, true or false, decides the result.
		// Null means it could not tell.
		if (areValueTypeRegionsEqual != null) {
			return LogicalValueAssignmentSimulator.getInstance(areValueTypeRegionsEqual == isEqual);
		}

		// a reference constant compared with a value that is not null because of its reference target
		if ((UConstant.isReferenceConstant(value1) || UConstant.isReferenceConstant(value2)) &&
				(simulationState.isNotNullBecauseOfReferenceTarget(value1)
						|| simulationState.isNotNullBecauseOfReferenceTarget(value2))) {
			// Passing null to the simulator leaves the result undecided instead of producing a
			// logical constant.
			return new NewValueAssignmentSimulator(null);
		}

		// Proven different, so the result is the opposite of isEqual.
		if (areValueNotEqual(simulationState, value1, value2)) {
			return LogicalValueAssignmentSimulator.getInstance(!isEqual);
		}

		// References are treated like primitives only when neither value may represent null.
		final boolean bConsiderReferencePrimitive = !value1.mayRepresentNull() && !value2.mayRepresentNull();
		final boolean bValue1IsUnknown = USimulationState.isUnknown(simulationState, value1, bConsiderReferencePrimitive);
		final boolean bValue2IsUnknown = USimulationState.isUnknown(simulationState, value2, bConsiderReferencePrimitive);

		// When both sides are known and differ, the answer is unequal, except that a fact is still
		// declared for an UnknownValue against another UnknownValue, or against a string or
		// primitive dotnet constant. Example: known constants 3 and 4 give not-equal.
		if (!bValue1IsUnknown && !bValue2IsUnknown) {
			if (value1 instanceof UnknownValue && value2 instanceof UnknownValue) {
				return createLogicalBinaryExpressionFactSimulator(simulationState, operator, (UnknownValue) value1, value2);
			}
			if (value1 instanceof UnknownValue && isStringOrPrimitiveDotnetConstant(value2)) {
				return createLogicalBinaryExpressionFactSimulator(simulationState, operator, (UnknownValue) value1, value2);
			}
			if (value2 instanceof UnknownValue && isStringOrPrimitiveDotnetConstant(value1)) {
				return createLogicalBinaryExpressionFactSimulator(simulationState, operator, (UnknownValue) value2, value1);
			}

			return LogicalValueAssignmentSimulator.getInstance(!isEqual);
		}

		RefineableGeneralType firstValueType = simulationState.getReferenceTargetType(value1);
		RefineableGeneralType secondValueType = simulationState.getReferenceTargetType(value2);

		// At least one side must be known for a type mismatch of the reference targets to prove
		// the values different.
		if (firstValueType != null && secondValueType != null && (!bValue1IsUnknown || !bValue2IsUnknown)) {
			if (!firstValueType.canBeEqual(secondValueType)) {
				return LogicalValueAssignmentSimulator.getInstance(!isEqual);
			}
		}

		// An enum constant held by its matching enum global, or null, is a distinct fixed value.
		// Since equalValue already failed, two such values must differ.
		final boolean firstEnumOrNull = isEnumType(firstValueType) && isGlobalWithValue(simulationState, value1) || value1 instanceof NullReference;
		final boolean secondEnumOrNull = isEnumType(secondValueType) && isGlobalWithValue(simulationState, value2) || value2 instanceof NullReference;
		if (firstEnumOrNull && secondEnumOrNull) {
			return LogicalValueAssignmentSimulator.getInstance(!isEqual);
		}

		
		// Applies only to two operands of primitive type, and returns null when the graph cannot
		// decide.
		IAssignmentSimulator simulator = resolveEqualityUsingInequalities(value1, value2, context,
				operands, isEqual);
		if (simulator != null) {
			return simulator;
		}
		
		// The early return above handled the case where both sides are known, so here at least one
		// side is unknown. When value1 is not, value2 is cast and becomes the fact's first
		// operand.
		if (bValue1IsUnknown) {
			return createLogicalBinaryExpressionFactSimulator(simulationState, operator, (UnknownValue) value1, value2);
		}
		return createLogicalBinaryExpressionFactSimulator(simulationState, operator, (UnknownValue) value2, value1);
	}
	
	/**
	 * Four independent sources prove difference: an explicit not-equal assertion; a known non-zero
	 * difference between two unknowns; the not-equality resolver for an unknown against a
	 * constant; or a strict greater or less relation proven by the graph.
	 */
	private static boolean areValueNotEqual(PathSimulationState simulationState,
			Value value1, Value value2) {
		if (USimulationState.containsNotEqualAssertion(simulationState, value1, value2)) {
			return true;
		}
		if (value1 instanceof UnknownValue && value2 instanceof UnknownValue) {
			final Integer diff = USimulationStateNumeric.getDifference(simulationState, (UnknownValue)value1, (UnknownValue)value2);
			if (diff != null && diff != 0) {
				return true;
			}
		}
		if (value1 instanceof UnknownValue && value2 instanceof NumericConstant) {
			if (NotEqualityFactResolver.resolve(simulationState,
				(UnknownValue)value1, (NumericConstant)value2)) {
				return true;
			}
		}
		// checkInequality may return null, so only a proven TRUE counts.
		if (simulationState.getInequalitiesGraph().checkInequality(InequalityOperator.GREATER_THAN, value1, value2) == Boolean.TRUE ||
			simulationState.getInequalitiesGraph().checkInequality(InequalityOperator.LESS_THAN, value1, value2) == Boolean.TRUE) {
				return true;
		}
		return false;
	}

	/* (non javadoc)
	 * This method will try to resolve equality statement partly using inequalations.
	 * Do nothing in not primitive values.
	 */
	private static IAssignmentSimulator resolveEqualityUsingInequalities(Value value1, Value value2,
			ISimulationContext context, ISimpleExpression[] operands, boolean isEqual) {
		// Only primitive-typed operands are tried. Example: when the graph knows a < b, a >= b is
		// false, so == is false. For !=, proving a > b or a < b true gives true. Passing true as
		// the last argument makes the inequality path return null rather than create facts, and
		// results are matched by identity against the shared instances.
		if (operands[0] instanceof ITyped && operands[1] instanceof ITyped)
		if (((ITyped)operands[0]).getType().isPrimitive() &&
			((ITyped)operands[1]).getType().isPrimitive()) {
			if (isEqual) {
				if (processInequalityExpression(value1, value2, context,
						InequalityOperator.GREATER_THAN_OR_EQUAL, operands, true) == LogicalValueAssignmentSimulator.getInstance(false) ||
						processInequalityExpression(value1, value2, context,
								InequalityOperator.LESS_THAN_OR_EQUAL, operands, true) == LogicalValueAssignmentSimulator.getInstance(false)) {
					return LogicalValueAssignmentSimulator.getInstance(false);
				}
			} else {
				if (processInequalityExpression(value1, value2, context,
						InequalityOperator.GREATER_THAN, operands, true) == LogicalValueAssignmentSimulator.getInstance(true) ||
						processInequalityExpression(value1, value2, context,
								InequalityOperator.LESS_THAN, operands, true) == LogicalValueAssignmentSimulator.getInstance(true)) {
					return LogicalValueAssignmentSimulator.getInstance(true);
				}
			}
		}
		return null;
	}

	/**
	 * 
	 * @param reg1
	 * @param reg2
	 * @param state
	 * @return {@code true} if regions are equal, {@code false} if not equal, or {@code null} if equality cannot be determined
	 */
	private static Boolean areValueTypeRegionsEqual(Region reg1, Region reg2, PathSimulationState state) {
		// Reads the current value stored in each region, and returns null when either region or
		// either value is missing.
		if (reg1 == null || reg2 == null) {
			return null;
		}

		final Value value1 = USimulationStateReading.getRegionValue(state, reg1);
		final Value value2 = USimulationStateReading.getRegionValue(state, reg2);

		if (value1 == null || value2 == null) {
			return null;
		}

		// Two constants compare by equals, so the answer is definite either way.
		if ((value1 instanceof Constant) && (value2 instanceof Constant)) {
			return value1.equals(value2);
		}

		if (value1.equalValue(value2)) {
			return Boolean.TRUE;
		}

		// Only two regions of the same non-binary struct type are compared field by field. The
		// first differing field gives false, and any undecided field makes the whole answer
		// undecided. Example: fields a equal and b holding 1 against 2 gives false.
		if (reg1 instanceof StructureRegion && reg2 instanceof StructureRegion) {
			final StructureRegion structReg1 = (StructureRegion)reg1;
			final StructureRegion structReg2 = (StructureRegion)reg2;
			final IModelType type1 = structReg1.getType().getDefined();
			final IModelType type2 = structReg2.getType().getDefined();
			if (type1 == null || !UFlags.isStruct(type1.getFlags()) || !type1.equals(type2) ||
					type1.isBinary()) {
				// cannot be resolved within approach
				return null;
			}
			for (IModelField field: type1.getFields()) {
				final Region fieldReg1 = structReg1.getFieldRegion(field);
				final Region fieldReg2 = structReg2.getFieldRegion(field);
				if (fieldReg1 == null || fieldReg2 == null) {
					return null;
				}
				final Boolean subRegionsEqual = areValueTypeRegionsEqual(fieldReg1, fieldReg2, state);
				if (subRegionsEqual == null) {
					return null;
				}
				if (!subRegionsEqual) {
					return Boolean.FALSE;
				}
			}
			return Boolean.TRUE;
		}

		return null;
	}

	/**
	 * Each step of the chain may be null, and every null answers false.
	 */
	private static boolean isEnumType(RefineableGeneralType refineableGeneralType) {
		if (refineableGeneralType == null) {
			return false;
		}
		RefineableType refineableType = refineableGeneralType.getSimpleType();
		if (refineableType == null) {
			return false;
		}
		final IModelType type = refineableType.getDefined();
		return type != null && UFlags.isEnum(type.getFlags());
	}

	/**
	 * Searches all global variables whose type is an enum. It is true when one of them holds value
	 * and the enum type declares a field with the same name and general type. The visit keeps
	 * going after a match.
	 */
	private static boolean isGlobalWithValue(final PathSimulationState state, final Value value) {
		// A one-element array lets the anonymous visitor set the result, because it can capture
		// only effectively final locals.
		final boolean[] ret = {false};
		state.getEnvironment().globals().visitSimpleLValueRegionPairs(new ISimpleLValueRegionVisitor() {

			@Override
			public void visit(ISimpleLValue variable, Region region) {
				// Every visited variable is cast to GlobalVariable, so the globals environment
				// must hold only that kind.
				GlobalVariable glob = (GlobalVariable)variable;
				IModelType type = glob.getType().getSimpleType();
				if (type == null || !UFlags.isEnum(type.getFlags())) {
					return;
				}
				if (value.equals(USimulationStateReading.getRegionValue(state, region)) &&
				Stream.of(type.getFields())
				.anyMatch(field -> field.getName().equals(glob.getName())
				&& field.getGeneralType().equals(glob.getType()))) {
					ret[0] = true;
				}
			}
			
		});
		return ret[0];
	}

	/**
	 * Creates a fresh unknown R and registers the fact R = unknownValue operator value, with the
	 * unknown side always first.
	 */
	private static BinaryExpressionFact createLogicalBinaryExpressionFact(SimulationState simulationState,
			BinaryOperator operator, UnknownValue unknownValue, Value value) {
		UnknownValue resultValue = simulationState.createUnknownValue();
		final BinaryExpression binaryExpression = new BinaryExpression(operator, unknownValue, value);
		return simulationState.createBinaryExpressionFact(resultValue, binaryExpression);
	}

	private static IAssignmentSimulator createLogicalBinaryExpressionFactSimulator(SimulationState simulationState,
			BinaryOperator operator, UnknownValue unknownValue, Value value) {
		return new LogicalFactDeclarationSimulator(createLogicalBinaryExpressionFact(simulationState,
					operator, unknownValue, value));
	}

	/**
	 * The outcome is a constant simulator when the comparison is proven, null when
	 * returnOnlyTrueFalse is set and nothing is proven, or else a reused or newly declared fact.
	 */
	private static IAssignmentSimulator processInequalityExpression(Value operand1, Value operand2,
			ISimulationContext context, InequalityOperator operator, ISimpleExpression[] operands,
			boolean returnOnlyTrueFalse) {
		// When both sides are nullable and either one has no value, the comparison is false.
		if (isNullableType(operands[0]) && isNullableType(operands[1])) {
			// for Nullable type take hasValue field testing and nullreference
			Value newOperand1 = tryToGetValueOfNullableType((ILValue)operands[0], context, operand1);
			Value newOperand2 = tryToGetValueOfNullableType((ILValue)operands[1], context, operand2);
			if (newOperand1 instanceof NullReference || newOperand2 instanceof NullReference) {
				return LogicalValueAssignmentSimulator.getInstance(false);
			}
			// Same rule as for equality: unwrapped values replace the originals only when both
			// sides changed.
			if (newOperand1.equals(operand1) || newOperand2.equals(operand2)) {
				// revert
			} else {
				operand1 = newOperand1;
				operand2 = newOperand2;
			}
		}
		// A nullable right operand holding an unknown is unwrapped even when the left side is not
		// nullable.
		if (operand2 instanceof UnknownValue && isNullableType(operands[1])) {
			// unwrap a nullable right operand
			operand2 = tryToGetValueOfNullableType((ILValue)operands[1], context, operand2);
		}
		// this is inequality - we don't dereference value, we can't treat null as constant
		if (operand1 instanceof NumericConstant && operand2 instanceof NumericConstant) {
			// Two numeric constants are compared directly.
			return LogicalValueAssignmentSimulator.getInstance(UInequality
					.calculateBooleanResult((NumericConstant)operand1, (NumericConstant)operand2, operator));
		} else
			
		if (operand1.equalValue(operand2)) {
			return LogicalValueAssignmentSimulator.getInstance(!operator.isStrict());
		}

		SimulationState simulationState = context.getSimulationState();
		// The resolver is asked in order: the inequalities graph, then whether the operands fall
		// outside or inside the ranges of their types.
		InequalityFactResolver builder = new InequalityFactResolver(simulationState, operand1, operand2, operator);
		
		Boolean checkResult = builder.checkInequalitiesGraph();
		if (checkResult != null) {
			return LogicalValueAssignmentSimulator.getInstance(checkResult);
		}

		if (builder.outOfTypeRanges()) {
			return LogicalValueAssignmentSimulator.getInstance(false);
		}
		if (builder.inTypeRanges()) {
			return LogicalValueAssignmentSimulator.getInstance(true);
		}
		// Callers that only want a proven answer stop here, before any fact is reused or created.
		if (returnOnlyTrueFalse) {
			return null;
		}
		// A similar fact with the same sense gives back its result value. One with the opposite
		// sense is wrapped in a new NOT fact. Null means no similar fact exists.
		Boolean containsSimilar = builder.containsSimilarFact();
		if (containsSimilar != null) {
			if (containsSimilar) {
				return new NewValueAssignmentSimulator(builder.getResultValue());
			} else {
				UnknownValue value = simulationState.createUnknownValue();
				UnaryExpressionFact fact = simulationState.createUnaryExpressionFact(value, UnaryOperator.NOT, builder.getResultValue(), context);
				return new LogicalFactDeclarationSimulator(fact);
			}
		}

		// we couldn't find the place for the new fact yet, create a new for it
		
		return createInequalityFact(operand1, operand2, operator, simulationState);
	}

	/**
	 * When operand1 is not an UnknownValue, operand2 must be one or the cast fails. In that case
	 * the unknown is placed first and the operator is inverted, so 5 < u is recorded with u as the
	 * first operand.
	 */
	private static IAssignmentSimulator createInequalityFact(Value operand1, Value operand2, InequalityOperator operator,
			SimulationState simulationState) {
		BinaryExpressionFact fact = null;
		if (operand1 instanceof UnknownValue) {
			fact = createLogicalBinaryExpressionFact(simulationState, operator, (UnknownValue)operand1, operand2);
		} else {
			// unknown value on the right: swap the operands and invert the operator
			fact = createLogicalBinaryExpressionFact(simulationState, operator.invert(), (UnknownValue)operand2, operand1);
		}
		return new LogicalFactDeclarationSimulator(fact);
	}
	
	/**
	 * A literal zero divisor is reported to the listener and replaced by a fresh unknown. When the
	 * divisor is an lvalue, that unknown is also written into its region, so later reads no longer
	 * see zero. Otherwise an unknown divisor is asserted non-zero for the rest of the path, and
	 * any other divisor comes back unchanged.
	 */
	private static Value checkDivisionByZero(ISimpleExpression[] values, Value divisor, ISimulationContext context) {
		SimulationState simulationState = context.getSimulationState();
		if (UConstant.isZero(divisor)) {
			// division by zero - report it, create value and return it
			ISimpleExpression operand2Expression = values[1];
			Region region = null;
			if (operand2Expression instanceof ILValue) {
				region = USimulationState.getRegion(context, (ILValue)operand2Expression);
			}
			context.getListener().errorDivisionByZero(operand2Expression);
			divisor = simulationState.createUnknownValue();
			if (region != null) {
				simulationState.setValue(region, divisor);
			}
			return divisor;
		} else {
			if (divisor instanceof UnknownValue) {
				simulationState.assertNotEquality(context, (UnknownValue)divisor,
						UConstant.getZero(context.getLanguageDialect()));
			}
			return divisor;
		}
	}
	
	/**
	 * Shared instance used by callers, since the constructor is private.
	 */
	public static final IRhsProcessor INSTANCE = new BinaryExpressionProcessor();
	

	/**
	 * Operator sets are BigInteger bit masks joined with or and tested with UOperator.isAnyOf.
	 * This set lists the operators that may be folded when both operands are numeric constants.
	 */
	private static final BigInteger _SUPPORTED_CONSTS_ARITHMETIC = (UOperator.PLUS
			.or(UOperator.MINUS).or(UOperator.TIMES).or(UOperator.DIVIDE)
			.or(UOperator.REMAINDER).or(UOperator.LEFT_SHIFT)
			.or(UOperator.RIGHT_SHIFT).or(UOperator.AND).or(UOperator.OR)
			.or(UOperator.XOR));
	/**
	 * Identity masks used in reduceBinaryExpression. Example: 0 * x, 0 / x, 0 % x, 0 & x, 0 << x
	 * and 0 >> x all give back the left constant.
	 */
	private static final BigInteger LEFT_NULL_YIELDS_LEFT = UOperator.TIMES.or(UOperator.DIVIDE)
			.or(UOperator.REMAINDER).or(UOperator.AND).or(UOperator.LEFT_SHIFT).or(UOperator.RIGHT_SHIFT);
	/**
	 * 0 + x, 0 | x and 0 ^ x give x.
	 */
	private static final BigInteger LEFT_NULL_YIELDS_RIGHT_OPERAND = UOperator.PLUS
			.or(UOperator.OR).or(UOperator.XOR);
	private static final BigInteger LEFT_ONE_YIELDS_RIGHT_OPERAND = UOperator.TIMES;

	private static final BigInteger RIGHT_ONE_YIELDS_LEFT_OPERAND = UOperator.TIMES.or(
			UOperator.DIVIDE); // right 1
	private static final BigInteger RIGHT_ONE_YIELDS_ZERO = UOperator.REMAINDER; // right 1

	/**
	 * x * 0 and x & 0 give back the right constant.
	 */
	private static final BigInteger RIGHT_NULL_YIELDS_RIGHT_OPERAND = UOperator.TIMES.or(
			UOperator.AND);
	/**
	 * x + 0, x - 0, x | 0, x ^ 0, x << 0 and x >> 0 give x.
	 */
	private static final BigInteger RIGHT_NULL_YIELDS_LEFT_OPERAND = UOperator.PLUS
			.or(UOperator.MINUS).or(UOperator.OR).or(UOperator.XOR).or(UOperator.LEFT_SHIFT)
			.or(UOperator.RIGHT_SHIFT);

	/**
	 * With equal operands: x - x, x % x and x ^ x give zero, x / x gives one, and AND/OR in both
	 * forms give the operand.
	 */
	private static final BigInteger SAME_OPERANDS_YIELD_ZERO = UOperator.MINUS
			.or(UOperator.REMAINDER).or(UOperator.XOR);
	private static final BigInteger SAME_OPERANDS_YIELD_ONE = UOperator.DIVIDE;
	private static final BigInteger SAME_OPERANDS_YIELD_OPERAND = UOperator.AND
			.or(UOperator.OR).or(BinaryOperator.CONDITIONAL_AND._id).or(BinaryOperator.CONDITIONAL_OR._id);

	/**
	 * The shared logical false and true simulators also serve as the zero and one assignments.
	 */
	private static final IAssignmentSimulator _ZERO_ASSIGNMENT_SIMULATOR = LogicalValueAssignmentSimulator.getInstance(false);
	private static final IAssignmentSimulator _ONE_ASSIGNMENT_SIMULATOR = LogicalValueAssignmentSimulator.getInstance(true);

	/**
	 * Only lvalues can be nullable here. The test is a prefix match on the type name.
	 */
	public static boolean isNullableType(ISimpleExpression expression) {
		if (expression instanceof ILValue) {
			return ((ILValue)expression).getType().getName().startsWith("System.Nullable<");
		}
		return false;
	}

	/**
	 * Scans the structure region's fields by name. The hasValue boolean, or a non-zero
	 * _dummyPrimitive integer, sets the flag, and the field met last in iteration wins. The value
	 * field supplies the result. Example: hasValue false gives NullReference, and hasValue true
	 * with value 5 gives 5.
	 */
	public static Value tryToGetValueOfNullableType(ILValue lValue, ISimulationContext context, final Value value) {
		Region region = USimulationState.getRegion(context, lValue);
		Value result = value;
		Boolean bSet = null;
		if (region instanceof StructureRegion) {
			for (Map.Entry<IModelField, Region> entry: ((StructureRegion)region).getSubRegionsEntrySet()) {
				if ("hasValue".equals(entry.getKey().getName())) {
					Value setValue = USimulationState.getRegionValue(context, entry.getValue());
					if (setValue instanceof BooleanConstant) {
						bSet = ((BooleanConstant)setValue).getValue();
					}
				}
				if ("_dummyPrimitive".equals(entry.getKey().getName())) {
					// This is a dotnet special field that allows us to differentiate
					// between two different uninitialized nullable value types,
					// which may have different values and should not compare equal.
					final Value setValue = USimulationState.getRegionValue(context, entry.getValue());
					if (setValue instanceof IntegerConstant) {
						IntegerConstant intConstant = (IntegerConstant) setValue;
						bSet = intConstant.getValue().intValue() != 0;
					}
				}
				if ("value".equals(entry.getKey().getName())) {
					result = USimulationState.getRegionValue(context, entry.getValue());
				}
			}
		}
		// With no flag found, the input value is returned unchanged, which callers detect by
		// equality.
		return bSet == null? value : bSet.booleanValue()? result : NullReference.INSTANCE;
	}
}
