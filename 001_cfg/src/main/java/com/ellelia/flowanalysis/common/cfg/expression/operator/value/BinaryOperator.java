/*
 * Defines the binary operators as shared singleton constants, each an anonymous or nested subclass
 * that overrides evaluate to fold two PrimitiveConstant operands into a result constant. Any
 * operand pair an override does not handle falls back to the base evaluate, which throws
 * UnsupportedOperationException, so callers that fold constants must expect that exception. PLUS,
 * MINUS, TIMES and DIVIDE point at each other through invertArithmeticOperator, which
 * evaluateFirstOperand and evaluateSecondOperand use to solve for a missing operand. Compound
 * assignments wrap a plain operator, so evaluate folds like the wrapped one and stripAssignment
 * hands it back; constants are compared by identity, as in evaluateSecondOperand.
 */
package com.ellelia.flowanalysis.common.cfg.expression.operator.value;

import com.ellelia.flowanalysis.common.cfg.expression.constant.BooleanConstant;
import com.ellelia.flowanalysis.common.cfg.expression.constant.IntegerConstant;
import com.ellelia.flowanalysis.common.cfg.expression.constant.NumericConstant;
import com.ellelia.flowanalysis.common.cfg.expression.constant.PrimitiveConstant;
import com.ellelia.flowanalysis.common.cfg.expression.operator.Operator;
import com.ellelia.flowanalysis.common.cfg.utils.UTypes;

public class BinaryOperator extends Operator {

    private static final long serialVersionUID = 6721985935783531466L;

    /**
     * Uses the one string for both presentation and id, so PLUS gets "+" for each.
     */
    protected BinaryOperator(String presentation) {
        this(presentation, presentation);
    }
    
    /**
     * Lets the shown text and the id differ, as EQUAL_VB does with "=" shown and "==VB" as its id.
     */
    protected BinaryOperator(String presentation, String presentationId) {
        super(presentation, presentationId);
    }

    /**
     * Fallback for every operand pair a subclass does not handle, and for operators with no
     * folding at all such as CONDITIONAL_OR; the message names the id and both operands.
     */
    public PrimitiveConstant evaluate(PrimitiveConstant left, PrimitiveConstant right) {
        throw new UnsupportedOperationException("Operator "+ getPresentationId() //$NON-NLS-1$ 
        +" for constants: " + left + ',' + right); //$NON-NLS-1$
    }
    
    /**
     * @param this
     *            operator, applied by a and b to get result.
     * 
     *            Algebraically, this operation is reversed (this^-1(a,result))
     * @param result
     * @param second
     */
    public PrimitiveConstant evaluateFirstOperand(NumericConstant result, NumericConstant second) {
        // Only PLUS, MINUS, TIMES and DIVIDE return an inverse, so every other operator,
        // compound-assignment wrappers included, gets null here instead of a constant. With an
        // inverse the call is inverse(result, second), e.g. PLUS with result 10 and second 3
        // becomes MINUS.evaluate(10, 3), giving 7.
        BinaryOperator inverted= invertArithmeticOperator();
        return inverted != null ? inverted.evaluate(result, second) : null;
    }
    
    /**
     * @param this
     *            operator, applied by a and b to get result.
     * @param first
     * @param result
     */
    public PrimitiveConstant evaluateSecondOperand(NumericConstant first, NumericConstant result) {
        // Identity check against the two constants themselves, so PLUS_ASSIGN and TIMES_ASSIGN
        // take this branch too; here the operator evaluates itself on (result, first), in that
        // order, and CONDITIONAL_OR or CONDITIONAL_AND throw UnsupportedOperationException.
        if (this != PLUS && this!= TIMES) {
            return evaluate(result, first);
        }
        // For PLUS and TIMES the operands reach the inverse as (first, result), so PLUS ends in
        // MINUS.evaluate(first, result).
        return evaluateFirstOperand(first, result);
    }
    
    /**
     * Base answer; equality, PLUS, TIMES and the XOR, OR and AND families return true, while
     * MINUS, DIVIDE, remainder, shifts, the inequality operators, compound assignments and the
     * conditional operators keep false.
     */
    public boolean isCommutative() {
        return false;
    }

