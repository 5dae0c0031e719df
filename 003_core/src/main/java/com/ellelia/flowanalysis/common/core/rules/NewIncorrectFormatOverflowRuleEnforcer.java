/*
 * Checks calls whose buffer size depends on a format string. handleDescriptor reads the format
 * string through the descriptor's element-count argument and turns it into an index interval.
 * Destination buffers get an interval from the shortest and longest formatted output. Other
 * buffers use the width of the string conversion matching the buffer's position. The interval goes
 * to violateIfNeeded. The detector also turns off violations for an index above the array high
 * bound and omits no path elements, and violations are presented by their important points.
 */
package com.ellelia.flowanalysis.common.core.rules;

import com.ellelia.flowanalysis.common.cfg.element.IMethodCall;
import com.ellelia.flowanalysis.common.cfg.element.MethodEntering;
import com.ellelia.flowanalysis.common.cfg.expression.ILValue;
import com.ellelia.flowanalysis.common.cfg.expression.ISimpleExpression;
import com.ellelia.flowanalysis.common.cfg.expression.constant.NumericConstant;
import com.ellelia.flowanalysis.common.cfg.expression.value.Value;
import com.ellelia.flowanalysis.common.core.analyser.IPresentationProvider;
import com.ellelia.flowanalysis.common.core.analyser.PredefinedPresentationProvider;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.ArrayRegion;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.Region;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.ScalarRegion;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.USimulationState;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.facts.FormatStringParser;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.strings.UStringsSimulation;
import com.ellelia.flowanalysis.common.core.ruleengine.IViolation;
import com.ellelia.flowanalysis.common.core.rules.util.BufferUsageDescriptor;
import com.ellelia.flowanalysis.common.language.models.ParameterizableMap;

import java.io.InputStream;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

public class NewIncorrectFormatOverflowRuleEnforcer extends NewBufferOverflowRuleEnforcer {
    public NewIncorrectFormatOverflowRuleEnforcer(InputStream bufferOverflowModel, InputStream stringSizeModel, ParameterizableMap parameters, IRuleDescriptor descriptor) {
        super(bufferOverflowModel, stringSizeModel, parameters, descriptor);
    }

    @Override
    protected ViolationDetector createViolationDetector(SimulationBasedRuleEnforcer.RuleState state) {
        return new NewIncorrectFormatOverflowViolationDetector(state);
    }

    @Override
    public IPresentationProvider getPresentationProvider(IViolation violation) {
        // Presentation reuses the points already stored on the violation and passes null as the
        // third argument.
        return new PredefinedPresentationProvider(violation, violation.getImportantPoints(), null);
    }

    protected class NewIncorrectFormatOverflowViolationDetector extends NewBufferOverflowViolationDetector {
        protected NewIncorrectFormatOverflowViolationDetector(SimulationBasedRuleEnforcer.RuleState ruleState) {
            super(ruleState);
        }

        @Override
        protected void handleDescriptor(BufferUsageDescriptor.SingleBufferDescriptor singleDescriptor, MethodEntering methodEntering) {
            IMethodCall methodCall = methodEntering.getMethodCall();
            ISimpleExpression formatStringExpression = singleDescriptor.getNumberOfElements(methodCall);
            ISimpleExpression bufferExpression = singleDescriptor.getBuffer(methodCall);

            ArrayOverflowRuleEnforcer.Interval indexInterval = null;
            // Only an lvalue format argument is followed. Its region is cast to ScalarRegion, and
            // its array target's leading string is read. An unreadable string leaves the interval
            // null and skips the check.
            if (formatStringExpression instanceof ILValue) {
                Region reference = USimulationState.getRegionNoListening(getSimulationContext(), (ILValue) formatStringExpression);
                ArrayRegion arrayRegion = USimulationState.getArrayReferenceTarget(getSimulationContext(), (ScalarRegion) reference);
                String sFormatString = UStringsSimulation.getStringBeginning(arrayRegion, getSimulationContext());
                if (sFormatString != null) {
                    if (singleDescriptor.isDestinationBuffer()) {
                        // Passing false keeps a maximum of -1 as it is, so the single-value branch
                        // below applies unless the minimum is below -1.
                        indexInterval = getIndexIntervalForSprintfFunction(singleDescriptor, sFormatString, false);
                    } else {
                        indexInterval = getIndexIntervalForScanFunction(singleDescriptor, sFormatString);
                    }
                }
            }
            if (indexInterval != null && bufferExpression instanceof ILValue) {
                violateIfNeeded(singleDescriptor, methodEntering, (ILValue) bufferExpression, indexInterval, formatStringExpression,
                        methodCall);
            }
        }

