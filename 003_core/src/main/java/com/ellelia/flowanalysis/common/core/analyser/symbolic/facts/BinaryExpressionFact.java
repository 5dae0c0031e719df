/*
 * Holds a symbolic fact of the form lhs = first op second and derives knowledge about lhs when the
 * simulation learns something new. When the inequalities graph changes, a comparison fact is
 * decided outright, while a +, -, * or / fact maps the bounds of its unknown operand through the
 * nested BoundEvaluator into bounds asserted on lhs. Not-equal assertions and reference
 * initialization can fix lhs to a logical or integer constant, and operand replacement goes to a
 * replacer picked by operator kind. Derived changes are reported by adding to the Modifications
 * passed in.
 */
package com.ellelia.flowanalysis.common.core.analyser.symbolic.facts;

import com.ellelia.flowanalysis.common.cfg.expression.constant.DecimalConstant;
import com.ellelia.flowanalysis.common.cfg.expression.constant.IntegerConstant;
import com.ellelia.flowanalysis.common.cfg.expression.constant.NumericConstant;
import com.ellelia.flowanalysis.common.cfg.expression.constant.PrimitiveConstant;
import com.ellelia.flowanalysis.common.cfg.expression.constant.UConstant;
import com.ellelia.flowanalysis.common.cfg.expression.operator.Operator;
import com.ellelia.flowanalysis.common.cfg.expression.operator.UOperator;
import com.ellelia.flowanalysis.common.cfg.expression.operator.value.BinaryOperator;
import com.ellelia.flowanalysis.common.cfg.expression.operator.value.InequalityOperator;
import com.ellelia.flowanalysis.common.cfg.expression.value.UnknownValue;
import com.ellelia.flowanalysis.common.cfg.expression.value.Value;
import com.ellelia.flowanalysis.common.core.analyser.ISimulationContext;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.AbstractSimulationState;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.IUnknownValueVisitor;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.Modifications;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.USimulationStateMerging;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.ValueChange;
import com.ellelia.flowanalysis.common.core.graph.ConstantVertexValue;
import com.ellelia.flowanalysis.common.core.graph.InequalitiesGraph;
import com.ellelia.flowanalysis.common.core.graph.InequalitiesGraphVertexValue;
import com.ellelia.flowanalysis.common.core.graph.Vertex;
import com.ellelia.flowanalysis.common.core.rules.util.UIntegerInterval;
import com.ellelia.flowanalysis.common.language.UModelGeneralType;
import com.ellelia.flowanalysis.common.util.cloning.IDeepCloneable;
import com.ellelia.flowanalysis.common.util.cloning.UDeepCloning;
import com.ellelia.flowanalysis.common.util.collections.IdentityHashMap;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Set;

@SuppressWarnings("nls")
public final class BinaryExpressionFact extends Formula {
    /**
     * Right-hand side of the fact; left non-final because setExpression and deepClone swap it.
     */
    private BinaryExpression _expression = null;

    /**
     * The lhs goes to Formula; the expression is kept by reference.
     */
    public BinaryExpressionFact(Value leftHandSide, BinaryExpression expression) {
        super(leftHandSide);
        _expression = expression;
    }

    public final BinaryExpression getExpression() {
        return _expression;
    }

    @Override
    public Operator getOperator() {
        return _expression.getOperator();
    }

    @SuppressWarnings("unchecked")
    @Override
    public IDeepCloneable deepClone(IdentityHashMap clones) throws CloneNotSupportedException {
        // super.deepClone yields the clone with Formula's state; the expression is then cloned
        // through the same clones map so the copy does not keep this fact's expression.
        final BinaryExpressionFact clone = (BinaryExpressionFact) super.deepClone(clones);
        clone._expression = UDeepCloning.getClone(clones, _expression);
        return clone;
    }

