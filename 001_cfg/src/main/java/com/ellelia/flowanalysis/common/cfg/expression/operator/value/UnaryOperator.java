/*
 * Defines the fixed set of unary operators as shared constants and lets some of them fold a
 * constant operand into a new constant through evaluate. The base evaluate throws
 * UnsupportedOperationException. Only the anonymous subclasses behind MINUS, PLUS, NOT, NOT_VB,
 * COMPLEMENT and COMPLEMENT_VB override it, so INCREMENT, DECREMENT and ADDRESS cannot be folded.
 * The two VB operators share the display text "NOT " and are told apart only by their presentation
 * ids, NOT_BOOL and NOT_BIT.
 */
package com.ellelia.flowanalysis.common.cfg.expression.operator.value;

import com.ellelia.flowanalysis.common.cfg.expression.constant.IntegerConstant;
import com.ellelia.flowanalysis.common.cfg.expression.constant.PrimitiveConstant;
import com.ellelia.flowanalysis.common.cfg.expression.constant.UConstant;
import com.ellelia.flowanalysis.common.cfg.expression.operator.Operator;

/**
 * Represents a Unary operator that has only one operand in expressions.
 *
 * @see UnaryOperatorExpression
 */
public class UnaryOperator extends Operator {
    
    private static final long serialVersionUID = 6990527400972398518L;

    /**
     * Being private, this constructor can only be called from within this class, including the
     * anonymous constants such as NOT and COMPLEMENT, which pass only their display text.
     */
    private UnaryOperator(String presentation) {
        super(presentation);
    }
    
    /**
     * Protected, so subclasses outside this class can give a presentation id that differs from the
     * display text, as MINUS does with "-" and "um".
     */
    protected UnaryOperator(String presentation, String presentationId) {
        super(presentation, presentationId);
    }
    
    /**
     * The default for every operator that does not override it. The exception message names the
     * presentation id and the operand, which helps trace which operator reached folding.
     */
    public PrimitiveConstant evaluate(PrimitiveConstant value){
        throw new UnsupportedOperationException("Operator " + //$NON-NLS-1$
                getPresentationId() + " for constant " + value); //$NON-NLS-1$
    }

    /**
     * The unary operator <code>-</code>
     */
    public static final UnaryOperator MINUS = new UnaryOperator("-", "um") { //$NON-NLS-1$//$NON-NLS-2$ 
        private static final long serialVersionUID = 4113984713086204892L;

        @Override
        public PrimitiveConstant evaluate(PrimitiveConstant value)  {
            // Negation is delegated to the constant itself, so the result keeps whatever constant
            // kind negate returns.
            return value.negate();
        }
    };

    /**
     * The unary operator <code>+</code>
     */
    public static final UnaryOperator PLUS = new UnaryOperator("+", "up") { //$NON-NLS-1$//$NON-NLS-2$ 
        private static final long serialVersionUID = 6933434244245944186L;

        @Override
        public PrimitiveConstant evaluate(PrimitiveConstant value)  {
            // Unary plus is the identity, so the very same constant object is returned.
            return value;
        }
    };

    /**
     * The logical NOT operator <code>!</code>.
     */
    public static final UnaryOperator NOT = new UnaryOperator("!") { //$NON-NLS-1$
        private static final long serialVersionUID = 7724487509150652386L;

        @Override
        public PrimitiveConstant evaluate(PrimitiveConstant value)  {
            // Builds a logical constant of the operand's own type with the inverted truth value,
            // so an operand for which isTrue holds folds to the false constant of that type.
            return UConstant.getLogicalConstant(value.getType(), !value.isTrue());
        }
    };
    
    /**
     * The VB logical NOT operator <code>NOT_BOOL</code>.
     */
    public static final UnaryOperator NOT_VB = new UnaryOperator("NOT ", "NOT_BOOL") { //$NON-NLS-1$//$NON-NLS-2$
        private static final long serialVersionUID = 7724487509150652386L;

        @Override
        public PrimitiveConstant evaluate(PrimitiveConstant value)  {
            // Folds exactly like NOT; only the display text and the presentation id differ.
            return UConstant.getLogicalConstant(value.getType(), !value.isTrue());
        }
    };
    
    /**
     * The complement operator <code>~</code>.
     */
    public static final UnaryOperator COMPLEMENT = new UnaryOperator("~") { //$NON-NLS-1$
        private static final long serialVersionUID = 3404692648376389516L;

        @Override
        public PrimitiveConstant evaluate(PrimitiveConstant value)  {
            // The cast means a non-integer operand such as a decimal constant raises
            // ClassCastException here instead of the base UnsupportedOperationException.
            return ((IntegerConstant)value).not();
        }
    };
    
    /**
     * The VB complement operator <code>NOT_BIT</code>.
     */
    public static final UnaryOperator COMPLEMENT_VB = new UnaryOperator("NOT ", "NOT_BIT") { //$NON-NLS-1$ //$NON-NLS-2$
        private static final long serialVersionUID = 3404692648376389516L;

        @Override
        public PrimitiveConstant evaluate(PrimitiveConstant value)  {
            // Same folding and same cast as COMPLEMENT, under the presentation id NOT_BIT.
            return ((IntegerConstant)value).not();
        }
    };
    
    /**
     * The increment operator <code>++</code>.
     */
    public static final UnaryOperator INCREMENT = new UnaryOperator("++"); //$NON-NLS-1$
    
    /**
     * The decrement operator <code>--</code>.
     */
    public static final UnaryOperator DECREMENT = new UnaryOperator("--"); //$NON-NLS-1$

    /**
     * The address operator <code>&amp;</code>.
     */
    public static final UnaryOperator ADDRESS = new UnaryOperator("&","addressof"); //$NON-NLS-1$

}
