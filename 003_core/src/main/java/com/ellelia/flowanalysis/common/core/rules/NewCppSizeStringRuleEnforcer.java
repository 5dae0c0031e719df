/*
 * Reports size and string problems for calls described by buffer usage descriptors. Before any
 * interval check, the detector can skip the call when the buffer's region, or a region it refers
 * to, holds a string constant with a terminator; this skip is off when the
 * reportOnSafeUsagesOfZeroTerminatedString parameter is true. The remaining index intervals are
 * scanned in order. A 0..0 interval ends the scan, reporting message pattern 2 if zero is not
 * possible. Otherwise the first interval that passes shouldViolate on a fully determined array
 * interval produces one violation, worded by constructMessage from patterns 0, 1, 3 or 4.
 */
package com.ellelia.flowanalysis.common.core.rules;

import com.ellelia.flowanalysis.common.cfg.element.IMethodCall;
import com.ellelia.flowanalysis.common.cfg.element.MethodEntering;
import com.ellelia.flowanalysis.common.cfg.expression.ILValue;
import com.ellelia.flowanalysis.common.cfg.expression.ISimpleExpression;
import com.ellelia.flowanalysis.common.cfg.expression.ITyped;
import com.ellelia.flowanalysis.common.cfg.expression.constant.IntegerConstant;
import com.ellelia.flowanalysis.common.cfg.expression.constant.StringConstant;
import com.ellelia.flowanalysis.common.cfg.expression.value.UnknownValue;
import com.ellelia.flowanalysis.common.cfg.expression.value.Value;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.ArrayRegion;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.PathSimulationState;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.Region;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.USimulationStateReading;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.strings.UStringsSimulation;
import com.ellelia.flowanalysis.common.core.rules.util.BufferUsageDescriptor;
import com.ellelia.flowanalysis.common.language.IModelGeneralType;
import com.ellelia.flowanalysis.common.language.UModelGeneralType;
import com.ellelia.flowanalysis.common.language.models.ParameterizableMap;
import com.ellelia.flowanalysis.common.util.nls.UFormat;

import java.io.InputStream;
import java.math.BigInteger;
import java.util.Set;

public class NewCppSizeStringRuleEnforcer extends NewBufferOverflowRuleEnforcer {
    public static final String REPORT_ON_SAFE_USAGES = "reportOnSafeUsagesOfZeroTerminatedString"; //$NON-NLS-1$

    private boolean _isReportOnSafeUsagesOfZeroTerminatedStringEnabled;

    public NewCppSizeStringRuleEnforcer(InputStream bufferOverflowModel, InputStream stringSizeModel, ParameterizableMap parameters, IRuleDescriptor descriptor) {
        super(bufferOverflowModel, stringSizeModel, parameters, descriptor);
        // A missing parameter value reads as null and becomes false, so safe usages are excluded
        // by default.
        _isReportOnSafeUsagesOfZeroTerminatedStringEnabled = parameters.getBooleanValue(REPORT_ON_SAFE_USAGES) != null
                ? parameters.getBooleanValue(REPORT_ON_SAFE_USAGES) : false;
    }

    @Override
    protected ViolationDetector createViolationDetector(SimulationBasedRuleEnforcer.RuleState state) {
        return new NewCppSizeStringViolationDetector(state);
    }

    private class NewCppSizeStringViolationDetector extends NewBufferOverflowViolationDetector {
        protected NewCppSizeStringViolationDetector(SimulationBasedRuleEnforcer.RuleState ruleState) {
            super(ruleState);
        }

        /**
         * Placeholders are filled as {0} buffer text, {1} element type name, {2} length, {3} index
         * interval, {4} byte size, {5} index text, {6} method name. Example: array 0..9 with
         * element size 2 gives length "10" and size "20". Array 2..5 gives "2...5" and size 8. A
         * high bound below the low bound gives "0" and "0".
         */
        @Override
        protected String constructMessage(ITyped array, ISimpleExpression index, long elementSize, ArrayOverflowRuleEnforcer.Interval arrayInterval, ArrayOverflowRuleEnforcer.Interval indexInterval,
                boolean bNonArray, IModelGeneralType bufferElementType, String sMethodName) {
            // The same dumper must be passed to the buffer presentation call before
            // isDumpedStringConstant is read, because it records whether a string constant was
            // printed.
            BufferPathValueDumper pathDumper = new BufferPathValueDumper();
            String sExpression = NewCppSizeStringRuleEnforcer.this._expressionDumper.getPresentationForExpression(getPath(), array, pathDumper);
            boolean bUseStringLiteralMessage = pathDumper.isDumpedStringConstant();
            String sIndexExpression = NewCppSizeStringRuleEnforcer.this._expressionDumper.getPresentationForExpression(getPath(), index);

            String sIndexInterval = getStringIndexInterval(arrayInterval, indexInterval, index);
            int arrayLow = ArrayOverflowRuleEnforcer.getInt((IntegerConstant) arrayInterval._lowIndex);
            int arrayHigh = ArrayOverflowRuleEnforcer.getInt((IntegerConstant) arrayInterval._highIndex);
            String sArrayLength;
            String sArraySize;
            if (arrayHigh < arrayLow) {
                sArrayLength = "0"; //$NON-NLS-1$
                sArraySize = "0"; //$NON-NLS-1$
            } else if (arrayLow != 0) {
                sArrayLength = String.valueOf(arrayLow) + "..." + String.valueOf(arrayHigh); //$NON-NLS-1$
                sArraySize = String.valueOf((arrayHigh - arrayLow + 1) * elementSize);
            } else {
                sArrayLength = String.valueOf(arrayHigh + 1);
                sArraySize = String.valueOf((arrayHigh + 1) * elementSize);
            }
            // Patterns 3 and 4 are the string-literal variants of 0 and 1. The second variant is
            // chosen when the element count is at least the index high bound, parsed from its
            // printed form. Example: array 0..9 has count 10, so an index high of 10 selects 1 or
            // 4.
            int iMsgIndex = bUseStringLiteralMessage ? 3 : 0;
            Integer arrayLength = arrayHigh < arrayLow ? Integer.valueOf(0)
                    : Integer.valueOf(arrayHigh - arrayLow + 1);
            if (!(indexInterval._highIndex instanceof UnknownValue) && (arrayLength
                    .compareTo(Integer.valueOf(NewCppSizeStringRuleEnforcer.this._expressionDumper.getStringRepresentation(indexInterval._highIndex))) >= 0)) {
                iMsgIndex = bUseStringLiteralMessage ? 4 : 1;
            }
            return UFormat.format(NewCppSizeStringRuleEnforcer.this.getDescriptor().getErrorMessagePatterns()[iMsgIndex],
                    new Object[] {sExpression, UModelGeneralType.getArrayElementType(array.getType()).getName(),
                            sArrayLength, sIndexInterval, sArraySize, sIndexExpression, sMethodName});
        }

