/*
 * Turns a unary operator expression on the right-hand side of a definition into an assignment
 * simulator. For NOT, MINUS and COMPLEMENT the operand's current symbolic value is read and
 * simplified where it can be: constants are evaluated, a minus over a recorded subtraction or
 * constant addition is rewritten, and an operator applied twice cancels through an existing unary
 * fact. Only when none of these match is a new unknown value tied to the operand by a fresh unary
 * fact. Address-of gets its own simulator, while increment and decrement are rewritten as compound
 * assignments by one and handed to BinaryExpressionProcessor.
 */
package com.ellelia.flowanalysis.common.core.analyser.symbolic.forward;

import com.ellelia.flowanalysis.common.cfg.expression.IExpression;
import com.ellelia.flowanalysis.common.cfg.expression.ISimpleExpression;
import com.ellelia.flowanalysis.common.cfg.expression.constant.Constant;
import com.ellelia.flowanalysis.common.cfg.expression.constant.PrimitiveConstant;
import com.ellelia.flowanalysis.common.cfg.expression.constant.UConstant;
import com.ellelia.flowanalysis.common.cfg.expression.operator.Operator;
import com.ellelia.flowanalysis.common.cfg.expression.operator.UOperator;
import com.ellelia.flowanalysis.common.cfg.expression.operator.value.BinaryOperator;
import com.ellelia.flowanalysis.common.cfg.expression.operator.value.BinaryOperatorExpression;
import com.ellelia.flowanalysis.common.cfg.expression.operator.value.UnaryOperator;
import com.ellelia.flowanalysis.common.cfg.expression.operator.value.UnaryOperatorExpression;
import com.ellelia.flowanalysis.common.cfg.expression.value.UnknownValue;
import com.ellelia.flowanalysis.common.cfg.expression.value.Value;
import com.ellelia.flowanalysis.common.core.analyser.ISimulationContext;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.SimulationState;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.USimulationState;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.facts.BinaryExpression;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.facts.BinaryExpressionFact;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.facts.IFact;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.facts.UnaryExpressionFact;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.internal.AddressOfAssignmentSimulator;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.internal.IAssignmentSimulator;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.internal.LogicalFactDeclarationSimulator;

import java.math.BigInteger;

/**
 * Processes {@link UnaryOperatorExpression}, evaluates if possible.
 *
 */
