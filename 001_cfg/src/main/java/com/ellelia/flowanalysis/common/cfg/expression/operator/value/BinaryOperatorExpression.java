/*
 * Expression node for one binary operation, keeping the operator and its operand array in
 * ValueOperatorExpression, with the left operand at index 0 and the right at index 1, which is how
 * toString reads them.
 */
package com.ellelia.flowanalysis.common.cfg.expression.operator.value;

import com.ellelia.flowanalysis.common.cfg.expression.ISimpleExpression;
import com.ellelia.flowanalysis.common.cfg.expression.visitor.IExpressionVisitor;
import com.ellelia.flowanalysis.common.cfg.processor.ICfgProcessor;
import com.ellelia.flowanalysis.common.cfg.processor.ICfgReadProcessor;

public class BinaryOperatorExpression extends ValueOperatorExpression {

    private static final long serialVersionUID = 1L;

    public BinaryOperatorExpression(ICfgReadProcessor reader) {
        super(reader);
    }

    public BinaryOperatorExpression(BinaryOperator operator, ISimpleExpression[] aValueOperands) {
        super(operator, aValueOperands);
    }

    public BinaryOperatorExpression(BinaryOperator operator, ISimpleExpression leftOperand, ISimpleExpression rightOperand) {
        super(operator, new ISimpleExpression[]{leftOperand, rightOperand});
    }

    /*
     * (non-Javadoc)
     * 
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        // Needs at least two values; a shorter array throws ArrayIndexOutOfBoundsException.
        return getValues()[0].toString() + ' ' + getOperator().toString() + ' ' + getValues()[1];
    }

    public BinaryOperator getBinaryOperator() {
        // The typed constructors accept only a BinaryOperator, so for nodes built through them
        // this cast holds.
        return (BinaryOperator)getOperator();
    }
    
    @Override
    public void processExpression(ICfgProcessor writer) {
        super.processExpression(writer);
    }
    
    @Override
    public void accept(IExpressionVisitor visitor) {
        // Passes this typed as BinaryOperatorExpression so the visitor's overload for that type is
        // chosen.
        visitor.visit(this);
    }
}