    /**
     * Null means no arithmetic inverse; evaluateFirstOperand checks for it before evaluating.
     */
    public BinaryOperator invertArithmeticOperator() {
        return null;
    }
    
    /**
     * A plain operator is its own stripped form; only AssignOperator returns a different one.
     */
    public BinaryOperator stripAssignment() {
        return this;
    }
    
    // Equality
    public static final BinaryOperator NOT_EQUAL = new NotEqualOperator("!=") { //$NON-NLS-1$
        private static final long serialVersionUID = -1464859631561019523L;
        
        // EQUAL is declared further down, which is fine because the field is read when negate is
        // called, not while the class initializes.
        @Override
        public Operator negate() {
            return EQUAL;
        }
    };
    
    public static final BinaryOperator NOT_EQUAL_VB= new NotEqualOperator("<>") { //$NON-NLS-1$
        private static final long serialVersionUID = 6307321062774350063L;
        
        // The "<>" spelling negates to EQUAL_VB, so each spelling keeps its own equal and
        // not-equal pair.
        @Override
        public Operator negate() {
            return EQUAL_VB;
        }
    };

    /**
     * Shared folding for both not-equal spellings; the anonymous constants only add negate.
     */
    private static class NotEqualOperator extends BinaryOperator {
        private static final long serialVersionUID = 4274050767075818912L;

        private NotEqualOperator(String presentation) {
            super(presentation);
        }
        
        @Override
        public boolean isCommutative() {
            return true;
        }

        @Override
        public PrimitiveConstant evaluate(PrimitiveConstant left, PrimitiveConstant right) {
            // Numbers are compared through compareTo, true when it is nonzero; the boolean type of
            // the result comes from the left operand's language dialect.
            if (left instanceof NumericConstant && right instanceof NumericConstant) {
                return BooleanConstant.get(left.getType().getLanguageDialect().getPrimitiveBoolean(), 
                    ((NumericConstant) left).compareTo((NumericConstant) right) != 0);
            }
            // Booleans compare by truth value; a number paired with a boolean, or any other kinds,
            // go to the base evaluate and throw.
            if (left instanceof BooleanConstant && right instanceof BooleanConstant) {
                return BooleanConstant.get(left.getType().getLanguageDialect().getPrimitiveBoolean(),
                        (left.isTrue() != right.isTrue()));
            }
            // TODO compare String, Object...
            return super.evaluate(left, right);
        }
    }

    /**
     * Both strings are passed explicitly because EqualOperator has only the two-argument
     * constructor.
     */
    public static final BinaryOperator EQUAL = new EqualOperator("==", "==") {
        private static final long serialVersionUID = 8795992272406242407L;

        @Override
        public Operator negate() {
            return NOT_EQUAL;
        }
    };

    public static final BinaryOperator EQUAL_VB = new EqualOperator("=", "==VB") { //$NON-NLS-1$ //$NON-NLS-2$
        private static final long serialVersionUID = -7592464649669644101L;

        @Override
        public Operator negate() {
            return NOT_EQUAL_VB;
        }
    };
    
    /**
     * Mirror of NotEqualOperator with the tests inverted: compareTo equal to 0 for numbers,
     * matching isTrue for booleans.
     */
    private static class EqualOperator extends BinaryOperator {
        private static final long serialVersionUID = 8640646951727327553L;

        private EqualOperator(String presentation, String presentationId) {
            super(presentation, presentationId);
        }
        
        @Override
        public boolean isCommutative() {
            return true;
        }

        @Override
        public PrimitiveConstant evaluate(PrimitiveConstant left, PrimitiveConstant right) {
            if (left instanceof NumericConstant && right instanceof NumericConstant) {
                return BooleanConstant.get(left.getType().getLanguageDialect().getPrimitiveBoolean(), 
                    ((NumericConstant) left).compareTo((NumericConstant) right) == 0);
            }
            if (left instanceof BooleanConstant && right instanceof BooleanConstant) {
                return BooleanConstant.get(left.getType().getLanguageDialect().getPrimitiveBoolean(),
                        (left.isTrue() == right.isTrue()));
            }
            // TODO compare String...
            return super.evaluate(left, right);
        }
    }

