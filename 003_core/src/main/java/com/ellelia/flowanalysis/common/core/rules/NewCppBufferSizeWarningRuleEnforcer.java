/*
 * Narrows the buffer overflow rule to warn only when the checked index interval is one fixed value
 * equal to the buffer's high index. The enforcer hands each rule state this detector, which
 * overrides two decision hooks of the base detector. shouldViolate does the interval test.
 * areAdditionalViolationRequirementsMet then drops the warning in two cases: when the second call
 * argument was just assigned a string constant shorter than the count, or when straight-line code
 * after the call writes zero into an element of the buffer before anything else touches it.
 */
package com.ellelia.flowanalysis.common.core.rules;

import com.ellelia.flowanalysis.common.cfg.element.IControlFlowElement;
import com.ellelia.flowanalysis.common.cfg.element.IMethodCall;
import com.ellelia.flowanalysis.common.cfg.element.ISimpleAssignment;
import com.ellelia.flowanalysis.common.cfg.expression.ILValue;
import com.ellelia.flowanalysis.common.cfg.expression.ISimpleExpression;
import com.ellelia.flowanalysis.common.cfg.expression.constant.IntegerConstant;
import com.ellelia.flowanalysis.common.cfg.expression.constant.StringConstant;
import com.ellelia.flowanalysis.common.cfg.expression.lvalue.ArrayElementAccess;
import com.ellelia.flowanalysis.common.cfg.expression.lvalue.simple.TemporaryVariable;
import com.ellelia.flowanalysis.common.core.analyser.ISimulationContext;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.USimulationState;
import com.ellelia.flowanalysis.common.core.rules.util.BufferUsageDescriptor;
import com.ellelia.flowanalysis.common.language.models.ParameterizableMap;

import java.io.InputStream;
import java.math.BigInteger;
import java.util.HashSet;
import java.util.Set;

public class NewCppBufferSizeWarningRuleEnforcer extends NewBufferOverflowRuleEnforcer {
    public NewCppBufferSizeWarningRuleEnforcer(InputStream bufferOverflowModel, InputStream stringSizeModel, ParameterizableMap parameters, IRuleDescriptor descriptor) {
        super(bufferOverflowModel, stringSizeModel, parameters, descriptor);
    }

    /**
     * Every rule state gets its own detector from this factory, so the overrides below replace the
     * base behaviour for this rule.
     */
    @Override
    protected ViolationDetector createViolationDetector(SimulationBasedRuleEnforcer.RuleState state) {
        return new NewCppBufferSizeWarningViolationDetector(state);
    }

    private class NewCppBufferSizeWarningViolationDetector extends NewBufferOverflowViolationDetector {
        protected NewCppBufferSizeWarningViolationDetector(SimulationBasedRuleEnforcer.RuleState ruleState) {
            super(ruleState);
        }

        /**
         * The boolean flags are ignored here. Example: array interval 0..9 with index 9..9 gives
         * true, while index 8..9 or an index not fully determined gives false. The cast assumes
         * the array high bound is an IntegerConstant.
         */
        @Override
        boolean shouldViolate(ArrayOverflowRuleEnforcer.Interval arrayInterval, ArrayOverflowRuleEnforcer.Interval indexInterval, boolean bIsNullAssignment,
                boolean bReportOneElementBeyondForPointerRule) {
            int arrayHigh = ArrayOverflowRuleEnforcer.getInt((IntegerConstant) arrayInterval._highIndex);
            if (indexInterval.isFullyDetermined()) {
                int indexLow = ArrayOverflowRuleEnforcer.getInt((IntegerConstant) indexInterval._lowIndex);
                int indexHigh = ArrayOverflowRuleEnforcer.getInt((IntegerConstant) indexInterval._highIndex);
                if (arrayHigh == indexLow && arrayHigh == indexHigh) {
                    return true;
                }
            }
            return false;
        }

        @Override
        protected boolean areAdditionalViolationRequirementsMet(IMethodCall methodCall, BufferUsageDescriptor.SingleBufferDescriptor descriptor, ArrayOverflowRuleEnforcer.Interval indexInterval, ILValue bufferExpression) {
            // Both suppressing conditions must be false for the violation to stand. The
            // short-circuit means the forward path walk only runs when the string-constant check
            // did not already suppress.
            return !checkIfStrncpySourceParamIsStringConstantSmallerThanCountParam(methodCall, descriptor, indexInterval) &&
                    !willBufferBecomeZeroTerminated(bufferExpression);
        }