        /**
         * The arguments after the buffer position feed the parser. Example: five accessed values
         * with buffer number 1 give three values, taken from positions 2 to 4. Arguments that are
         * neither lvalues nor numeric constants stay null. Lengths become indexes by subtracting
         * one. Example: min 6 and max 11 give 5..10, and min 4 with max 4 gives 4..4 shifted to 3.
         */
        protected ArrayOverflowRuleEnforcer.Interval getIndexIntervalForSprintfFunction(BufferUsageDescriptor.SingleBufferDescriptor singleDescriptor, String sFormatString, boolean returnMaxIfUnlimited) {
            int parameterNumber = singleDescriptor.getBufferNumber();
            ISimpleExpression[] functionParameters = singleDescriptor.getMethodCall().getAccessedValues();
            Value[] parameterValues = new Value[functionParameters.length - parameterNumber - 1];
            for (int i = 0; i < parameterValues.length; i++) {
                int functionParamIndex = i + parameterNumber + 1;
                ISimpleExpression parameterExpression = functionParameters[functionParamIndex];
                if (parameterExpression instanceof ILValue) {
                    parameterValues[i] = USimulationState
                            .getValue(getSimulationContext(), parameterExpression);
                } else if (parameterExpression instanceof NumericConstant) {
                    parameterValues[i] = (Value) parameterExpression;
                }
            }
            FormatStringParser formatParser = new FormatStringParser(sFormatString);
            int minLength = formatParser.getMinimalLength(getSimulationContext(), parameterValues);
            int maxLength = formatParser.getMaximumLength(getSimulationContext(), parameterValues);
            // A maximum of -1 becomes Integer.MAX_VALUE only on request, widening the interval to
            // min-1 up to Integer.MAX_VALUE minus one.
            if (maxLength == -1 && returnMaxIfUnlimited) {
                maxLength = Integer.MAX_VALUE;
            }
            if (maxLength > minLength) {
                return getIndexInterval(BigInteger.valueOf(minLength - 1), BigInteger.valueOf(maxLength - 1));
            } else {
                return getIndexInterval(BigInteger.valueOf(minLength - 1));
            }
        }

        /**
         * If no width can be found, the method falls back to the 0..0 interval instead of
         * returning null, so violateIfNeeded still runs.
         */
        protected ArrayOverflowRuleEnforcer.Interval getIndexIntervalForScanFunction(BufferUsageDescriptor.SingleBufferDescriptor singleDescriptor, String sFormatString) {
            PrintfStringSizeExtractor extractor =
                    new PrintfStringSizeExtractor(singleDescriptor.getBufferNumber(), singleDescriptor.asteriskIgnoresData());
            BigInteger knownValue = extractor.extract(sFormatString);
            if (knownValue != null) {
                return getIndexInterval(knownValue);
            } else {
                return ArrayOverflowRuleEnforcer.Interval.ZERO_ZERO;
            }
        }

        @Override
        protected boolean shouldViolateForIndexHighHigherThanArrayHigh() {
            return false;
        }

        @Override
        protected int getNoOfViolationsPathOmittedElements() {
            return 0;
        }
    }

    /**
     * Finds the width of the string conversion whose one-based position matches the buffer number,
     * counting only the conversions kept by the asterisk filter.
     */
    private final static class PrintfStringSizeExtractor {
        private final int _formatIndex;

        private final boolean _skipFormatWithAsterisk;

        PrintfStringSizeExtractor(int formatIndex, boolean skipFormatWithAsterisk) {
            _formatIndex = formatIndex;
            _skipFormatWithAsterisk = skipFormatWithAsterisk;
        }

        public BigInteger extract(String sFormatString) {
            List<FormatStringParser.ParameterDescriptor> descriptors = getParameterDescriptors(sFormatString);
            // The position is one-based. Example: for "%d %10s" with position 2, descriptor 1 is
            // an 's' with width 10, so 10 is returned. A non-'s' conversion, a width of -1, or too
            // few conversions all give null.
            if (descriptors.size() > _formatIndex - 1) {
                FormatStringParser.ParameterDescriptor desc = descriptors.get(_formatIndex - 1);
                if (desc._type == 's') {
                    int width = desc._width;
                    if (width != -1) {
                        return BigInteger.valueOf(width);
                    }
                }
            }
            return null;
        }

        private List<FormatStringParser.ParameterDescriptor> getParameterDescriptors(String sFormatString) {
            FormatStringParser formatParser = new FormatStringParser(sFormatString);
            FormatStringParser.ParameterDescriptor[] descriptors = formatParser.getParameterDescriptors();
            List<FormatStringParser.ParameterDescriptor> output = new ArrayList<>();
            for (FormatStringParser.ParameterDescriptor desc : descriptors) {
                // When skipping is on, any conversion whose width or precision comes from an
                // argument is dropped. Every later conversion then moves one position earlier.
                if (!_skipFormatWithAsterisk || !((desc._bIsWitdthSpecifyByArg) || (desc._bIsPrecisionSpecifyByArg))) {
                    output.add(desc);
                }
            }
            return output;
        }
    }
}