    /**
     * Reacts to a change of the inequalities graph. A comparison fact is checked against the
     * graph; an arithmetic +, -, * or / fact pushes the graph's bounds on its unknown operand
     * through the operator to assert matching bounds on lhs. Other operators add nothing.
     */
    @Override
    public void inequalitiesGraphUpdated(Modifications modifications, InequalitiesGraph inequalitiesGraph, ISimulationContext context) {
        final BinaryOperator operator = _expression.getOperator();
        if (UOperator.isInequalityOperator(operator)) {
            // checkInequality returns null when the graph cannot decide the comparison; only a
            // decided result fixes lhs to true or false.
            final Boolean checkResult = inequalitiesGraph.checkInequality((InequalityOperator) operator, _expression.getFirstOperand(), _expression.getSecondOperand());
            if (checkResult != null) {
                UFormula.addLogicalLhsModification(modifications, this, checkResult);
            }
        } else {
            final UnknownValue unknownValue = BinaryExpression.getFirstUnknownValue(_expression);
            final NumericConstant numericConstant = BinaryExpression.getFirstNumericConstant(_expression);
            // inverted marks a non-commutative operator whose unknown is the second operand, e.g.
            // lhs = 10 - x, where a growing x makes lhs shrink, so the bounds swap roles.
            boolean inverted = !operator.isCommutative() && unknownValue.equals(_expression.getSecondOperand());
            if (UOperator.isAnyOf(operator, UOperator.PLUS_MINUS) || UOperator.isAnyOf(operator, UOperator.TIMES_DIVIDE)) {
                boolean bInvertOperator = inverted;
                // A negative constant factor or divisor flips direction again: for lhs = x * -2, a
                // lower bound on x yields an upper bound on lhs.
                if (UOperator.isAnyOf(operator, UOperator.TIMES_DIVIDE) && numericConstant != null && numericConstant.signum() == -1) {
                    bInvertOperator = !bInvertOperator;
                }
                // assertedOperator is the relation lhs keeps to the value derived from x's lower
                // bound; its inverse is used for the upper bound. Example: lhs = x + 3 with x in
                // [2, 10] asserts lhs >= 5 and lhs <= 13; lhs = 10 - x with x in [2, 7] is
                // inverted and asserts lhs <= 8 and lhs >= 3.
                final InequalityOperator assertedOperator = bInvertOperator ? InequalityOperator.LESS_THAN_OR_EQUAL_IMPLICIT : InequalityOperator.GREATER_THAN_OR_EQUAL_IMPLICIT;
                if (numericConstant != null) {
                    // Either bound may be null when the graph has none; BoundEvaluator then skips
                    // that side.
                    final Number highest = inequalitiesGraph.getHighestLowerBoundNumber(unknownValue);
                    final Number lowest = inequalitiesGraph.getLowestUpperBoundNumber(unknownValue);

                    // With the unknown as divisor, as in lhs = 12 / x, an interval for x such as
                    // [-3, 5] or [0, 5] stops all inference here.
                    if (UOperator.isAnyOf(operator, UOperator.DIVIDE) && inverted && notSameSignedness(highest, lowest)) {
                        return;
                    }

                    // For a decimal lower bound, if the graph already holds a constant one EPSILON
                    // below it but none equal to it, the bound is moved down by EPSILON and
                    // asserted with the strict form of the operator; otherwise the bound is used
                    // as is with the non-strict operator.
                    if (highest instanceof BigDecimal && shouldUpdateNumber(inequalitiesGraph, (BigDecimal) highest, ((BigDecimal) highest).subtract(UIntegerInterval.EPSILON))) {
                        assertInequalityForLeftHandSideVariable(
                            inequalitiesGraph,
                            modifications,
                            assertedOperator.getStrict(),
                            new BoundEvaluator(((BigDecimal) highest).subtract(UIntegerInterval.EPSILON), numericConstant, operator, inverted, context));
                    } else {
                        assertInequalityForLeftHandSideVariable(inequalitiesGraph, modifications, assertedOperator, new BoundEvaluator(highest, numericConstant, operator, inverted, context));
                    }
                    // Same for the upper bound, moved up by EPSILON and paired with the strict
                    // inverse operator.
                    if (lowest instanceof BigDecimal && shouldUpdateNumber(inequalitiesGraph, (BigDecimal) lowest, ((BigDecimal) lowest).add(UIntegerInterval.EPSILON))) {
                        assertInequalityForLeftHandSideVariable(inequalitiesGraph, modifications, assertedOperator.invert().getStrict(),
                            new BoundEvaluator(((BigDecimal) lowest).add(UIntegerInterval.EPSILON), numericConstant, operator, inverted, context));
                    } else {
                        assertInequalityForLeftHandSideVariable(inequalitiesGraph, modifications, assertedOperator.invert(), new BoundEvaluator(lowest, numericConstant, operator, inverted, context));
                    }
                } else if (UOperator.isAnyOf(operator, UOperator.PLUS_MINUS)) {
                    // Without a constant, lhs = x + y or x - y combines the bounds of both
                    // unknowns, and both bounds must be known for a side to be asserted. With x as
                    // the unknown found first, x in [1, 4] and y in [2, 3], x - y uses x's lower
                    // with y's upper bound for the lower side (1 - 3 = -2) and x's upper with y's
                    // lower for the upper side (4 - 2 = 2).
                    final Value secondOperand = BinaryExpression.getOperandsPair(_expression).getOppositeOperand();
                    if (secondOperand instanceof UnknownValue) {
                        UnknownValue secondUnknownValue = (UnknownValue) secondOperand;
                        assertInequalityForLeftHandSideVariable(
                            inequalitiesGraph,
                            modifications,
                            assertedOperator,
                            new BoundEvaluator(
                                inequalitiesGraph.getHighestLowerBoundNumber(unknownValue),
                                UOperator.isAnyOf(operator, UOperator.PLUS) ? inequalitiesGraph.getHighestLowerBoundNumber(secondUnknownValue) : inequalitiesGraph
                                        .getLowestUpperBoundNumber(secondUnknownValue),
                                operator,
                                inverted,
                                context));
                        assertInequalityForLeftHandSideVariable(
                            inequalitiesGraph,
                            modifications,
                            assertedOperator.invert(),
                            new BoundEvaluator(
                                inequalitiesGraph.getLowestUpperBoundNumber(unknownValue),
                                UOperator.isAnyOf(operator, UOperator.PLUS) ? inequalitiesGraph.getLowestUpperBoundNumber(secondUnknownValue) : inequalitiesGraph
                                        .getHighestLowerBoundNumber(secondUnknownValue),
                                operator,
                                inverted,
                                context));
                    }
                }
            }
        }
    }