        /**
         * The count's high bound is compared with the constant's length minus one. Example: a
         * constant of length 4 with count high 8 gives 3 < 8, so the method returns true and the
         * report is dropped.
         */
        private boolean checkIfStrncpySourceParamIsStringConstantSmallerThanCountParam(IMethodCall methodCall, BufferUsageDescriptor.SingleBufferDescriptor descriptor, ArrayOverflowRuleEnforcer.Interval indexInterval) {
            // A non-constant high bound cannot be compared, so nothing is suppressed on this
            // ground.
            if (!(indexInterval._highIndex instanceof IntegerConstant)) {
                return false;
            }
            int countParamHigh = ArrayOverflowRuleEnforcer.getInt((IntegerConstant) indexInterval._highIndex);
            ISimpleExpression[] aParameters = methodCall.getParameters();
            if (aParameters.length > 1 && aParameters[1] instanceof TemporaryVariable) {
                TemporaryVariable v = (TemporaryVariable) aParameters[1];
                IControlFlowElement[] prevElems = methodCall.getPreviousFlowElements();
                // Only a single predecessor that defines the same temporary is accepted, so the
                // constant is known to reach the call on every incoming edge.
                if (prevElems.length == 1 && prevElems[0] instanceof ISimpleAssignment) {
                    ISimpleAssignment assigment = (ISimpleAssignment) prevElems[0];
                    if (v.equals(assigment.getDefinedVariable())) {
                        StringConstant stringConstant = USimulationState
                                .getStringConstantValue(assigment.getDefiningExpression(), getSimulationContext());
                        if (stringConstant != null && (stringConstant.getLength() - 1) < countParamHigh) {
                            return true;
                        }
                    }
                }
            }
            return false;
        }

        /**
         * Follows successors from the last path element only while there is exactly one, so any
         * branch or end of flow stops the walk with false.
         */
        private boolean willBufferBecomeZeroTerminated(ILValue bufferExpression) {
            IControlFlowElement[] nextElements = getPath().getLastPathElement().getCfgElement()
                    .getPossibleNextFlowElements();
            Set<IControlFlowElement> visited = new HashSet<>();
            while (nextElements.length == 1) {
                IControlFlowElement element = nextElements[0];
                // A revisited element means the straight-line chain has looped without finding a
                // terminator.
                if (!visited.add(element)) {
                    return false;
                }

                // This check runs before the access check, so an element that both writes zero
                // into the buffer and reads it counts as terminating.
                if (element instanceof ISimpleAssignment &&
                        isItBufferZeroAssignment((ISimpleAssignment) element, bufferExpression, getSimulationContext())) {
                    return true;
                }

                if (isBufferAccessed(element, bufferExpression)) {
                    return false;
                }
                nextElements = nextElements[0].getPossibleNextFlowElements();
            }
            return false;
        }

        /**
         * Any element of the buffer counts, because the array index is not examined. The
         * right-hand side must reduce to an integral constant equal to zero through the simulation
         * context.
         */
        private boolean isItBufferZeroAssignment(ISimpleAssignment assignment, ILValue bufferExpression, ISimulationContext context) {
            if (!(assignment.getDefiningExpression() instanceof ISimpleExpression)) {
                return false;
            }
            ISimpleExpression expression = (ISimpleExpression) assignment.getDefiningExpression();
            BigInteger value = USimulationState.getConstantValueIfIntegral(expression, context);
            if (BigInteger.ZERO.equals(value)) {
                if (assignment.getDefinedVariable() instanceof ArrayElementAccess) {
                    ArrayElementAccess ae = (ArrayElementAccess) assignment.getDefinedVariable();
                    if (bufferExpression.equals(ae.getArray())) {
                        return true;
                    }
                }
            }
            return false;
        }

        /**
         * Matching is by equality with the buffer lvalue as a whole, against each value the
         * element reads.
         */
        private boolean isBufferAccessed(IControlFlowElement element, ILValue bufferExpression) {
            for (ISimpleExpression accessedValue : element.getAccessedValues()) {
                if (accessedValue instanceof ILValue) {
                    if (bufferExpression.equals((ILValue) accessedValue)) {
                        return true;
                    }
                }
            }
            return false;
        }
    }
}
