/*
 * Models the ordering comparisons <, <=, > and >= as singleton constants that fold numeric
 * operands and relate to one another by direction (less or greater) and strictness. invert swaps
 * the direction and keeps the strictness, negate gives the logical complement, getStrict and
 * getNotStrict move between strict and non-strict forms, and intersection merges two operators
 * into one, EQUAL or null. Each non-strict form has an implicit twin that differs only in its id,
 * in isImplicit, and in inverting to the other implicit twin. Every constant's constructor ORs its
 * _id into a shared BigInteger that getIds returns.
 */
package com.ellelia.flowanalysis.common.cfg.expression.operator.value;

import com.ellelia.flowanalysis.common.cfg.expression.constant.BooleanConstant;
import com.ellelia.flowanalysis.common.cfg.expression.constant.NumericConstant;
import com.ellelia.flowanalysis.common.cfg.expression.constant.PrimitiveConstant;
import com.ellelia.flowanalysis.common.cfg.expression.operator.Operator;

import java.math.BigInteger;

public abstract class InequalityOperator extends BinaryOperator {

    private static final long serialVersionUID = 1L;

    /**
     * Private, so only the classes nested in this file can extend it.
     */
    private InequalityOperator(String presentation) {
        this(presentation, presentation);
    }

    private InequalityOperator(String presentation, String presentationId) {
        super(presentation, presentationId);
        // Runs once per inequality constant during class initialization, so after it _IDS carries
        // the id of every one of the six constants.
        _IDS= _IDS.or(_id);
    }
 
    public abstract InequalityOperator invert();

    public abstract boolean isStrict();
 
    public boolean isImplicit() {
        return false;
    }
 
    /**
     * Ignores implicitness: LESS_THAN_OR_EQUAL and LESS_THAN_OR_EQUAL_IMPLICIT are equivalent,
     * while LESS_THAN and LESS_THAN_OR_EQUAL are not.
     */
    public final boolean isEquivalent(InequalityOperator o) {
        return isLessType() == o.isLessType() && isStrict() == o.isStrict();
    }
 
    public abstract boolean isLessType(); // isLessThanType
 
    public abstract InequalityOperator getStrict();

    public abstract InequalityOperator getNotStrict();

    /**
     * Gives null for opposite directions when either side is strict, EQUAL for a <= form with a >=
     * form, and otherwise an operator of the shared direction.
     */
    public abstract Operator intersection(InequalityOperator o);

    public static BigInteger getIds() {
        return _IDS;
    }
    
    /**
     * Must stay declared before the constants: static initializers run in textual order, and each
     * constant's constructor calls _IDS.or, which would meet a null field if this came later.
     */
    private static BigInteger _IDS= BigInteger.ZERO;
    
    public static final InequalityOperator GREATER_THAN= new InequalityOperator(">") { //$NON-NLS-1$
        private static final long serialVersionUID = 1L;
        
        @Override
        public InequalityOperator getStrict() {
            return this;
        }
        
        @Override
        public InequalityOperator getNotStrict() {
            return GREATER_THAN_OR_EQUAL;
        }
        
        @Override
        public Operator intersection(InequalityOperator o) {
            // Any less-type partner gives null; a greater-type partner gives GREATER_THAN itself,
            // e.g. > with >= gives >.
            return o.isLessType() ? null : this;
        }
        
        @Override
        public InequalityOperator invert() {
            return LESS_THAN;
        }
        
        @Override
        public boolean isStrict() {
            return true;
        }
        
        @Override
        public Operator negate() {
            // The complement flips both direction and strictness: not (a > b) is a <= b.
            return LESS_THAN_OR_EQUAL;
        }
        
        @Override
        public boolean isLessType() {
            return false;
        }
        
        @Override
        public PrimitiveConstant evaluate(PrimitiveConstant left, PrimitiveConstant right) {
            if (left instanceof NumericConstant && right instanceof NumericConstant) {
                // Only a numeric pair folds; any other pair reaches BinaryOperator.evaluate and
                // throws.
                return BooleanConstant.get(left.getType().getLanguageDialect().getPrimitiveBoolean(), 
                    ((NumericConstant) left).compareTo((NumericConstant) right) > 0);
            }
            return super.evaluate(left, right);
        }
    };
 
    public static final InequalityOperator LESS_THAN= new InequalityOperator("<") { //$NON-NLS-1$
        private static final long serialVersionUID = 1L;
        
        @Override
        public InequalityOperator getStrict() {
            return this;
        }
        
        @Override
        public InequalityOperator getNotStrict() {
            return LESS_THAN_OR_EQUAL;
        }
        
        @Override
        public Operator intersection(InequalityOperator o) {
            // Mirror of GREATER_THAN: a greater-type partner gives null, and a less-type partner
            // gives LESS_THAN itself.
            return o.isLessType() ? this : null;
        }
        
        @Override
        public InequalityOperator invert() {
            return GREATER_THAN;
        }
        
        @Override
        public boolean isStrict() {
            return true;
        }
        
        @Override
        public Operator negate() {
            return GREATER_THAN_OR_EQUAL;
        }
        
        @Override
        public boolean isLessType() {
            return true;
        }
        
        @Override
        public PrimitiveConstant evaluate(PrimitiveConstant left, PrimitiveConstant right) {
            if (left instanceof NumericConstant && right instanceof NumericConstant) {
                return BooleanConstant.get(left.getType().getLanguageDialect().getPrimitiveBoolean(), 
                    ((NumericConstant) left).compareTo((NumericConstant) right) < 0);
            }
            return super.evaluate(left, right);
        }
    };
 
