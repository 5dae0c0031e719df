package com.ellelia.flowanalysis.common.core.analyser.symbolic.facts;

import com.ellelia.flowanalysis.common.cfg.expression.value.UnknownValue;
import com.ellelia.flowanalysis.common.cfg.expression.value.Value;
import com.ellelia.flowanalysis.common.core.analyser.ISimulationContext;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.Modifications;

/**
 * Specialized fact value replacer that take {@linkplain BinaryExpressionFact} as facts.
 * 
 */
public abstract class BinaryExpressionFactValueReplacer extends FactValueReplacer<BinaryExpressionFact> {
    private final BinaryExpressionFact _binaryExpressionFact;

    /**
     * The fact is stored once, and getFact always returns this same instance.
     */
    protected BinaryExpressionFactValueReplacer(Modifications replacements, BinaryExpressionFact fact, ISimulationContext context) {
        super(replacements, context);
        _binaryExpressionFact = fact;
    }

    /**
     * Replace value of operand. First operand is left-hand side of the binary expression; second operand is right-hand side of the binary expression.
     * 
     * @param isFirstOperand
     *            if it's first operand
     * @param newValue
     *            the new value for the operand
     */
    protected abstract void replaceOperandValue(boolean isFirstOperand, Value newValue);

    /**
     * Replace value of left-hand side.
     * 
     * @param newValue
     *            the new value for the left-hand side
     */
    protected abstract void replaceLeftHandSide(Value newValue);

    @Override
    protected final BinaryExpressionFact getFact() {
        return _binaryExpressionFact;
    }

    @Override
    public final void replace0(UnknownValue oldValue, Value newValue) {
    	final BinaryExpressionFact fact = getFact();
        if (oldValue.equals(fact.getLeftHandSide())) {
            replaceLeftHandSide(newValue);
        } else {
        	final BinaryExpression expression = fact.getExpression();
            replaceOperandValue(oldValue.equals(expression.getFirstOperand()), newValue);
        }
    }
}
