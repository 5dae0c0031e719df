package com.ellelia.flowanalysis.common.cfg.expression.operator.value;

import com.ellelia.flowanalysis.common.cfg.expression.ISimpleExpression;
import com.ellelia.flowanalysis.common.cfg.expression.visitor.IExpressionVisitor;
import com.ellelia.flowanalysis.common.cfg.processor.ICfgProcessor;
import com.ellelia.flowanalysis.common.cfg.processor.ICfgReadProcessor;

/**
 * Expression object for Unary operator that has only one operand in expressions.
 *
 * @see UnaryOperator
 */
public class UnaryOperatorExpression extends ValueOperatorExpression {
    
    private static final long serialVersionUID = 1L;

    //for persistence of unary operator expression
    public UnaryOperatorExpression(ICfgReadProcessor reader){
        super(reader);
    }

    /**
     * The single operand is wrapped as a one-element value array, which toString and every reader
     * of getValues rely on.
     */
    public UnaryOperatorExpression(UnaryOperator operator, ISimpleExpression valueOperand){
        super(operator, new ISimpleExpression[] {valueOperand});
    }

    @Override
    public String toString() {
        // Prints prefix form, for example "-" followed by "x" gives "-x"; the operator's toString
        // supplies the text.
        return getOperator().toString() + getValues()[0];
    }
    
    public UnaryOperator getUnaryOperator() {
        // The cast holds because both constructors of this class only accept or restore unary
        // operators.
        return (UnaryOperator) getOperator();
    }

    //for persistence of unary operator expression
    @Override
    public void processExpression(ICfgProcessor writer) {
        super.processExpression(writer);
    }

    @Override
    public void accept(IExpressionVisitor visitor){
        visitor.visit(this);
    }
    
}