    // Arithmetic

    public static final BinaryOperator PLUS = new BinaryOperator("+") {//$NON-NLS-1$
        private static final long serialVersionUID = 244204011420682094L;
        
        @Override
        public PrimitiveConstant evaluate(PrimitiveConstant left, PrimitiveConstant right) {
            // Only a numeric pair is added; any other pair goes to the base evaluate and throws.
            if (left instanceof NumericConstant && right instanceof NumericConstant) {
                return ((NumericConstant) left).add((NumericConstant) right);
            } 
            return super.evaluate(left, right);
        }

        // MINUS and PLUS name each other, as do TIMES and DIVIDE, so inverting twice gives back
        // the original operator.
        @Override
        public BinaryOperator invertArithmeticOperator() {
            return MINUS;
        }
        
        @Override
        public boolean isCommutative() {
            return true;
        }
    };
    
    public static final BinaryOperator MINUS = new BinaryOperator("-") { //$NON-NLS-1$
        private static final long serialVersionUID = 2374038441472536042L;
        
        @Override
        public PrimitiveConstant evaluate(PrimitiveConstant left, PrimitiveConstant right) {
            // Operand order matters here: left minus right, so MINUS is not commutative and has no
            // isCommutative override.
            if (left instanceof NumericConstant && right instanceof NumericConstant) {
                return ((NumericConstant) left).subtract((NumericConstant) right);
            }
            return super.evaluate(left, right);
        }
        
        @Override
        public BinaryOperator invertArithmeticOperator() {
            return PLUS;
        }
    };

    public static final BinaryOperator TIMES = new BinaryOperator("*") { //$NON-NLS-1$
        private static final long serialVersionUID = 1322947157675598151L;
        
        @Override
        public PrimitiveConstant evaluate(PrimitiveConstant left, PrimitiveConstant right) {
            if (left instanceof NumericConstant && right instanceof NumericConstant) {
                return ((NumericConstant) left).multiply((NumericConstant) right);
            }
            return super.evaluate(left, right);
        }

        @Override
        public BinaryOperator invertArithmeticOperator() {
            return DIVIDE;
        }

        @Override
        public boolean isCommutative() {
            return true;
        }
    };

    public static final BinaryOperator DIVIDE = new BinaryOperator("/") { //$NON-NLS-1$
        private static final long serialVersionUID = -6405620263641542970L;
        
        @Override
        public PrimitiveConstant evaluate(PrimitiveConstant left, PrimitiveConstant right) {
            // What a zero or non-exact divisor yields is left entirely to NumericConstant.divide.
            if (left instanceof NumericConstant && right instanceof NumericConstant) {
                return ((NumericConstant) left).divide((NumericConstant) right);
            }
            return super.evaluate(left, right);
        }

        @Override
        public BinaryOperator invertArithmeticOperator() {
            return TIMES;
        }
    };

    /**
     * Shared folding for the "%" and "Mod" spellings; with no inverse, evaluateFirstOperand
     * returns null for both.
     */
    private static class RemainderOperator extends BinaryOperator {
        private static final long serialVersionUID = -8714281267481154369L;
        
        private RemainderOperator(String presentationId) {
            super(presentationId);
        }

        @Override
        public PrimitiveConstant evaluate(PrimitiveConstant left, PrimitiveConstant right) {
            if (left instanceof NumericConstant && right instanceof NumericConstant) {
                return ((NumericConstant) left).remainder((NumericConstant) right);
            }
            return super.evaluate(left, right);
        }
    }
    
    public static final BinaryOperator REMAINDER = new RemainderOperator("%") { //$NON-NLS-1$
        // The anonymous subclass adds nothing but its own serialVersionUID.
        private static final long serialVersionUID = 4535319984883178246L;
    };