    /**
     * Returns the sign of the number, or -2 if it is neither BigInteger nor BigDecimal.
     */
    private static int getSign(Number num) {
        if (num instanceof BigInteger) {
            return ((BigInteger) num).signum();
        } else if (num instanceof BigDecimal) {
            return ((BigDecimal) num).signum();
        } else {
            // Also reached for null, so a missing bound counts as sign -2.
            return -2;
        }
    }

    /**
     * Returns false at once for a positive lower or negative upper bound; otherwise true unless
     * both signs are known and equal. Examples: (-3, 5), (0, 5) and (null, 5) give true; (-4, -1)
     * and (0, 0) give false.
     */
    private static boolean notSameSignedness(Number lower, Number upper) {
        int signLower = getSign(lower);
        int signUpper = getSign(upper);
        if (signLower == 1 || signUpper == -1) {
            return false;
        }
        return signLower != signUpper || signLower == -2;
    }

    /**
     * Scans the constant vertices of the graph's DAG that hold a BigDecimal. Returns false as soon
     * as one equals number; otherwise true only if one equals updatedNumber. Vertices with other
     * number types are ignored.
     */
    private boolean shouldUpdateNumber(InequalitiesGraph inequalitiesGraph, BigDecimal number, BigDecimal updatedNumber) {
        boolean ret = false;
        @SuppressWarnings("unchecked")
        Set<Vertex<InequalitiesGraphVertexValue>> vertices = inequalitiesGraph.getDag().vertices();
        for (Vertex<InequalitiesGraphVertexValue> vertex : vertices) {
            if (vertex.value() instanceof ConstantVertexValue) {
                if (vertex.value() instanceof ConstantVertexValue) {
                    Number otherNumber = ((ConstantVertexValue) vertex.value()).getNumber();
                    if (otherNumber instanceof BigDecimal) {
                        if (number.compareTo((BigDecimal) otherNumber) == 0) {
                            return false;
                        }
                        if (updatedNumber.compareTo((BigDecimal) otherNumber) == 0) {
                            ret = true;
                        }
                    }

                }
            }
        }
        return ret;
    }

