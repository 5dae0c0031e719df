/*
 * Decides whether a single precondition condition can be dropped as redundant, using the argument
 * kinds, constant values and the null-safety facts held in the rule state. canRemove first applies
 * three early checks: the condition's text has no "{", it holds an array-init argument, or it is
 * an external-use non-null condition outside test input. It then dispatches on the binary
 * operator. EQUAL and NOT_EQUAL go to dedicated helpers, and the four inequalities go through
 * compareArguments. The non-null method-argument matcher is one visitor that every NOT_EQUAL check
 * reuses, so it must be read right after each accept call.
 */
package com.ellelia.flowanalysis.common.precondition.engine;

import com.ellelia.flowanalysis.common.cfg.expression.operator.value.BinaryOperator;
import com.ellelia.flowanalysis.common.cfg.expression.operator.value.InequalityOperator;
import com.ellelia.flowanalysis.common.configuration.preferences.FAGlobalProperties;
import com.ellelia.flowanalysis.common.language.FakeModelField;
import com.ellelia.flowanalysis.common.precondition.argument.AllocationArgument;
import com.ellelia.flowanalysis.common.precondition.argument.ClassTypeArgument;
import com.ellelia.flowanalysis.common.precondition.argument.FieldAccessArgument;
import com.ellelia.flowanalysis.common.precondition.argument.MethodCallArgument;
import com.ellelia.flowanalysis.common.precondition.argument.NullReferenceArgument;
import com.ellelia.flowanalysis.common.precondition.argument.SimpleLValueArgument;
import com.ellelia.flowanalysis.common.precondition.argument.ThisReferenceArgument;
import com.ellelia.flowanalysis.common.precondition.argument.base.Argument;
import com.ellelia.flowanalysis.common.precondition.argument.consts.DecimalConstantArgument;
import com.ellelia.flowanalysis.common.precondition.argument.consts.IntegerConstantArgument;
import com.ellelia.flowanalysis.common.precondition.argument.consts.StringConstantArgument;
import com.ellelia.flowanalysis.common.precondition.argument.unary.AddressOfArgument;
import com.ellelia.flowanalysis.common.precondition.argument.utils.UArgument;
import com.ellelia.flowanalysis.common.precondition.argument.visitor.NonNullMethodArgumentMatcher;
import com.ellelia.flowanalysis.common.precondition.condition.Condition;
import com.ellelia.flowanalysis.common.precondition.condition.kind.ExternalUseNonNull;
import com.ellelia.flowanalysis.common.precondition.condition.operator.ConditionBinaryOperator;
import com.ellelia.flowanalysis.common.precondition.condition.operator.ConditionOperator;
import com.ellelia.flowanalysis.common.precondition.condition.utils.UCondition;
import com.ellelia.flowanalysis.common.precondition.engine.rule.PreconditionRuleState;
import com.ellelia.flowanalysis.common.precondition.engine.rule.settings.IPreconditionSettings;

import java.math.BigDecimal;
import java.math.BigInteger;

/**
 * Answers true only when the condition is known to be redundant; any case it cannot prove returns
 * false.
 */
public class SingleConditionReducer implements IConditionReducer {
    
    public SingleConditionReducer(IPreconditionSettings settings, 
                                  PreconditionRuleState state) {
        _nonNullMethodArgumentMatcher = settings.getNonNullMethodArgumentMatcher();
        _state = state;
    }


    /* (non-Javadoc)
     * @see com.ellelia.flowanalysis.common.precondition.engine.IConditionReducer#canRemove(com.ellelia.flowanalysis.common.precondition.condition.Condition)
     */
    @Override
    public boolean canRemove(Condition condition) {
        // Any condition whose presentation text lacks a "{" character is treated as removable
        // before operators are even looked at.
        if (!condition.getPresentation().contains("{")) {
            return true;
        }
        if (UCondition.containsArrayInitArgument(condition)) {
            return true;
        }
        if (condition.getKind() instanceof ExternalUseNonNull) {
            // The external-use filter applies only when the global mode string is exactly
            // "testinput"; in any other mode such conditions fall through to the operator checks.
            if (FAGlobalProperties.INSTANCE.getUtaExternalUseRequiresNonnullMode().equals("testinput")) {
                if (isExternalUseNonNullOutsideTestInput(condition)) {
                    return true;
                }
            }
        }
        ConditionOperator operator = condition.getConditionOperator();
        // Non-binary condition operators yield null here and are therefore never removed.
        BinaryOperator binaryOperator = 
            operator instanceof ConditionBinaryOperator ? ((ConditionBinaryOperator) operator).getBinaryOperator() : null;
    
        if (binaryOperator == null) {
            return false;
        }
        if (binaryOperator.equals(BinaryOperator.EQUAL)) {
            return canRemoveEqualCondition(condition);
        }
        if (binaryOperator.equals(BinaryOperator.NOT_EQUAL)) {
            return canRemoveNotEqualCondition(condition);
        }
        if (binaryOperator.equals(InequalityOperator.LESS_THAN)) {
            // compareArguments returns -1, 0 or 1 for two same-kind constants and -2 otherwise, so
            // non-constant operands never match these checks. For example, 3 < 5 compares to -1
            // and is removable.
            return compareArguments(condition) == -1;
        }
        if (binaryOperator.equals(InequalityOperator.LESS_THAN_OR_EQUAL)) {
            int compareResult = compareArguments(condition);
            return compareResult == -1 || compareResult == 0;
        }
        if (binaryOperator.equals(InequalityOperator.GREATER_THAN)) {
            return compareArguments(condition) == 1;
        }
        if (binaryOperator.equals(InequalityOperator.GREATER_THAN_OR_EQUAL)) {
            int compareResult = compareArguments(condition);
            return compareResult == 1 || compareResult == 0;
        }
        
        return false;
    }