    public static final BinaryOperator REMAINDER_VB = new RemainderOperator("Mod") { //$NON-NLS-1$
        private static final long serialVersionUID = 5132759790257931618L;
    };

    // Shift

    public static final BinaryOperator LEFT_SHIFT = new BinaryOperator("<<") { //$NON-NLS-1$
        private static final long serialVersionUID = -8642505840842684723L;
        
        @Override
        public PrimitiveConstant evaluate(PrimitiveConstant left, PrimitiveConstant right) {
            // Only the shifted value must be numeric; the shift count goes through
            // getIntegerConstant, so a non-integer count is first cast to the dialect's integer
            // type.
            if (left instanceof NumericConstant) {
                return ((NumericConstant) left).shiftLeft(getIntegerConstant(right));
            }
            return super.evaluate(left, right);
        }
    };
    
    public static final BinaryOperator RIGHT_SHIFT_SIGNED = new BinaryOperator(">>") { //$NON-NLS-1$
        private static final long serialVersionUID = -2600860235110364085L;
        
        @Override
        public PrimitiveConstant evaluate(PrimitiveConstant left, PrimitiveConstant right) {
            // Same pattern as LEFT_SHIFT, delegating to shiftRight for the sign-keeping shift.
            if (left instanceof NumericConstant) {
                return ((NumericConstant) left).shiftRight(getIntegerConstant(right));
            }
            return super.evaluate(left, right);
        }
    };
    
    public static final BinaryOperator RIGHT_SHIFT_UNSIGNED = new BinaryOperator(">>>") { //$NON-NLS-1$
        private static final long serialVersionUID = 8310657217865090008L;

        @Override
        public PrimitiveConstant evaluate(PrimitiveConstant left, PrimitiveConstant right) {
            // Same pattern again, delegating to shiftRightUnsigned for the ">>>" form.
            if (left instanceof NumericConstant) {
                return ((NumericConstant) left).shiftRightUnsigned(getIntegerConstant(right));
            }
            return super.evaluate(left, right);
        }
    };
 
    /**
     * Unlike the arithmetic operators it checks no types: both operands go through
     * getIntegerConstant, so a null operand throws NullPointerException and a cast that does not
     * produce an IntegerConstant throws ClassCastException.
     */
    private static class XorOperator extends BinaryOperator {
        private static final long serialVersionUID = 1942979641037351064L;
        
        private XorOperator(String presentationId) {
            super(presentationId);
        }
        
        @Override
        public NumericConstant evaluate(PrimitiveConstant left, PrimitiveConstant right) {
            return getIntegerConstant(left).xor(getIntegerConstant(right));
        }
        
        @Override
        public boolean isCommutative() {
            return true;
        }
    }
    
    // Bitwise
    public static final BinaryOperator XOR = new XorOperator("^") { //$NON-NLS-1$
        private static final long serialVersionUID = -868846248917516583L;
    };
    
    public static final BinaryOperator XOR_VB = new XorOperator("Xor") { //$NON-NLS-1$
        private static final long serialVersionUID = 1614127365680053120L;
    };

    /**
     * Same shape as XorOperator, folding with or, and commutative.
     */
    private static class OrOperator extends BinaryOperator {
        private static final long serialVersionUID = 1942979641037351064L;
        
        private OrOperator(String presentationId) {
            super(presentationId);
        }
        
        @Override
        public NumericConstant evaluate(PrimitiveConstant left, PrimitiveConstant right) {
            return getIntegerConstant(left).or(getIntegerConstant(right));
        }
        
        @Override
        public boolean isCommutative() {
            return true;
        }
    }
    
    public static final BinaryOperator OR = new OrOperator("|") { //$NON-NLS-1$
        private static final long serialVersionUID = 1614127365680053120L;
    };

    public static final BinaryOperator OR_VB = new OrOperator("Or") { //$NON-NLS-1$
        private static final long serialVersionUID = 1362054925036931923L;
    };

    /**
     * Same shape as XorOperator, folding with and, and commutative.
     */
    private static class AndOperator extends BinaryOperator {
        private static final long serialVersionUID = 1942979641037351064L;
        
