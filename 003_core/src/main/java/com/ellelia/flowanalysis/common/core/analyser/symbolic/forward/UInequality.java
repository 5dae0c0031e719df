package com.ellelia.flowanalysis.common.core.analyser.symbolic.forward;

import com.ellelia.flowanalysis.common.cfg.expression.constant.NumericConstant;
import com.ellelia.flowanalysis.common.cfg.expression.operator.value.InequalityOperator;

import java.math.BigInteger;

/**
 * Calculate boolean result of the numbers inequality.
 *
 */
public final class UInequality
{
    private UInequality() {
    }

    /**
     * Calculate boolean result of the numbers inequality.
     * 
     * @param number1 first operand, must not be <code>null</code>.
     * @param number2 second operand, must not be <code>null</code>.
     * @param operator inequality operator, must not be <code>null</code>.
     * @return inequality "number1 OP number2", where OP is the given inequality operator.
     */
    public static boolean calculate(
        Number number1,
        Number number2,
        InequalityOperator operator)
    {
        int comparingResult = compare(number1, number2);

        // Equal operands satisfy only non-strict operators, e.g. 3 <= 3 is true and 3 < 3 is
        // false.
        if (comparingResult == 0) {
            return !operator.isStrict();
        } else {
            // return is less type and number1 < number2
            return operator.isLessType() == (comparingResult < 0);
        }
    }

    /**
     * Calculate boolean result of the numeric constants inequality.
     * 
     * @param nConstant1 first operand, must not be <code>null</code>.
     * @param nConstant2 second operand, must not be <code>null</code>.
     * @param operator inequality operator, must not be <code>null</code>.
     * @return inequality "nConstant1 OP nConstant2", where OP is the given inequality operator.
     */
    public static boolean calculateBooleanResult(
        NumericConstant nConstant1,
        NumericConstant nConstant2,
        InequalityOperator operator)
    {
        return calculate(nConstant1.getNumber(), nConstant2.getNumber(), operator);
    }

    /**
     * Compare two numbers which can have different type.
     * 
     * @param number1 first compared number, must not be <code>null</code>.
     * @param number2 second compared number, must not be <code>null</code>.
     * @return -1 if number1 < number2, 0 if number1 == number2 and 1 if number1 > number2
     */
    public static int compare(Number number1, Number number2) {
        // BigInteger is compared exactly; equal values may be different objects, so identity is
        // not used.
        if (number1 instanceof BigInteger && number2 instanceof BigInteger) {
            // If both integer numbers are equal the number object can be different.
            return ((BigInteger) number1).compareTo((BigInteger) number2);
        }

        // either numbers are floating point numbers or operands have different type and we should do
        // type coercion. Assumed that both numbers will be converted to floating point number
        // types.
        return Double.compare(number1.doubleValue(), number2.doubleValue());
    }
}
