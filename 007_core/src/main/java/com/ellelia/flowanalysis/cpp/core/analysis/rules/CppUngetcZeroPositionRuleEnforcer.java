/*
 * Reports, path by path, ungetc calls on a stream whose file position is known to be zero. Four
 * model aspects parsed from one XML stream sort each called method into one of four kinds: it sets
 * the position to zero, leaves it unchanged, seeks, or is ungetc. At each method exit the detector
 * records the stream's region in a tracked set together with the path size, clears the region when
 * the position may move, and raises a violation when ungetc receives a tracked region. A call that
 * none of the zero, unchanged or seek models matched clears the tracking of its lvalue arguments.
 */
package com.ellelia.flowanalysis.cpp.core.analysis.rules;

import com.ellelia.flowanalysis.common.cfg.element.IMethodCall;
import com.ellelia.flowanalysis.common.cfg.element.IPathElement;
import com.ellelia.flowanalysis.common.cfg.element.MethodEntering;
import com.ellelia.flowanalysis.common.cfg.element.MethodExit;
import com.ellelia.flowanalysis.common.cfg.expression.ILValue;
import com.ellelia.flowanalysis.common.cfg.expression.ISimpleExpression;
import com.ellelia.flowanalysis.common.cfg.expression.constant.NumericConstant;
import com.ellelia.flowanalysis.common.cfg.expression.constant.UConstant;
import com.ellelia.flowanalysis.common.cfg.expression.value.Value;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.Region;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.USimulationState;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.USimulationStateReading;
import com.ellelia.flowanalysis.common.core.rules.IRuleDescriptor;
import com.ellelia.flowanalysis.common.core.rules.SimulationBasedRuleEnforcer;
import com.ellelia.flowanalysis.common.core.rules.TrackedSet;
import com.ellelia.flowanalysis.common.core.rules.TraverseAllPathsBeginWithMethodLeaderRuleEnforcer;
import com.ellelia.flowanalysis.common.core.rules.ViolationDetector;
import com.ellelia.flowanalysis.common.core.rules.matchers.IMethodCallMatcher;
import com.ellelia.flowanalysis.common.core.rules.matchers.MethodCallMatcher;
import com.ellelia.flowanalysis.common.core.rules.presentation.UExpressionDumper;
import com.ellelia.flowanalysis.common.core.rules.util.AbstractAffectedElementListener;
import com.ellelia.flowanalysis.common.core.rules.util.UAffectedElement;
import com.ellelia.flowanalysis.common.language.models.IModelersBuilder;
import com.ellelia.flowanalysis.common.language.models.ModelAspectId;
import com.ellelia.flowanalysis.common.language.models.ModelMethodDescriptor;
import com.ellelia.flowanalysis.common.language.models.ParameterizableMap;
import com.ellelia.flowanalysis.common.language.models.UModels;
import com.ellelia.flowanalysis.common.language.models.interpreters.IModelInterpreter;
import com.ellelia.flowanalysis.common.language.models.interpreters.SingleAffectedValueInterpreter;
import com.ellelia.flowanalysis.common.util.nls.UFormat;

import java.io.InputStream;

/**
 * Calling ungetc on a stream whose file position indicator is 0.
 */
public class CppUngetcZeroPositionRuleEnforcer extends TraverseAllPathsBeginWithMethodLeaderRuleEnforcer {

    /**
     * A match starts or restarts tracking of the affected stream region.
     */
    private final IMethodCallMatcher<ModelMethodDescriptor> _streamPositionZeroMatcher;
    /**
     * A match changes no tracking; it only stops the generic clearing of argument regions.
     */
    private final IMethodCallMatcher<ModelMethodDescriptor> _unchangedStreamPositionMatcher;
    /**
     * Matched calls are split by their offset and origin arguments: both zero starts tracking, and
     * anything else clears it.
     */
    private final IMethodCallMatcher<ModelMethodDescriptor> _fseekMatcher;
    /**
     * A matched call whose region is tracked triggers the violation.
     */
    private final IMethodCallMatcher<ModelMethodDescriptor> _ungetcMatcher;

