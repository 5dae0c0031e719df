/*
 * Works out whether one inequality between two symbolic values is already decided in the current
 * simulation state. containsSimilarFact looks for an earlier inequality fact over the same two
 * operands and keeps that fact's result value for getResultValue. checkInequalitiesGraph asks the
 * state's inequalities graph directly. outOfTypeRanges and inTypeRanges ask the same graph about
 * one operand against the minimum and maximum of the other operand's integral type. Only
 * containsSimilarFact writes the resolver's own field.
 */
package com.ellelia.flowanalysis.common.core.analyser.symbolic.forward;

import com.ellelia.flowanalysis.common.cfg.expression.constant.IntegerConstant;
import com.ellelia.flowanalysis.common.cfg.expression.operator.Operator;
import com.ellelia.flowanalysis.common.cfg.expression.operator.UOperator;
import com.ellelia.flowanalysis.common.cfg.expression.operator.value.InequalityOperator;
import com.ellelia.flowanalysis.common.cfg.expression.value.UnknownValue;
import com.ellelia.flowanalysis.common.cfg.expression.value.Value;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.FakeRegionsFactory;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.Region;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.ScalarRegion;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.SimulationState;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.facts.BinaryExpression;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.facts.BinaryExpressionFact;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.facts.CastExpressionFact;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.facts.IFact;
import com.ellelia.flowanalysis.common.language.IModelGeneralType;
import com.ellelia.flowanalysis.common.language.TypeRange;
import com.ellelia.flowanalysis.common.language.UModelGeneralType;

import java.util.Objects;

public class InequalityFactResolver {

    private final SimulationState _simulationState;
    private final InequalityOperator _operator;
    private final Value _firstOperand;
    private final Value _secondOperand;
    /**
     * Stays null until containsSimilarFact finds a match; it then holds that fact's left-hand
     * side, the value that already stands for this comparison.
     */
    private UnknownValue _result = null;

    public InequalityFactResolver(SimulationState simulationState, Value firstOperandValue, Value secondOperandValue,
            InequalityOperator operator) {
        _firstOperand = firstOperandValue;
        _secondOperand = secondOperandValue;
        _operator = operator;
        _simulationState = simulationState;
    }

    public final UnknownValue getResultValue() {
        return _result;
    }

    /**
     * Returns Boolean.TRUE on a match and null otherwise; it never returns FALSE. One operand must
     * be an UnknownValue, because facts are read from the first operand if it is one, and
     * otherwise the second operand is cast, which throws ClassCastException if it is not an
     * UnknownValue.
     */
    public Boolean containsSimilarFact() {
        UnknownValue unknownValue;
        if (_firstOperand instanceof UnknownValue) {
            unknownValue = (UnknownValue) _firstOperand;
        } else {
            unknownValue = (UnknownValue) _secondOperand;
        }

        for (IFact fact : _simulationState.getFacts(unknownValue)) {
            if (!(fact instanceof BinaryExpressionFact)) {
                continue;
            }
            BinaryExpressionFact binaryExpressionFact = ((BinaryExpressionFact) fact);
            BinaryExpression expression = binaryExpressionFact.getExpression();
            Operator expressionOperator = expression.getOperator();
            if (!UOperator.isInequalityOperator(expressionOperator)) {
                continue;
            }

            // A fact matches when it has the same operands in the same order (a op b) or swapped
            // (b op a); a fact over any other pair of operands is skipped.
            boolean sameOrder;
            if (expression.getFirstOperand().equals(_firstOperand)
                    && expression.getSecondOperand().equals(_secondOperand)) {
                sameOrder = true;
            } else {
                if (expression.getFirstOperand().equals(_secondOperand)
                        && expression.getSecondOperand().equals(_firstOperand)) {
                    sameOrder = false;
                } else {
                    continue;
                }
            }

            // In the same order, the operator must be identical; a fact with the same operands but
            // a different operator is passed over and the search continues.
            if (sameOrder && expressionOperator == _operator) {
                _result = (UnknownValue) binaryExpressionFact.getLeftHandSide();
                return sameOrder;
            }
            // With swapped operands, the fact's operator is compared after negate(), so it matches
            // only when negate() of that operator is the operator asked for here.
            if (!sameOrder && expressionOperator.negate() == _operator) {
                _result = (UnknownValue) binaryExpressionFact.getLeftHandSide();
                return !sameOrder;
            }
        }
        // No match found: null means nothing is known, and _result stays null.
        return null;
    }

    public Boolean checkInequalitiesGraph() {
        return _simulationState.getInequalitiesGraph().checkInequality(_operator, _firstOperand, _secondOperand);
    }

    private IModelGeneralType getTypeIfRegionAccepted(Region region) {
        if (!(region instanceof ScalarRegion) || FakeRegionsFactory.isFake(region)) {
            return null;
        }
        IModelGeneralType type = ((ScalarRegion) region).getType();
        if (!type.isPrimitive() || UModelGeneralType.isFloatingPointType(type) || type.isVoid()
                || type.getSize() <= 0) {
            return null;
        }
        return type;
    }

