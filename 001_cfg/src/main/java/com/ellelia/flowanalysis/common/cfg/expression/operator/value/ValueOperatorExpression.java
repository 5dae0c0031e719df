package com.ellelia.flowanalysis.common.cfg.expression.operator.value;

import com.ellelia.flowanalysis.common.cfg.expression.ISimpleExpression;
import com.ellelia.flowanalysis.common.cfg.expression.operator.Operator;
import com.ellelia.flowanalysis.common.cfg.expression.operator.OperatorExpression;
import com.ellelia.flowanalysis.common.cfg.processor.ICfgProcessor;
import com.ellelia.flowanalysis.common.cfg.processor.ICfgReadProcessor;

/**
* This is an abstract class that contains non-assignment operators.
*/
public abstract class ValueOperatorExpression extends OperatorExpression {
    
    private static final long serialVersionUID = 1L;

    //for persistence of value operator expression
    ValueOperatorExpression(ICfgReadProcessor reader){
        super(reader);
    }

    protected ValueOperatorExpression(Operator operator, ISimpleExpression[] aValueOperands){
        super(operator, aValueOperands);
    }

    //for persistence of value operator expression
    @Override
    public void processExpression(ICfgProcessor writer) {
        // Adds no state of its own; persistence is entirely the superclass's.
        super.processExpression(writer);
    }

}