        @Override
        protected void violateIfNeeded(BufferUsageDescriptor.SingleBufferDescriptor singleDescriptor, MethodEntering methodEntering, ILValue bufferExpression,
                Set<ArrayOverflowRuleEnforcer.Interval> indexIntervals, ISimpleExpression numberOfElements, IMethodCall methodCall) {
            // The region is resolved before the loop, so the exclusion test sees the buffer as it
            // stands at this call.
            Region region = USimulationStateReading.getRegion(getState().getSimulationState(), bufferExpression);
            if (isSafeUsageOfZeroTerminatedStringAndShouldExclude(singleDescriptor, region)) {
                return;
            }
            for (ArrayOverflowRuleEnforcer.Interval indexInterval : indexIntervals) {
                // For the 0..0 interval every placeholder except the method name is null. The
                // method returns whether or not it reported, so later intervals are never checked.
                if (indexInterval.equals(ArrayOverflowRuleEnforcer.Interval.ZERO_ZERO)) {
                    if (singleDescriptor.isZeroNotPossible()) {
                        violateAndContinueFlow(
                                UFormat.format(NewCppSizeStringRuleEnforcer.this.getDescriptor().getErrorMessagePatterns()[2],
                                        new Object[] {null, null, null, null, null, null,
                                                methodEntering.getTargetMethod().getName()}),
                                numberOfElements, 1, null);
                    }
                    return;
                }
                long elementSize = getPointerSizeShallowForMultidimensionalArray(bufferExpression);
                ArrayOverflowRuleEnforcer.Interval arrayInterval = getArrayInterval(bufferExpression, true).getFirst();
                // shouldViolate sees the interval adjusted for the element type's component size
                // and the pointer size. The message, however, is built from the unadjusted
                // arrayInterval.
                final ArrayOverflowRuleEnforcer.Interval updatedArrayInterval = getUpdatedArrayInterval(arrayInterval,
                        UModelGeneralType.getArrayComponentSize(singleDescriptor.getBufferElementType(methodCall)),
                        elementSize);
                if (arrayInterval.isFullyDetermined() && shouldViolate(updatedArrayInterval, indexInterval, false, false)) {
                    // The lambda delays building the message until addViolationIfNeeded decides to
                    // record the violation. The return after it limits each call to one report.
                    addViolationIfNeeded(methodEntering, updatedArrayInterval, indexInterval, -1, () -> {
                        String sMessage = constructMessage(bufferExpression, numberOfElements, elementSize,
                                arrayInterval, indexInterval, false, singleDescriptor.getBufferElementType(methodCall),
                                methodEntering.getTargetMethod().getName());
                        return createViolation(sMessage, numberOfElements, null,
                                getPath(getNoOfViolationsPathOmittedElements()), null);
                    });
                    return;
                }
            }
        }

        /**
         * The test applies only when the parameter is off and the descriptor allows exclusion. An
         * empty string constant in an array region is never excluded. A terminator index other
         * than -1 excludes the call. Failing both, the test repeats on the region's reference
         * target until a target is null.
         */
        private boolean isSafeUsageOfZeroTerminatedStringAndShouldExclude(BufferUsageDescriptor.SingleBufferDescriptor singleDescriptor, Region region) {
            PathSimulationState simulationState = getState().getSimulationState();
            if (!_isReportOnSafeUsagesOfZeroTerminatedStringEnabled && singleDescriptor.canBeExcluded()) {
                Value value = USimulationStateReading.getRegionValue(simulationState, region);
                if (value instanceof StringConstant) {
                    StringConstant stringConstant = (StringConstant) value;
                    if (region instanceof ArrayRegion && stringConstant.getLength() == 0) {
                        return false;
                    }
                    BigInteger terminatorIndex = UStringsSimulation
                            .getTerminatorIndex((String) stringConstant.getValueObject());
                    if (terminatorIndex.intValue() != -1) {
                        return true;
                    }
                }
                Region referenceTarget = USimulationStateReading.getReferenceTarget(simulationState, region);
                if (referenceTarget != null && isSafeUsageOfZeroTerminatedStringAndShouldExclude(singleDescriptor, referenceTarget)) {
                    return true;
                }
            }
            return false;
        }
    }
}
