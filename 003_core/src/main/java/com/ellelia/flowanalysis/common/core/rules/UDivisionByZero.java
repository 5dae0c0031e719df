/*
 * Finds path elements that are simple assignments whose defining expression is a binary divide or
 * remainder operation, and returns the divisor so that a rule can check it for zero.
 */
package com.ellelia.flowanalysis.common.core.rules;

import com.ellelia.flowanalysis.common.cfg.element.IPathElement;
import com.ellelia.flowanalysis.common.cfg.element.ISimpleAssignment;
import com.ellelia.flowanalysis.common.cfg.expression.IExpression;
import com.ellelia.flowanalysis.common.cfg.expression.ISimpleExpression;
import com.ellelia.flowanalysis.common.cfg.expression.operator.Operator;
import com.ellelia.flowanalysis.common.cfg.expression.operator.UOperator;
import com.ellelia.flowanalysis.common.cfg.expression.operator.value.BinaryOperatorExpression;

import java.math.BigInteger;

/**
 * Utility which support checking for division by zero.
 */
public final class UDivisionByZero
{

    private UDivisionByZero()
    {
    }
    
    /**
     * Returns null unless all three checks pass. The result is the second operand, so for a = b /
     * c or a = b % c it returns c.
     */
    public static ISimpleExpression matchSuspiciousDivision(IPathElement pathElement)
    {
        if (!(pathElement instanceof ISimpleAssignment))
            return null;
        IExpression definingExpression = ((ISimpleAssignment)pathElement).getDefiningExpression();
        if (!(definingExpression instanceof BinaryOperatorExpression))
            return null;
        BinaryOperatorExpression expression = (BinaryOperatorExpression)definingExpression;
        Operator operator = expression.getOperator();
        if (!UOperator.isAnyOf(operator, _DIVISION_IDS))
            return null;

        return expression.getValues()[1];
    }

    /**
     * Both operator ids are combined with or into one BigInteger, which UOperator.isAnyOf tests
     * the operator against.
     */
    private static final BigInteger _DIVISION_IDS = UOperator.DIVIDE.or(UOperator.REMAINDER);
}
