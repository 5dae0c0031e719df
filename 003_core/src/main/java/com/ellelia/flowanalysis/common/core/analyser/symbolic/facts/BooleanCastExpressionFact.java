/*
 * Models lhs as a boolean operand cast to typeOperand, where lhs is 1 for true and 0 for false.
 * Not-equal assertions on lhs pin it to the other of the two values. The nested Replacer keeps lhs
 * and operand consistent: fixing either to a constant fixes the other, while a non-constant
 * replacement simply renames the value.
 */
package com.ellelia.flowanalysis.common.core.analyser.symbolic.facts;

import com.ellelia.flowanalysis.common.cfg.expression.constant.Constant;
import com.ellelia.flowanalysis.common.cfg.expression.constant.UConstant;
import com.ellelia.flowanalysis.common.cfg.expression.value.UnknownValue;
import com.ellelia.flowanalysis.common.cfg.expression.value.Value;
import com.ellelia.flowanalysis.common.core.analyser.ISimulationContext;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.AbstractSimulationState;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.IUnknownValueVisitor;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.Modifications;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.USimulationStateMerging;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.ValueChange;
import com.ellelia.flowanalysis.common.language.ILanguageDialect;
import com.ellelia.flowanalysis.common.language.IModelGeneralType;
import com.ellelia.flowanalysis.common.language.UModelGeneralType;

public final class BooleanCastExpressionFact extends CastExpressionFact {
    /**
     * The dialect's primitive boolean and typeOperand are both passed to CastExpressionFact;
     * typeOperand supplies the 0 and 1 constants used throughout.
     */
    public BooleanCastExpressionFact(UnknownValue leftHandSide, UnknownValue operand, IModelGeneralType typeOperand) {
        super(leftHandSide, operand, typeOperand.getLanguageDialect().getPrimitiveBoolean(), typeOperand);
    }

    /**
     * Only assertions whose first operand is lhs count: lhs != 0 sets lhs to 1, lhs != 1 sets it
     * to 0, and any other value adds nothing. Always returns false.
     */
    @Override
    public boolean assertionsUpdated(Modifications modifications, NotEqualAssertion assertion, AbstractSimulationState simulationState) {
        final Value castLhs = getLeftHandSide();
        if (!assertion.getFirstOperand().equals(castLhs)) {
            return false;
        }

        final Value secondOperand = assertion.getSecondOperand();
        final IModelGeneralType typeOperand = getTypeOperand();
        final Constant zeroConstant = UConstant.getZero(typeOperand);
        final Constant oneConstant = UConstant.getOne(typeOperand);
        if (zeroConstant.equalValue(secondOperand)) {
            modifications.add(new ValueChange((UnknownValue) castLhs, oneConstant));
        } else if (oneConstant.equalValue(secondOperand)) {
            modifications.add(new ValueChange((UnknownValue) castLhs, zeroConstant));
        }
        return false;
    }

    /**
     * Same pinning as assertionsUpdated, limited to NotEqualAssertions on lhs and to a primitive,
     * non-boolean target type.
     */
    @Override
    public void validate(IFact fact, Modifications modifications) {
        if (!(fact instanceof NotEqualAssertion)) {
            return;
        }

        final IModelGeneralType typeOperand = getTypeOperand();
        if (!typeOperand.isPrimitive() || UModelGeneralType.isBoolean(typeOperand)) {
            return;
        }

        final NotEqualAssertion assertion = (NotEqualAssertion) fact;
        final UnknownValue firstOperand = assertion.getFirstOperand();
        if (!getLeftHandSide().equals(firstOperand)) {
            return;
        }

        final Value secondOperand = assertion.getSecondOperand();
        final Constant one = UConstant.getOne(typeOperand);
        final Constant zero = UConstant.getZero(typeOperand);
        if (secondOperand.equalValue(one)) {
            modifications.add(new ValueChange(firstOperand, zero));
        } else if (secondOperand.equalValue(zero)) {
            modifications.add(new ValueChange(firstOperand, one));
        } else if (secondOperand instanceof Constant) {
            throw new ErroneousFactException("The result of cast from boolean to integer should be 0 or 1"); //$NON-NLS-1$
        }
    }

    /**
     * castValue must hold a Boolean value object, or the cast throws ClassCastException; true maps
     * to 1 and false to 0 of typeOperand.
     */
    private static Constant getCastFromBooleanResult(IModelGeneralType typeOperand, Constant castValue) {
        if ((Boolean) castValue.getValueObject()) {
            return UConstant.getOne(typeOperand);
        } else {
            return UConstant.getZero(typeOperand);
        }
    }

    /**
     * Returns a fresh inner Replacer, which edits this fact's operand directly.
     */
    @Override
    protected FactValueReplacer<BooleanCastExpressionFact> getReplacer(Modifications replacements, ISimulationContext context) {
        return new Replacer(replacements, context);
    }

    @Override
    protected void visitRightHandSideValues(IUnknownValueVisitor visitor) {
        visitor.visitUnknownValue(_operand);
    }

    /**
     * Inner class, so it reads and writes the enclosing fact's _operand and left-hand side.
     */
    private class Replacer extends FactValueReplacer<BooleanCastExpressionFact> {
        protected Replacer(Modifications replacements, ISimulationContext context) {
            super(replacements, context);
        }

        @Override
        protected void replace0(UnknownValue oldValue, Value newValue) {
            // The operand is tested first; a value matching neither side is ignored.
            if (oldValue.equals(_operand)) {
                replaceOperand(newValue);
            } else if (oldValue.equals(getLeftHandSide())) {
                replaceLeftHandSide(newValue);
            }
        }

        /**
         * A non-constant just replaces lhs. A constant equal to 1 queues operand = true and one
         * equal to 0 queues operand = false, using the constant's own dialect; any other constant
         * raises ErroneousFactException.
         */
        private void replaceLeftHandSide(Value newLhsValue) {
            final IModelGeneralType typeOperand = getTypeOperand();
            final Constant one = UConstant.getOne(typeOperand);
            final Constant zero = UConstant.getZero(typeOperand);

            if (!(newLhsValue instanceof Constant)) {
                setLeftHandSide(newLhsValue);
                return;
            }

            final Constant newLhsConstant = (Constant) newLhsValue;
            final ILanguageDialect dialect = newLhsConstant.getType().getLanguageDialect();
            if (newLhsConstant.equalValue(one)) {
                addReplacement(_operand, UConstant.get(true, dialect));
            } else if (newLhsConstant.equalValue(zero)) {
                addReplacement(_operand, UConstant.get(false, dialect));
            } else {
                throw new ErroneousFactException("LHS value can't be:", newLhsConstant.getValueObject().toString()); //$NON-NLS-1$
            }
        }

        /**
         * A non-constant becomes the new operand and must be an UnknownValue. A constant operand,
         * e.g. true, fixes lhs to the matching 1 of typeOperand through setEquals on the pending
         * replacements.
         */
        private void replaceOperand(Value newOperandValue) {
            if (!(newOperandValue instanceof Constant)) {
                _operand = (UnknownValue) newOperandValue;
                return;
            }

            final Constant newOperandConstant = (Constant) newOperandValue;
            final Constant newLhsValue = getCastFromBooleanResult(getTypeOperand(), newOperandConstant);
            USimulationStateMerging.setEquals(newLhsValue, getLeftHandSide(), _replacements);
        }

        @Override
        protected BooleanCastExpressionFact getFact() {
            return BooleanCastExpressionFact.this;
        }
    }
}