    protected CppUngetcZeroPositionRuleEnforcer(InputStream model, ParameterizableMap parameters, IRuleDescriptor descriptor) {
        super(parameters, descriptor);
        // Array order is irrelevant to the matchers: each modeler is fetched by its ModelAspectId
        // below, and each interpreter pairs an aspect id with a name string.
        IModelInterpreter[] aModelInterpreters = new IModelInterpreter[4];
        aModelInterpreters[0] = new SingleAffectedValueInterpreter(ModelAspectId.STREAM_POSITION_ZERO_MODEL, "stream_position_zero");
        aModelInterpreters[1] = new SingleAffectedValueInterpreter(ModelAspectId.UNCHANGED_STREAM_POSITION_MODEL,
            "unchanged_stream_position");
        aModelInterpreters[2] = new SingleAffectedValueInterpreter(ModelAspectId.FSEEK_MODEL, "fseek");
        aModelInterpreters[3] = new SingleAffectedValueInterpreter(ModelAspectId.UNGETC_MODEL, "ungetc");

        // A single stream is parsed once for all four aspects, and the builder then yields one
        // modeler per aspect id.
        IModelersBuilder<ModelMethodDescriptor> builder = UModels.buildModel(new InputStream[] { model }, aModelInterpreters);
        _streamPositionZeroMatcher = new MethodCallMatcher(builder.getModeler(ModelAspectId.STREAM_POSITION_ZERO_MODEL));
        _unchangedStreamPositionMatcher = new MethodCallMatcher(builder.getModeler(ModelAspectId.UNCHANGED_STREAM_POSITION_MODEL));
        _fseekMatcher = new MethodCallMatcher(builder.getModeler(ModelAspectId.FSEEK_MODEL));
        _ungetcMatcher = new MethodCallMatcher(builder.getModeler(ModelAspectId.UNGETC_MODEL));
    }

    @Override
    protected ViolationDetector createViolationDetector(SimulationBasedRuleEnforcer.RuleState state) {
        // Each call creates a new detector bound to the given state; all tracking lives in that
        // state's tracked sets.
        return new CppUngetcZeroPositionVioltionDetector(state);
    }

    private class CppUngetcZeroPositionVioltionDetector extends TraverseAllPathsBeginWithMethodLeaderRuleEnforcer.TraverseAllPathsBeginWithMethodLeaderViolationDetector {

        /**
         * Key under which a tracked set stores the path size from when tracking began; the ungetc
         * branch casts it back to Integer.
         */
        private static final String PATH_SIZE = "path_size";

        protected CppUngetcZeroPositionVioltionDetector(SimulationBasedRuleEnforcer.RuleState ruleState) {
            super(ruleState);
        }

        @Override
        public void postSimulation(IPathElement element) {
            super.postSimulation(element);
            if (element instanceof MethodExit) {
                // This is a one-element array so the anonymous listeners can write to it. It
                // starts true, and any match by the zero, unchanged or seek models sets it false,
                // so only calls none of them matched are treated as generic position changes.
                final boolean[] shouldTreatMethodCallAsStreamPositionChange = { true };
                final IMethodCall methodCall = ((MethodExit)element).getMethodCall();
                UAffectedElement.invokeActionOnAffectedElement(
                    _streamPositionZeroMatcher,
                    methodCall,
                    getState(),
                    false,
                    new AbstractAffectedElementListener() {

                        @Override
                        public void performAction(ILValue value, Region region) {
                            // The current path size is recorded so a later violation can point
                            // back here.
                            updateTrackedSet(region);
                            shouldTreatMethodCallAsStreamPositionChange[0] = false;
                        }
                    });
                UAffectedElement.invokeActionOnAffectedElement(
                    _unchangedStreamPositionMatcher,
                    methodCall,
                    getState(),
                    false,
                    new AbstractAffectedElementListener() {

                        @Override
                        public void performAction(ILValue value, Region region) {
                            // Tracking is left as it is; this only suppresses the generic clearing
                            // below.
                            shouldTreatMethodCallAsStreamPositionChange[0] = false;
                        }
                    });
                UAffectedElement.invokeActionOnAffectedElement(
                    _fseekMatcher,
                    methodCall,
                    getState(),
                    false,
                    new AbstractAffectedElementListener() {

                        @Override
                        public void performAction(ILValue value, Region region) {
                            // Indexes follow fseek(stream, offset, origin): index 1 is the offset
                            // and index 2 is the origin.
                            final int fseekOffsetParamIndex = 1;
                            final int fseekOriginParamIndex = 2;
                            // Both arguments must evaluate to the numeric constant zero, or the
                            // region is cleared. For example, fseek(f, 0, 0) tracks f, while
                            // fseek(f, 10, 0) or a symbolic offset clears it.
                            if (isParamValueZero(methodCall, fseekOffsetParamIndex) && isParamValueZero(methodCall, fseekOriginParamIndex)) {
                                updateTrackedSet(region);
                            } else {
                                clearTrackedSet(region);
                            }
                            shouldTreatMethodCallAsStreamPositionChange[0] = false;
                        }
                    });
                UAffectedElement.invokeActionOnAffectedElement(
                    _ungetcMatcher,
                    methodCall,
                    getState(),
                    false,
                    new AbstractAffectedElementListener() {

                        @Override
                        public void performAction(ILValue value, Region region) {
                            // Each tracked set holding the region, directly or through its
                            // reference target, yields its own violation, which carries the path
                            // size stored when tracking began.
                            for(TrackedSet ts : getState().getTrackedSetsArrayList()) {
                                if (isRegionTracked(region, ts)) {
                                    // The stream expression is printed from the current path and
                                    // fills the first error pattern.
                                    String valuePresentation = UExpressionDumper.getPresentationForExpression(getPath(), value);
                                    violateAndContinueFlow(
                                        UFormat.format(getDescriptor().getErrorMessagePatterns()[0], new Object[] { valuePresentation }),
                                        ((Integer)ts.getValue(PATH_SIZE)).intValue());
                                }
                            }
                        }
                    });
                // Generic clearing happens only when the element just before this exit is a
                // MethodEntering and no zero, unchanged or seek match reset the flag. The ungetc
                // listener never resets the flag, so an ungetc call also clears its argument's
                // tracking once it has reported.
                if (getPath().getElementPointerFromEnd(1).getPathElement() instanceof MethodEntering && shouldTreatMethodCallAsStreamPositionChange[0]) {
                    treatMethodCallAsStreamPositionChange(methodCall.getParameters());
                }
            }
        }