public final class UnaryExpressionProcessor
    implements IRhsProcessor
{

    private UnaryExpressionProcessor() {
    }

    /**
     * Dispatches on the operator. Evaluable operators need the operand's value from the current
     * state, and address-of works on the operand expression itself. Every other operator is
     * treated as ++ or --, and processIncrementDecrementExpression throws for anything that is
     * neither.
     */
    @Override
    public final IAssignmentSimulator process(
        IExpression expression,
        ISimulationContext context)
    {
        UnaryOperatorExpression unaryOperatorExpression =
            (UnaryOperatorExpression) expression;
        UnaryOperator operator = unaryOperatorExpression.getUnaryOperator();
        // A unary expression carries its single operand at index 0 of its values.
        ISimpleExpression operand = expression.getValues()[0];

        if (UOperator.isAnyOf(operator, _EVALUABLE)) {
            Value operandValue = USimulationState.getValue(context, operand);
            return processEvaluable(context, operator, operandValue);
        } else if (UnaryOperator.ADDRESS == operator) {
            return new AddressOfAssignmentSimulator(operand);
        } else {
            return processIncrementDecrementExpression(context, operand, operator);
        }
    }

    /**
     * Takes an operand value that is already resolved rather than an expression. When nothing
     * simplifies, the operand is cast to UnknownValue and a fresh unknown left-hand side is tied
     * to it by a unary fact. For NOT, that fact is declared through
     * LogicalFactDeclarationSimulator; for the other operators the result is built from the fact
     * alone.
     */
    public static IAssignmentSimulator processEvaluable(
        ISimulationContext context,
        UnaryOperator operator,
        Value operandValue)
    {
        ArithmeticOperationResult result = processArithmetic(context, operator, operandValue);
        if (result == null) {
            SimulationState simulationState = context.getSimulationState();
            UnknownValue leftHandSide = simulationState.createUnknownValue();
            // Records leftHandSide = operator operandValue in the state, so the unary-fact lookup
            // in processArithmetic can later cancel a repeated operator against this value.
            UnaryExpressionFact fact = simulationState.createUnaryExpressionFact(
                leftHandSide,
                operator,
                (UnknownValue) operandValue,
                context);
            result = UOperator.isAnyOf(operator, UOperator.NOT)
                ? new ArithmeticOperationResult(
                    new LogicalFactDeclarationSimulator(fact),
                    leftHandSide,
                    fact)
                : new ArithmeticOperationResult(fact);
        }
        return result.getSimulator();
    }

    /**
     * Returns null for operators outside _EVALUABLE. Otherwise the processArithmetic result, which
     * is null when nothing simplifies, is passed to ArithmeticOperationResult.getRhsValue.
     */
    public static Value processArithmeticOperation(
        ISimulationContext context,
        UnaryOperator operator,
        Value operandValue)
    {
        return UOperator.isAnyOf(operator, _EVALUABLE)
            ? ArithmeticOperationResult.getRhsValue(processArithmetic(context, operator, operandValue))
            : null;
    }

    /**
     * Returns null when the value cannot be simplified, leaving the caller to decide whether a new
     * fact is needed. The checks run in order: constant, then the minus rewrite, then cancellation
     * against an existing unary fact.
     */
    private static ArithmeticOperationResult processArithmetic(
        ISimulationContext context,
        UnaryOperator operator,
        Value operandValue)
    {
        SimulationState simulationState = context.getSimulationState();
        // A constant operand is taken to be primitive and evaluated by the operator itself, so no
        // fact is created.
        if (operandValue instanceof Constant) {
            return new ArithmeticOperationResult(operator
                .evaluate((PrimitiveConstant) operandValue));
        } else if (UnaryOperator.MINUS.equals(operator) && operandValue instanceof UnknownValue) {
            // look for facts in which the operand is defined by subtraction or addition
            ArithmeticOperationResult result = processUnaryMinus(context, (UnknownValue) operandValue);
            if (result != null) {
                return result;
            }
        }

        // Cancels a repeated operator. If the state holds a fact operandValue = op x for this same
        // operator, the result is x itself; for example, COMPLEMENT of v where v = COMPLEMENT x
        // gives x. This is also reached when the minus rewrite found nothing.
        for (IFact fact : simulationState.getFacts((UnknownValue) operandValue)) {
            if (fact instanceof UnaryExpressionFact) {
                UnaryExpressionFact unaryFact = (UnaryExpressionFact) fact;
                if (operator.equals(unaryFact.getOperator())
                    && operandValue.equals(unaryFact.getLeftHandSide()))
                {
                    return new ArithmeticOperationResult(unaryFact.getOperand());
                }
            }
        }
        return null;
    }

    /**
     * Rewrites the negation of an unknown value defined by a binary fact. For v = a - b it records
     * w = b - a on a fresh unknown w. For v = c + x or x + c, with c a primitive constant, it
     * records w = (-c) - x; for example, v = 2 + x gives w = -2 - x. A sum with no
     * primitive-constant addend is skipped and the search continues, and null means no fact
     * matched.
     */
    private static ArithmeticOperationResult processUnaryMinus(
        ISimulationContext context,
        UnknownValue operandValue)
    {
        SimulationState simulationState = context.getSimulationState();
        for (IFact fact : simulationState.getFacts(operandValue)) {
            if (fact instanceof BinaryExpressionFact) {
                BinaryExpressionFact binaryFact = (BinaryExpressionFact) fact;
                BinaryExpression expression = binaryFact.getExpression();
                // Only facts that define the operand itself count; facts that merely use it as an
                // operand are ignored.
                if (binaryFact.getLeftHandSide().equals(operandValue)) {
                    Value operand1 = expression.getFirstOperand();
                    Value operand2 = expression.getSecondOperand();
                    if (BinaryOperator.MINUS.equals(expression.getOperator())) {
                        // case -(a - b) -> b - a
                        UnknownValue leftHandSide = simulationState.createUnknownValue();
                        BinaryExpression newExpression =
                            BinaryExpression.create(expression.getOperator(), operand2, operand1);
                        BinaryExpressionFact newFact =
                            simulationState.createBinaryExpressionFact(leftHandSide, newExpression);
                        return new ArithmeticOperationResult(newFact);
                    } else if (BinaryOperator.PLUS.equals(expression.getOperator())) {
                        // return case b = -(a + 2) -> b = -a - 2
                        UnknownValue leftHandSide = simulationState.createUnknownValue();
                        BinaryExpression newExpression = null;
                        if (operand1 instanceof PrimitiveConstant) {
                            PrimitiveConstant negatedOperand1 =
                                ((PrimitiveConstant) operand1).negate();
                            newExpression = new BinaryExpression(
                                BinaryOperator.MINUS,
                                negatedOperand1,
                                (UnknownValue) operand2);
                        } else if (operand2 instanceof PrimitiveConstant) {
                            PrimitiveConstant negatedOperand2 =
                                ((PrimitiveConstant) operand2).negate();
                            newExpression = new BinaryExpression(
                                BinaryOperator.MINUS,
                                negatedOperand2,
                                (UnknownValue) operand1);
                        }
                        if (newExpression != null) {
                            return new ArithmeticOperationResult(simulationState
                                .createBinaryExpressionFact(leftHandSide, newExpression));
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * Get binary expression from ++/-- unary expression.
     * 
     * @param context simulation context. 
     * @param operandExpression operand for unary expression.
     * @param operator should be {@link UnaryOperator#INCREMENT} or {@link UnaryOperator#DECREMENT}.
     * @return instance of {@link BinaryOperatorExpression} with {@link BinaryOperator#PLUS_ASSIGN}
     * or {@link BinaryOperator#MINUS_ASSIGN} operator with operand from unary expression and the
     * constant 1, or <code>null</code> for any other operator.
     */
    public static BinaryOperatorExpression getBinaryExpressionFromIncrementDecrement(
        ISimulationContext context,
        ISimpleExpression operandExpression,
        Operator operator)
    {
        // Maps x++ to x += 1 and x-- to x -= 1, with the constant 1 built for the context's
        // language dialect.
        BinaryOperator binaryOperator;
        if (UnaryOperator.INCREMENT == operator) {
            binaryOperator = BinaryOperator.PLUS_ASSIGN;
        } else if (UnaryOperator.DECREMENT == operator) {
            binaryOperator = BinaryOperator.MINUS_ASSIGN;
        } else {
            return null;
        }

        return new BinaryOperatorExpression(
            binaryOperator,
            operandExpression,
            UConstant.get(BigInteger.ONE, context.getLanguageDialect()));
    }

    private static IAssignmentSimulator processIncrementDecrementExpression(
        ISimulationContext context,
        ISimpleExpression operandExpression,
        UnaryOperator operator)
    {
        BinaryOperatorExpression expression = getBinaryExpressionFromIncrementDecrement(
            context,
            operandExpression,
            operator);
        // process sends every operator other than the evaluable ones and ADDRESS here, so an
        // unexpected operator fails with IllegalStateException instead of being simulated.
        if (expression == null) {
            throw new IllegalStateException();
        }
        return BinaryExpressionProcessor.INSTANCE.process(expression, context);
    }

    /**
     * Shared instance with no instance state; UDefinitionSimulator returns it for every
     * UnaryOperatorExpression.
     */
    public static final IRhsProcessor INSTANCE = new UnaryExpressionProcessor();

    /**
     * BigInteger mask combining NOT, MINUS and COMPLEMENT, tested with UOperator.isAnyOf in
     * process and processArithmeticOperation.
     */
    private static final BigInteger _EVALUABLE = UOperator.NOT.or(
        UnaryOperator.MINUS._id).or(
        UOperator.COMPLEMENT);
}