    /**
     * Applies a not-equal assertion to this fact. Returns true only for XOR facts; every other
     * path returns false.
     */
    @Override
    public boolean assertionsUpdated(Modifications modifications, NotEqualAssertion assertion, AbstractSimulationState simulationState) {
        final BinaryExpression factExpression = getExpression();
        final Operator operator = factExpression.getOperator();
        if (UOperator.isAnyOf(operator, UOperator.XOR)) {
            // For a boolean lhs, if the assertion states that the XOR operands differ, the lhs becomes true
            if (UModelGeneralType.isBoolean(getLhsType()) && equalValues(factExpression, assertion)) {
                modifications.add(new ValueChange((UnknownValue) getLeftHandSide(), UConstant.getLogicalConstant(getLhsType(), true)));
            }
            // XOR facts return true whether or not lhs was fixed.
            return true;
        }
        if (UOperator.isAnyOf(operator, UOperator.AND)) {
            // A single-bit mask leaves lhs only two possible values, 0 or c, so an assertion that
            // lhs differs from a value that may represent null sets lhs equal to c.
            if (assertion.getFirstOperand().equals(getLeftHandSide()) && assertion.getSecondOperand().mayRepresentNull()) {
                IntegerConstant constant = BinaryExpression.getFirstIntegerConstant(getExpression());
                if (constant != null && constant.getValue().bitCount() == 1) {
                    USimulationStateMerging.addSetEqualsModifications(modifications, (UnknownValue) getLeftHandSide(), constant);
                }
            }
        }

        // A null from isEqualOrNotEqual ends processing; otherwise, when the assertion compares
        // the same two operands as the fact, lhs becomes the logical constant of that Boolean.
        final Boolean isNotEqualFact = UOperator.isEqualOrNotEqual(operator);
        if (isNotEqualFact == null) {
            return false;
        }
        if (equalValues(factExpression, assertion)) {
            modifications.add(new ValueChange((UnknownValue) getLeftHandSide(), UConstant.getLogicalConstant(getLhsType(), isNotEqualFact)));
        }
        return false;
    }

    /**
     * When value becomes initialized, a fact comparing it with an operand that may represent null,
     * such as lhs = (p != null), gets lhs fixed to the Boolean from isEqualOrNotEqual. Returns
     * true only if that modification was added.
     */
    @Override
    public boolean referenceInitialized(Modifications modifications, Value value) {
        final Operator operator = _expression.getOperator();
        final Boolean isNotEqual = UOperator.isEqualOrNotEqual(operator);
        if (isNotEqual == null) {
            return false;
        }
        final BinaryExpression expression = getExpression();
        // && binds tighter than ||, so this accepts value on either side with the null-capable
        // operand on the other.
        if (expression.getFirstOperand().equals(value) && expression.getSecondOperand().mayRepresentNull() || expression.getSecondOperand().equals(value)
                && expression.getFirstOperand().mayRepresentNull()) {
            UFormula.addLogicalLhsModification(modifications, this, isNotEqual);
            return true;
        }
        return false;
    }

    /**
     * Compares only the right-hand expressions; the left-hand sides of the two facts are ignored.
     */
    @Override
    public boolean rightHandEquals(AbstractDependency other) {
        if (!(other instanceof BinaryExpressionFact)) {
            return false;
        }
        return _expression.equals(((BinaryExpressionFact) other)._expression);
    }

    @Override
    public String toString() {
        return getLeftHandSide() + " = " + getExpression();
    }

    /**
     * Builds a new fact with a fresh BinaryExpression over the same operator, operand and lhs
     * objects, so only the expression container is new.
     */
    public BinaryExpressionFact shallowClone() {
        return new BinaryExpressionFact(getLeftHandSide(), new BinaryExpression(_expression.getOperator(), _expression.getFirstOperand(), _expression.getSecondOperand()));
    }

    @Override
    protected void visitRightHandSideValues(IUnknownValueVisitor visitor) {
        _expression.visitValues(visitor);
    }

    /**
     * Picks the replacer by operator: equality and inequality operators get their own, and every
     * other operator, arithmetic or not, falls back to ArithmeticFactValueReplacer.
     */
    @Override
    protected FactValueReplacer getReplacer(Modifications replacements, ISimulationContext context) {
        final Operator operator = _expression.getOperator();
        if (UOperator.isEqualityOperator(operator)) {
            return new EqualityFactValueReplacer(replacements, this, context);
        }

        if (UOperator.isInequalityOperator(operator)) {
            return new InequalityFactValueReplacer(replacements, this, context);
        }

        return new ArithmeticFactValueReplacer(replacements, this, context);
    }

    final void setExpression(BinaryExpression expression) {
        _expression = expression;
    }

