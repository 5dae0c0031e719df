/*
 * Checks each fsetpos call on a simulated path against the fgetpos call that filled its position.
 * Three matchers built from one model recognize fgetpos, fsetpos and the stream each call affects.
 * When an fgetpos call exits, its position region goes into a tracked set, linked to a second set
 * holding the stream and to the call's path element number. When an fsetpos call exits, that set
 * is looked up, and a violation is reported if it is missing or names another stream. Reports
 * carry the fgetpos location as an important point with a comment, which getPresentationProvider
 * shows.
 */
package com.ellelia.flowanalysis.cpp.core.analysis.rules;

import com.ellelia.flowanalysis.common.cfg.element.IMethodCall;
import com.ellelia.flowanalysis.common.cfg.element.IPathElement;
import com.ellelia.flowanalysis.common.cfg.element.MethodExit;
import com.ellelia.flowanalysis.common.cfg.expression.ILValue;
import com.ellelia.flowanalysis.common.cfg.expression.value.Value;
import com.ellelia.flowanalysis.common.core.analyser.IPresentationProvider;
import com.ellelia.flowanalysis.common.core.analyser.PredefinedPresentationProvider;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.Region;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.internal.RegionAssignmentInfo;
import com.ellelia.flowanalysis.common.core.ruleengine.IViolation;
import com.ellelia.flowanalysis.common.core.ruleengine.ViolationPathComments;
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
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class FsetPosRuleEnforcer extends TraverseAllPathsBeginWithMethodLeaderRuleEnforcer {
    private IMethodCallMatcher<ModelMethodDescriptor> _fgetposMatcher = null;
    private IMethodCallMatcher<ModelMethodDescriptor> _fsetposMatcher = null;
    private IMethodCallMatcher<ModelMethodDescriptor> _streamMatcher = null;

    /**
     * Keys of the values attached to a position's tracked set: the set holding its stream region,
     * and the path element number of the fgetpos call.
     */
    private static final String _STREAM_VALUE = "stream";
    private static final String _FGETPOS_LOC_VALUE = "fgetpos_loc";

    public FsetPosRuleEnforcer(InputStream model, ParameterizableMap params, IRuleDescriptor descriptor) {
        super(params, descriptor);

        // Each interpreter's aspect matches one getModeler lookup below, and all three read the
        // single model stream passed in.
        IModelInterpreter[] aModelInterpreters =
            new IModelInterpreter[]{
		                            new SingleAffectedValueInterpreter(ModelAspectId.FGETPOS, "fgetpos"),
		                            new SingleAffectedValueInterpreter(ModelAspectId.FSETPOS, "fsetpos"),
		                            new SingleAffectedValueInterpreter(ModelAspectId.USE_STREAM, _STREAM_VALUE)
            };

        IModelersBuilder<ModelMethodDescriptor> builder = UModels.buildModel(new InputStream[]{model}, aModelInterpreters);
        _fgetposMatcher = new MethodCallMatcher(builder.getModeler(ModelAspectId.FGETPOS));
        _fsetposMatcher = new MethodCallMatcher(builder.getModeler(ModelAspectId.FSETPOS));
        _streamMatcher = new MethodCallMatcher(builder.getModeler(ModelAspectId.USE_STREAM));
    }

    @Override
    protected ViolationDetector createViolationDetector(RuleState state) {
        return new FsetPosViolationDetector(state);
    }

    private class FsetPosViolationDetector extends TraverseAllPathsBeginWithMethodLeaderViolationDetector {
        protected FsetPosViolationDetector(RuleState ruleState) {
            super(ruleState);
        }

        /**
         * Calls the base handling first, then acts only on MethodExit elements, examining the call
         * that is exiting.
         */
        public void postSimulation(IPathElement element) {
            super.postSimulation(element);
            if (element instanceof MethodExit) {
                final RuleState ruleState = getState();
                // Gathers every region the stream model marks as affected by this call.
                final List<Region> streamRegions = new ArrayList<Region>();
                final IMethodCall methodCall = ((MethodExit)element).getMethodCall();
                UAffectedElement.invokeActionOnAffectedElement(_streamMatcher, methodCall, ruleState, new AbstractAffectedElementListener() {
                    @Override
                    public void performAction(ILValue value, Region region) {
                        streamRegions.add(region);
                    }
                });

                // Calls with no stream region, or with more than one, are skipped for both fgetpos
                // and fsetpos, since there must be exactly one stream to record or compare.
                if (streamRegions.size() == 1) {
                    UAffectedElement.invokeActionOnAffectedElement(_fgetposMatcher, methodCall, ruleState, new AbstractAffectedElementListener() {
                        @Override
                        public void performAction(ILValue value, Region region) {
                            // A position filled again by fgetpos is first cleared from any set
                            // that already held it, and that set's stream set is emptied, so the
                            // old stream does not linger.
                            for (TrackedSet ts : getState().getTrackedSetsArrayList()) {
                                if (ts.clearIfContains(region)) {
                                    ((TrackedSet)ts.getValue(_STREAM_VALUE)).clear();
                                }
                            }
                            // Example: if an fgetpos call at path element 12 affects position
                            // region pos on stream f, a fresh set gets pos, its stream key maps to
                            // a set holding f, and its fgetpos_loc key maps to 12.
                            TrackedSet trackedSet = getState().getFirstEmptyTrackedSet();
                            trackedSet.add(region);
                            TrackedSet streamSet = getState().getFirstEmptyTrackedSet();
                            streamSet.add(streamRegions.get(0));
                            trackedSet.addValue(_STREAM_VALUE, streamSet);
                            trackedSet.addValue(_FGETPOS_LOC_VALUE, getPath().getLastElementPointer().getElementNumber());
                        }
                    });

                    UAffectedElement.invokeActionOnAffectedElement(_fsetposMatcher, methodCall, ruleState, new AbstractAffectedElementListener() {
                        @Override
                        public void performAction(ILValue value, Region region) {
                            // A null result means no recorded fgetpos filled this position on the
                            // path, which gives the first message pattern with the position's
                            // text.
                            TrackedSet set = getState().getFirstContainsTrackedSet(region);
                            if (set == null) {
                                violateAndContinueFlow(UFormat.format(getDescriptor().getErrorMessagePatterns()[0],
                                                        UExpressionDumper.getPresentationForExpression(getPath(), value)));
                            } else {
                                TrackedSet streamSet = (TrackedSet)set.getValue(_STREAM_VALUE);
                                // A missing stream set, or one without the current stream, gives
                                // the second pattern; continuing the example, fsetpos with pos on
                                // stream g finds the set, does not find g, and reports with
                                // element 12 as the important point.
                                if ((streamSet == null) || !streamSet.contains(streamRegions.get(0))) {
                                    int fgetposLocation = (Integer) set.getValue(_FGETPOS_LOC_VALUE);
                                    String sFpos = UExpressionDumper.getPresentationForExpression(getPath(), value);
                                    ViolationPathComments comments = new ViolationPathComments();
                                    // The comment is attached to the fgetpos element, so the
                                    // report shows where the position was taken.
                                    comments.append(Integer.valueOf(fgetposLocation), UFormat.format(Messages.FSETPOS_FGETPOS_LOCATION, sFpos));
                                    violateAndContinueFlow(UFormat.format(getDescriptor().getErrorMessagePatterns()[1], sFpos),
                                                           Collections.singleton(Integer.valueOf(fgetposLocation)),
                                                           0, comments);
                                }
                            }
                        }
                    });
                }
            }
        }

        @Override
        public void regionAssignment(Region region, Value value, RegionAssignmentInfo info) {
            // This and regionValueKnown both remove the region from the default tracked set after
            // the base handling, so a region that gets a new or known value stops being tracked
            // there.
            super.regionAssignment(region, value, info);
            getState().getDefaultTrackedSet().remove(region);
        }

        @Override
        public void regionValueKnown(Region region, Value value) {
            super.regionValueKnown(region, value);
            getState().getDefaultTrackedSet().remove(region);
        }
    }

    @Override
    public IPresentationProvider getPresentationProvider(IViolation violation) {
        // The violation is shown with its important points, which include the fgetpos location,
        // the path's first element as the beginning, and the comments recorded by the detector.
        return new PredefinedPresentationProvider(violation, violation.getImportantPoints(), violation.getBeginning().getPathElement(),
                                                  null, violation.getComments());
    }
}