        /**
         * Reuses the first set that already holds the region, emptying it first, or else takes the
         * first empty set. Either way the set ends up holding just this region and the path size
         * minus one; for example, at path size 12 it stores 11.
         */
        private void updateTrackedSet(Region region) {
            TrackedSet trackedSet = getState().getFirstContainsTrackedSet(region);
            if (trackedSet == null) {
                trackedSet = getState().getFirstEmptyTrackedSet();
                trackedSet.add(region);
                trackedSet.addValue(PATH_SIZE, getPath().getSize() - 1);
            } else {
                trackedSet.clear();
                trackedSet.add(region);
                trackedSet.addValue(PATH_SIZE, getPath().getSize() - 1);
            }
        }

        /**
         * Empties every set that holds the region directly or through its reference target; a null
         * region matches nothing.
         */
        private void clearTrackedSet(Region region) {
            for(TrackedSet ts : getState().getTrackedSetsArrayList()) {
                if (isRegionTracked(region, ts)) {
                    ts.clear();
                }
            }
        }

        /**
         * Only lvalue arguments have a region to look up, so constants and other expressions are
         * skipped.
         */
        private void treatMethodCallAsStreamPositionChange(ISimpleExpression[] methodParams) {
            for(ISimpleExpression expression : methodParams) {
                if (expression instanceof ILValue) {
                    Region region = USimulationStateReading.getRegion(getPath().getSimulationState(), (ILValue)expression);
                    clearTrackedSet(region);
                }
            }
        }

        /**
         * Direct membership is checked first. Failing that, the region's reference target in the
         * current simulation state is tried, so a region that refers to the tracked one also
         * matches. Empty sets and null regions never match.
         */
        private boolean isRegionTracked(Region region, TrackedSet trackedSet) {
            if (trackedSet.isEmpty() || region == null) {
                return false;
            }

            if (trackedSet.contains(region)) {
                return true;
            }

            Region referenceTarget = USimulationStateReading.getReferenceTarget(getPath().getSimulationState(),
                region);
            return referenceTarget != null && trackedSet.contains(referenceTarget);
        }

        /**
         * Evaluates the argument in the current simulation context. Only a NumericConstant equal
         * to zero returns true, so unknown values count as non-zero. An index past the call's
         * parameter array throws.
         */
        private boolean isParamValueZero(IMethodCall methodCall, int parameterIndex) {
            ISimpleExpression parameter = methodCall.getParameters()[parameterIndex];
            Value parameterValue = USimulationState.getValue(getSimulationContext(), parameter);
            return parameterValue instanceof NumericConstant && UConstant.isZero((NumericConstant)parameterValue);
        }
    }
}
