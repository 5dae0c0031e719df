package com.ellelia.flowanalysis.common.cfg.expression.comparator;

import com.ellelia.flowanalysis.common.cfg.expression.IExpression;
import com.ellelia.flowanalysis.common.cfg.expression.ISimpleExpression;

/**
 * This interface represents an expression comparator that is used to compare two expressions
 *<p>
 * This API is provisional. While it has been designed to be as stable as possible, it may change over time as it is evolved to support more features. 
 * Backward compatibility will be maintained insofar as this is possible. 
 * Use of API elements marked as provisional is not recommended for use by stable products.
 */
public interface IExpressionComparator {
    /**
     * Compares two expressions
     * @param expr1 the first expression
     * @param expr2 the second expression
     * @return true if two expressions are equal, otherwise false
     */
    boolean compare(IExpression expr1, IExpression expr2);

    /**
     * Compares two simple expressions
     * @param expr1 the first simple expression
     * @param expr2 the second simple expression
     * @return true if two simple expressions are equal, otherwise false
     */
    boolean compare(ISimpleExpression expr1, ISimpleExpression expr2);

    /**
     * Compares two simple expressions arrays
     * @param expr1 the first simple expression array
     * @param expr2 the second simple expression array
     * @return true if two simple expressions arrays are equal, otherwise false
     */
    boolean compare(ISimpleExpression[] expr1, ISimpleExpression[] expr2);
}