    private boolean isExternalUseNonNullOutsideTestInput(Condition condition) {
        if (condition.getKind() instanceof ExternalUseNonNull) {
            Argument first = condition.getFirstArgument();
            String sFirstKind = UArgument.getKindWithParent(first);
            if (sFirstKind != null) {
                // Conditions on arguments whose kind (with parent) starts with "Parameter", "this"
                // or "Global" are kept. Any other kind, such as a local, is removable, and a null
                // kind keeps the condition.
                if (!sFirstKind.startsWith("Parameter") && !sFirstKind.startsWith("this") && !sFirstKind.startsWith("Global")) {
                    return true;
                }
            }
        }
        return false;
    }

    private boolean canRemoveEqualCondition(Condition condition) {
        Argument first = condition.getFirstArgument();
        Argument second = condition.getSecondArgument();
        
        // Equality is removable only when both sides are equal Argument objects, e.g. x == x;
        // equal values written as different argument kinds stay.
        return first.equals(second);
    }
    
    
    private boolean canRemoveNotEqualCondition(Condition condition) {
        Argument first = condition.getFirstArgument();
        Argument second = condition.getSecondArgument();
                
        // Two constants of the same kind make x != y decidable: 1 != 2 is removable, 1 != 1 is
        // not. A decimal compared with an integer falls through to the null checks.
        if (first instanceof DecimalConstantArgument 
                && second instanceof DecimalConstantArgument) {
            return !first.equals(second);
        }
        
        if (first instanceof IntegerConstantArgument && second instanceof IntegerConstantArgument) {
            return !first.equals(second);
        }
        
        // For a comparison against null, each branch below lists an argument kind that cannot be
        // null, so "first != null" always holds for it.
        if (isNullComparisonCondition(condition)) {
            if (UArgument.isLocalArrayInit(first)) {
                return true;
            }
            if (UArgument.isPointerDerefOfIntegerConstant(first)) {
                return true;
            }
            if (first instanceof AllocationArgument) {
                return true;
            }
            if (first instanceof StringConstantArgument) {
                return true;
            }
            // Only fields whose model field is a FakeModelField count; ordinary field accesses may
            // be null and stay.
            if (first instanceof FieldAccessArgument && ((FieldAccessArgument) first).getFieldAccess().getField() instanceof FakeModelField) {
                return true;
            }
            if (UArgument.isEnumValueArgument(first)) {
                return true;
            }
            if (first instanceof AddressOfArgument) {
                return true;
            }
            if (first instanceof ClassTypeArgument) {
                return true;
            }
            if (first instanceof ThisReferenceArgument) {
                return true;
            }
            if (first instanceof MethodCallArgument) {
                // The shared matcher records its verdict during accept, so the verdict must be
                // read immediately after visiting this argument.
                first.accept(_nonNullMethodArgumentMatcher);
                if (_nonNullMethodArgumentMatcher.isNonNullMethodArgument()) {
                    return true;
                }
            }
            if (UArgument.isPrimitiveTypeArgument(first)) {
                return true;
            }
            if (first instanceof SimpleLValueArgument) {
                // Plain l-values are removable only if the rule state has already marked that
                // value as null-safe.
                if (_state.isNullSafe(((SimpleLValueArgument) first).getValue()) ) {
                    return true;
                }
            }
        }
        
        return false;

    }

    /**
     * Only the second argument is checked for the null side, so "null != x" is not recognised. A
     * pointer-typed first argument compared with a zero constant counts as a null comparison too.
     */
    private boolean isNullComparisonCondition(Condition condition) {
        Argument first = condition.getFirstArgument();
        Argument second = condition.getSecondArgument();

        if (second instanceof NullReferenceArgument) {
            return true;
        }
        if (UArgument.isPointerType(first) && UArgument.isZeroConstant(second)) {
            return true;
        }
        
        return false;
    }
    
    /**
     * Mixed decimal and integer constants, or any non-constant operand, give
     * UNKNOWN_COMPARE_RESULT, so every inequality check fails and the condition is kept.
     */
    private int compareArguments(Condition condition) {
        Argument first = condition.getFirstArgument();
        Argument second = condition.getSecondArgument();
                
        if (first instanceof DecimalConstantArgument 
                && second instanceof DecimalConstantArgument) {
            BigDecimal firstValue = ((DecimalConstantArgument) first).getValue();
            BigDecimal secondvalue = ((DecimalConstantArgument) second).getValue();
            // compareTo on BigDecimal ignores scale, so 1.0 and 1.00 compare as 0.
            return firstValue.compareTo(secondvalue);
        }

        if (first instanceof IntegerConstantArgument
                && second instanceof IntegerConstantArgument) {
            BigInteger firstValue = ((IntegerConstantArgument) first).getValue();
            BigInteger secondvalue = ((IntegerConstantArgument) second).getValue();
            return firstValue.compareTo(secondvalue);
        }
        return UNKNOWN_COMPARE_RESULT;
    }
    
    /**
     * A single matcher instance obtained from the settings and reused for every NOT_EQUAL check.
     */
    private NonNullMethodArgumentMatcher _nonNullMethodArgumentMatcher;
    private final PreconditionRuleState _state;
    /**
     * Kept at -2 so it can never equal the -1, 0 or 1 that the inequality checks test for.
     */
    private static final int UNKNOWN_COMPARE_RESULT = -2;
}