    /**
     * Both second operands must be constants compared by value with equal first operands, or both
     * unknowns compared by identity, allowing the operands of the assertion to appear in swapped
     * order.
     */
    private static boolean equalValues(BinaryExpression expression1, NotEqualAssertion expression2) {
        final Value secondValue1 = expression1.getSecondOperand();
        final Value secondValue2 = expression2.getSecondOperand();
        final boolean secondValue1IsConstant = !(secondValue1 instanceof UnknownValue);
        final boolean secondValue2IsConstant = !(secondValue2 instanceof UnknownValue);
        if (secondValue1IsConstant && secondValue2IsConstant) {
            return secondValue2.equalValue(secondValue1) && expression1.getFirstOperand().equals(expression2.getFirstOperand());
        } else if (!secondValue1IsConstant && !secondValue2IsConstant) {
            final Value first1 = expression1.getFirstOperand();
            final Value first2 = expression2.getFirstOperand();
            // Unknown operands may match in swapped order: a fact over a != b matches an assertion
            // b != a.
            if (first1.equals(first2)) {
                return secondValue1.equals(secondValue2);
            } else if (first1.equals(secondValue2)) {
                return secondValue1.equals(first2);
            }
            return false;
        }
        return false;
    }

    /**
     * Asserts lhs against the bound only when the evaluator has its inputs and no zero divisor.
     */
    private void assertInequalityForLeftHandSideVariable(InequalitiesGraph graph, Modifications modifications, InequalityOperator assertedOperator, BoundEvaluator boundEvaluator) {
        if (boundEvaluator.shouldEvaluateBound()) {
            graph.assertInequality(modifications, getLeftHandSide(), boundEvaluator.getEvaluatedBound(), assertedOperator);
        }
    }

    /**
     * Computes one bound for lhs by applying the fact's operator to a bound of the unknown and
     * either the constant or a bound of the other unknown. The NumericConstant constructor handles
     * the constant case, the Number pair constructor the two-unknown case; in each, missing input
     * switches evaluation off.
     */
    private static class BoundEvaluator {
        private NumericConstant _firstBound = null;
        private NumericConstant _secondBound = null;
        private final BinaryOperator _operator;
        private final boolean _inverted;
        private boolean _shouldEvaluateBound = false;

        public BoundEvaluator(Number firstBound, Number secondBound, BinaryOperator operator, boolean inverted, ISimulationContext context) {
            if (firstBound != null && secondBound != null) {
                _shouldEvaluateBound = true;
                _firstBound = getBound(firstBound, context);
                _secondBound = getBound(secondBound, context);
            }
            _operator = operator;
            _inverted = inverted;
        }

        public BoundEvaluator(Number bound, NumericConstant constant, BinaryOperator operator, boolean inverted, ISimulationContext context) {
            if (bound != null) {
                _shouldEvaluateBound = true;
                _firstBound = getBound(bound, context);
                _secondBound = constant;
            }
            _operator = operator;
            _inverted = inverted;
        }

        /**
         * A BigInteger, or a BigDecimal with scale 0 such as 5, becomes an integer constant of the
         * context dialect; a BigDecimal like 2.5 becomes a decimal constant. Other Number types
         * give null.
         */
        private NumericConstant getBound(Number bound, ISimulationContext context) {
            if (bound instanceof BigInteger) {
                return UConstant.get((BigInteger) bound, context.getLanguageDialect());
            } else if (bound instanceof BigDecimal) {
                return ((BigDecimal) bound).scale() == 0 ? UConstant.get(((BigDecimal) bound).toBigInteger(), context.getLanguageDialect()) : DecimalConstant.get((BigDecimal) bound,
                    context.getLanguageDialect());
            }
            return null;
        }

        public boolean shouldEvaluateBound() {
            if (!_shouldEvaluateBound) {
                return false;
            }
            // Refuses division or remainder by zero: the divisor is _firstBound when inverted,
            // since c / x evaluates c over the bound, else _secondBound.
            if (UOperator.isAnyOf(_operator, UOperator.DIVIDE_REMAINDER)) {
                if (_inverted) {
                    if (_firstBound != null && _firstBound.signum() == 0) {
                        return false;
                    }
                } else {
                    if (_secondBound != null && _secondBound.signum() == 0) {
                        return false;
                    }
                }
            }
            return true;
        }

        /**
         * Operands are swapped when inverted, so lhs = 10 - x with bound 2 evaluates 10 - 2 = 8.
         */
        public PrimitiveConstant getEvaluatedBound() {
            return _inverted ? _operator.evaluate(_secondBound, _firstBound) : _operator.evaluate(_firstBound, _secondBound);
        }
    }
}