        private AndOperator(String presentationId) {
            super(presentationId);
        }
        
        @Override
        public PrimitiveConstant evaluate(PrimitiveConstant left, PrimitiveConstant right) {
            return getIntegerConstant(left).and(getIntegerConstant(right));
        }
        
        @Override
        public boolean isCommutative() {
            return true;
        }
    }

    public static final BinaryOperator AND = new AndOperator("&") { //$NON-NLS-1$
        private static final long serialVersionUID = -4896843935057321430L;
    };
    
    public static final BinaryOperator AND_VB = new AndOperator("And") { //$NON-NLS-1$
        private static final long serialVersionUID = 4166839291064998688L;
    };

    /**
     * Compound assignment such as "+=": folds like the wrapped operator, and stripAssignment
     * returns the wrapped one.
     */
    public static final class AssignOperator extends BinaryOperator {

        private static final long serialVersionUID = -4400962905165966025L;

        private final BinaryOperator _operator;

        private AssignOperator(BinaryOperator operator) {
            // Builds the text from the wrapped id plus '=', e.g. "+" becomes "+=" and "<<" becomes
            // "<<="; the one-argument constructor makes it the id as well.
            super(operator.getPresentationId() + '=');
            _operator = operator;
        }

        /**
         * Evaluates the wrapped operator on the operands, ignoring the assignment.
         */
        @Override
        public PrimitiveConstant evaluate(PrimitiveConstant left,  PrimitiveConstant right) {
            return _operator.evaluate(left, right);
        }

        /**
         * Only evaluate and stripAssignment forward to the wrapped operator; isCommutative and
         * invertArithmeticOperator keep the base false and null, so PLUS_ASSIGN reports itself as
         * not commutative.
         */
        @Override
        public BinaryOperator stripAssignment() {
            return _operator;
        }
    }

    /**
     * These must stay below the operators they wrap: static fields initialize in textual order,
     * and a wrapped field still null here would make the constructor throw NullPointerException on
     * getPresentationId.
     */
    public static final BinaryOperator PLUS_ASSIGN = new AssignOperator(PLUS);

    public static final BinaryOperator MINUS_ASSIGN = new AssignOperator(MINUS);

    public static final BinaryOperator TIMES_ASSIGN = new AssignOperator(TIMES);

    public static final BinaryOperator DIVIDE_ASSIGN = new AssignOperator(DIVIDE);

    public static final BinaryOperator AND_ASSIGN = new AssignOperator(AND);

    public static final BinaryOperator OR_ASSIGN = new AssignOperator(OR);

    public static final BinaryOperator XOR_ASSIGN = new AssignOperator(XOR);

    public static final BinaryOperator REMAINDER_ASSIGN = new AssignOperator(REMAINDER);

    public static final BinaryOperator LEFT_SHIFT_ASSIGN = new AssignOperator(LEFT_SHIFT);

    public static final BinaryOperator RIGHT_SHIFT_SIGNED_ASSIGN = new AssignOperator(RIGHT_SHIFT_SIGNED);

    public static final BinaryOperator RIGHT_SHIFT_UNSIGNED_ASSIGN = new AssignOperator(RIGHT_SHIFT_UNSIGNED);

    /**
     * No evaluate override, so folding either conditional operator always throws
     * UnsupportedOperationException.
     */
    public static final BinaryOperator CONDITIONAL_OR = new BinaryOperator("||"); //$NON-NLS-1$
    
    public static final BinaryOperator CONDITIONAL_AND = new BinaryOperator("&&"); //$NON-NLS-1$

    /**
     * Returns an integer constant unchanged and casts anything else to the integer type of its own
     * language dialect, expecting the cast to yield an IntegerConstant; a null argument throws
     * NullPointerException when cast is called on it.
     */
    private static IntegerConstant getIntegerConstant(PrimitiveConstant num) {
        if (num instanceof IntegerConstant) {
            return (IntegerConstant) num;
        }
        return (IntegerConstant) num.cast(UTypes.getIntegerType(num.getType().getLanguageDialect()));
    }
}