    /**
     * Treats the second operand as any value of the type in [min, max] and asks the graph about
     * the first operand against those bounds. The answer is TRUE when the comparison can hold for
     * no value in the range, FALSE when it holds for every value, and null when nothing follows.
     * For a > b: if a > min is false, then a <= min and no b in range is smaller, so TRUE. If a >
     * max is true, then a exceeds every b, so FALSE.
     */
    private Boolean checkFirstOperandRange(IModelGeneralType type) {
        if (type == null) {
            return null;
        }
        TypeRange typeRange = new TypeRange(type);
        // The branch is chosen by the operator's strict form from getStrict(), but the graph is
        // queried with the operator itself. A graph answer that is neither Boolean.TRUE nor
        // Boolean.FALSE falls through to null.
        if (_operator.getStrict().equals(InequalityOperator.GREATER_THAN)
                && _simulationState.getInequalitiesGraph().checkInequality(_operator, this._firstOperand,
                        IntegerConstant.get(type, typeRange.getMin())) == Boolean.FALSE) {
            return true;
        }
        if (_operator.getStrict().equals(InequalityOperator.LESS_THAN)
                && _simulationState.getInequalitiesGraph().checkInequality(_operator, this._firstOperand,
                        IntegerConstant.get(type, typeRange.getMax())) == Boolean.FALSE) {
            return true;
        }
        if (_operator.getStrict().equals(InequalityOperator.GREATER_THAN)
                && _simulationState.getInequalitiesGraph().checkInequality(_operator, this._firstOperand,
                        IntegerConstant.get(type, typeRange.getMax())) == Boolean.TRUE) {
            return false;
        }
        if (_operator.getStrict().equals(InequalityOperator.LESS_THAN)
                && _simulationState.getInequalitiesGraph().checkInequality(_operator, this._firstOperand,
                        IntegerConstant.get(type, typeRange.getMin())) == Boolean.TRUE) {
            return false;
        }
        return null;
    }

    /**
     * Mirror of checkFirstOperandRange, with the same meaning for TRUE, FALSE and null, but here
     * the first operand ranges over the type. For a > b: if max > b is false, no a in range
     * exceeds b, so TRUE. If min > b is true, every a exceeds b, so FALSE.
     */
    private Boolean checkSecondOperandRange(IModelGeneralType type) {
        if (type == null) {
            return null;
        }
        TypeRange typeRange = new TypeRange(type);
        if (_operator.getStrict().equals(InequalityOperator.GREATER_THAN)
                && _simulationState.getInequalitiesGraph().checkInequality(_operator,
                        IntegerConstant.get(type, typeRange.getMax()), this._secondOperand) == Boolean.FALSE) {
            return true;
        }
        if (_operator.getStrict().equals(InequalityOperator.LESS_THAN)
                && _simulationState.getInequalitiesGraph().checkInequality(_operator,
                        IntegerConstant.get(type, typeRange.getMin()), this._secondOperand) == Boolean.FALSE) {
            return true;
        }
        if (_operator.getStrict().equals(InequalityOperator.GREATER_THAN)
                && _simulationState.getInequalitiesGraph().checkInequality(_operator,
                        IntegerConstant.get(type, typeRange.getMin()), this._secondOperand) == Boolean.TRUE) {
            return false;
        }
        if (_operator.getStrict().equals(InequalityOperator.LESS_THAN)
                && _simulationState.getInequalitiesGraph().checkInequality(_operator,
                        IntegerConstant.get(type, typeRange.getMax()), this._secondOperand) == Boolean.TRUE) {
            return false;
        }
        return null;
    }

    /**
     * Returns true as soon as any source of a type range gives exactly outOfRanges. A region
     * holding the first operand bounds the first operand, so its type goes to
     * checkSecondOperandRange, and the reverse holds for the second operand. A rejected region
     * yields null, which never equals TRUE or FALSE.
     */
    private boolean checkRanges(Boolean outOfRanges) {

        for (Region region : _simulationState.getReferringRegions(_firstOperand)) {
            IModelGeneralType type = getTypeIfRegionAccepted(region);
            if (Objects.equals(checkSecondOperandRange(type), outOfRanges)) {
                return true;
            }
        }

        for (Region region : _simulationState.getReferringRegions(_secondOperand)) {
            IModelGeneralType type = getTypeIfRegionAccepted(region);
            if (Objects.equals(checkFirstOperandRange(type), outOfRanges)) {
                return true;
            }
        }

        // Cast facts add further ranges: a cast fact on an unknown operand whose operand is that
        // same value supplies its source type, which is checked like a region's type.
        if (_firstOperand instanceof UnknownValue
                && _simulationState.getFacts((UnknownValue) _firstOperand).stream()
                        .filter(fact -> fact instanceof CastExpressionFact)
                        .map(fact -> (CastExpressionFact) fact)
                        .anyMatch(castFact -> _firstOperand.equals(castFact.getOperand())
                                && Objects.equals(checkSecondOperandRange(castFact.getSourceType()), outOfRanges))) {
            return true;
        }

        if (_secondOperand instanceof UnknownValue
                && _simulationState.getFacts((UnknownValue) _secondOperand).stream()
                        .filter(fact -> fact instanceof CastExpressionFact)
                        .map(fact -> (CastExpressionFact) fact)
                        .anyMatch(castFact -> _secondOperand.equals(castFact.getOperand())
                                && Objects.equals(checkFirstOperandRange(castFact.getSourceType()), outOfRanges))) {
            return true;
        }

        // False only means that no source proved the result, not that the opposite holds.
        return false;
    }

    public boolean outOfTypeRanges() {
        return checkRanges(Boolean.TRUE);
    }

    /**
     * Not the negation of outOfTypeRanges; both can be false when nothing is proved.
     */
    public boolean inTypeRanges() {
        return checkRanges(Boolean.FALSE);
    }

}