    public static final InequalityOperator LESS_THAN_OR_EQUAL= new LessThanOrEqualOperator("<=") { //$NON-NLS-1$
        private static final long serialVersionUID = 1L;
    
        // The explicit form inverts to the explicit >=, keeping implicit and explicit twins apart.
        @Override
        public InequalityOperator invert() {
            return GREATER_THAN_OR_EQUAL;
        }
    };
 
    /**
     * Shown as "<=" through LessThanOrEqualOperator but with id "<= (implicit)"; it inverts to the
     * implicit >= form.
     */
    public static final InequalityOperator LESS_THAN_OR_EQUAL_IMPLICIT= new LessThanOrEqualOperator("<= (implicit)") { //$NON-NLS-1$
        private static final long serialVersionUID = 1L;
    
        @Override
        public InequalityOperator invert() {
            return GREATER_THAN_OR_EQUAL_IMPLICIT;
        }
    
        @Override
        public boolean isImplicit() {
            return true;
        }
    };
 
    public static final InequalityOperator GREATER_THAN_OR_EQUAL= new GreaterThanOrEqualOperator(">=") { //$NON-NLS-1$
        private static final long serialVersionUID = 1L;
  
        @Override
        public InequalityOperator invert() {
            return LESS_THAN_OR_EQUAL;
        }
    };
 
    public static final InequalityOperator GREATER_THAN_OR_EQUAL_IMPLICIT= new GreaterThanOrEqualOperator(">= (implicit)") { //$NON-NLS-1$
        private static final long serialVersionUID = 1L;

        @Override
        public InequalityOperator invert() {
            return LESS_THAN_OR_EQUAL_IMPLICIT;
        }
  
        @Override
        public boolean isImplicit() {
            return true;
        }
    };

    /**
     * Shared behaviour of both <= forms; the anonymous constants add only invert and, for the
     * implicit one, isImplicit.
     */
    private static abstract class LessThanOrEqualOperator extends InequalityOperator {
        private static final long serialVersionUID = 1L;
        
        public LessThanOrEqualOperator(String presentationId) {
            super("<=", presentationId); //$NON-NLS-1$
        }
  
        @Override
        public InequalityOperator getStrict() {
            // Both <= forms give LESS_THAN here, and negate gives GREATER_THAN for both, so
            // implicitness does not carry over.
            return LESS_THAN;
        }
  
        @Override
        public InequalityOperator getNotStrict() {
            return this;
        }
  
        @Override
        public Operator intersection(InequalityOperator o) {
            // Identity tests: either >= form gives EQUAL, > gives null, and < or another <= form
            // comes back unchanged, e.g. <= with < gives <.
            if (GREATER_THAN_OR_EQUAL == o || GREATER_THAN_OR_EQUAL_IMPLICIT == o) {
                return EQUAL;
            }
            else if (GREATER_THAN == o) {
                return null;
            }
            return o;
        }
  
        @Override
        public boolean isStrict() {
            return false;
        }
  
        @Override
        public Operator negate() {
            return GREATER_THAN;
        }
  
        @Override
        public boolean isLessType() {
            return true;
        }
        
        @Override
        public PrimitiveConstant evaluate(PrimitiveConstant left, PrimitiveConstant right) {
            if (left instanceof NumericConstant && right instanceof NumericConstant) {
                return BooleanConstant.get(left.getType().getLanguageDialect().getPrimitiveBoolean(),
                    ((NumericConstant) left).compareTo((NumericConstant) right) <= 0);
            }
            return super.evaluate(left, right);
        }
    }
 
    /**
     * Mirror of LessThanOrEqualOperator for the greater direction, shared by both >= forms.
     */
    private static abstract class GreaterThanOrEqualOperator extends InequalityOperator {

        private static final long serialVersionUID = 1L;

        public GreaterThanOrEqualOperator(String presentationId) {
            super(">=", presentationId); //$NON-NLS-1$
        }
  
        @Override
        public InequalityOperator getStrict() {
            return GREATER_THAN;
        }
  
        @Override
        public InequalityOperator getNotStrict() {
            return this;
        }
  
        @Override
        public Operator intersection(InequalityOperator o) {
            // Either <= form gives EQUAL, < gives null, and > or another >= form comes back
            // unchanged, e.g. >= with > gives >.
            if (LESS_THAN_OR_EQUAL == o || LESS_THAN_OR_EQUAL_IMPLICIT == o) {
                return EQUAL;
            }
            else if (LESS_THAN == o) {
                return null;
            }
            return o;
        }
   
        @Override
        public boolean isStrict() {
            return false;
        }
  
        @Override
        public Operator negate() {
            return LESS_THAN;
        }
  
        @Override
        public boolean isLessType() {
            return false;
        }
        
        @Override
        public PrimitiveConstant evaluate(PrimitiveConstant left, PrimitiveConstant right) {
            if (left instanceof NumericConstant && right instanceof NumericConstant) {
                return BooleanConstant.get(left.getType().getLanguageDialect().getPrimitiveBoolean(),
                    ((NumericConstant) left).compareTo((NumericConstant) right) >= 0);
            }
            return super.evaluate(left, right);
        }
    }
}
