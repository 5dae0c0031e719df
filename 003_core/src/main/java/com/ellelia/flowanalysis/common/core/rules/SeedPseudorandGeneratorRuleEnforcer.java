/*
 * Flags pseudorandom generators that are unseeded or seeded with a fixed value, checking each
 * simulated flow path that begins at a method leader. Ten method models are loaded from the input
 * stream, and each one is wrapped in a matcher. Before a call is entered, the C-style seed calls
 * are checked and unseeded rand/random calls are reported, using two per-path flags kept in the
 * rule state. After each method exit, engine-style calls are followed through tracked sets of
 * memory regions. Regions from the device model, and everything built from them through init_list
 * and seed_seq, are tracked. Default engines that are not built from such a region are also
 * tracked, together with the path position where they were created. Invoking the engine or
 * distribution operator on a tracked engine raises a violation anchored at that stored position.
 */
package com.ellelia.flowanalysis.common.core.rules;

import com.ellelia.flowanalysis.common.cfg.element.IMethodCall;
import com.ellelia.flowanalysis.common.cfg.element.IPathElement;
import com.ellelia.flowanalysis.common.cfg.element.MethodEntering;
import com.ellelia.flowanalysis.common.cfg.element.MethodExit;
import com.ellelia.flowanalysis.common.cfg.expression.ILValue;
import com.ellelia.flowanalysis.common.cfg.expression.ISimpleExpression;
import com.ellelia.flowanalysis.common.cfg.expression.constant.Constant;
import com.ellelia.flowanalysis.common.cfg.expression.lvalue.ArrayElementAccess;
import com.ellelia.flowanalysis.common.cfg.expression.value.UnknownValue;
import com.ellelia.flowanalysis.common.cfg.expression.value.Value;
import com.ellelia.flowanalysis.common.core.analyser.FlowPath;
import com.ellelia.flowanalysis.common.core.analyser.IPresentationProvider;
import com.ellelia.flowanalysis.common.core.analyser.PredefinedPresentationProvider;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.Region;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.USimulationState;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.USimulationStateReading;
import com.ellelia.flowanalysis.common.core.ruleengine.IViolation;
import com.ellelia.flowanalysis.common.core.rules.matchers.IMethodCallMatcher;
import com.ellelia.flowanalysis.common.core.rules.matchers.MethodCallMatcher;
import com.ellelia.flowanalysis.common.core.rules.presentation.UExpressionDumper;
import com.ellelia.flowanalysis.common.core.rules.util.AbstractAffectedElementListener;
import com.ellelia.flowanalysis.common.core.rules.util.UAffectedElement;
import com.ellelia.flowanalysis.common.language.models.IMethodDescriptor;
import com.ellelia.flowanalysis.common.language.models.IModelersBuilder;
import com.ellelia.flowanalysis.common.language.models.ModelAspectId;
import com.ellelia.flowanalysis.common.language.models.ModelMethodDescriptor;
import com.ellelia.flowanalysis.common.language.models.ParameterizableMap;
import com.ellelia.flowanalysis.common.language.models.UModels;
import com.ellelia.flowanalysis.common.language.models.interpreters.IModelInterpreter;
import com.ellelia.flowanalysis.common.language.models.interpreters.SimpleModelAspectInterpreter;
import com.ellelia.flowanalysis.common.util.nls.UFormat;

import java.io.InputStream;

public class SeedPseudorandGeneratorRuleEnforcer extends TraverseAllPathsBeginWithMethodLeaderRuleEnforcer {

    /**
     * Matchers for the ten model aspects, each built in the constructor from the modeler of one
     * aspect. Each matcher returns a non-null associated object only for calls that its model
     * describes.
     */
    private final IMethodCallMatcher<ModelMethodDescriptor> seedSrandMatcher;

    private final IMethodCallMatcher<ModelMethodDescriptor> seedSrandomMatcher;

    private final IMethodCallMatcher<ModelMethodDescriptor> randMethodMatcher;

    private final IMethodCallMatcher<ModelMethodDescriptor> randomMethodMatcher;

    private final IMethodCallMatcher<ModelMethodDescriptor> defaultRandomEngineMatcher;

    private final IMethodCallMatcher<ModelMethodDescriptor> uniformDistributionOperatorMatcher;

    private final IMethodCallMatcher<ModelMethodDescriptor> randomDeviceMatcher;

    private final IMethodCallMatcher<ModelMethodDescriptor> initListMatcher;

    private final IMethodCallMatcher<ModelMethodDescriptor> seedSeqMatcher;

    private final IMethodCallMatcher<ModelMethodDescriptor> engineOperatorMatcher;

    /**
     * The four name strings below are only arguments for the error message patterns, so a report
     * can name the seed function and the generator it belongs to.
     */
    private static final String STRING_SRAND = "srand";

    private static final String STRING_SRANDOM = "srandom";

    private static final String STRING_RAND = "rand";

    private static final String STRING_RANDOM = "random";

    /**
     * Key under which a tracked set stores the path index of the engine creation. The engine and
     * distribution operator handlers read it back to set where a reported violation begins.
     */
    private static final String PATH_SIZE = "pathSize";

    /**
     * create rule enforcer
     * 
     * @param in
     *            resource stream, data model
     * @param parameters
     *            configuration parameters
     * @param descriptor
     *            rule descriptor
     */
    public SeedPseudorandGeneratorRuleEnforcer(final InputStream in, final ParameterizableMap parameters,
            final IRuleDescriptor descriptor) {
        super(parameters, descriptor);
        // Each interpreter links one model aspect id to a section key in the model data. The
        // builder parses the single input stream with all ten interpreters, so every aspect
        // requested below must be among these ten.
        final IModelInterpreter[] interpreters = new IModelInterpreter[10];
        interpreters[0] = new SimpleModelAspectInterpreter(ModelAspectId.SEED_SRAND_MODEL, "seed_srand");
        interpreters[1] = new SimpleModelAspectInterpreter(ModelAspectId.SEED_SRANDOM_MODEL, "seed_srandom");
        interpreters[2] = new SimpleModelAspectInterpreter(ModelAspectId.RAND_MODEL, "rand");
        interpreters[3] = new SimpleModelAspectInterpreter(ModelAspectId.RANDOM_MODEL, "random");
        interpreters[4] = new SimpleModelAspectInterpreter(ModelAspectId.RANDOM_ENGINE_MODEL, "random_engine");
        interpreters[5] = new SimpleModelAspectInterpreter(ModelAspectId.UNIFORM_DISTRIBUTION_OPERATOR_MODEL,
                "operator_distribution");
        interpreters[6] = new SimpleModelAspectInterpreter(ModelAspectId.RANDOM_DEVICE_MODEL, "random_device");
        interpreters[7] = new SimpleModelAspectInterpreter(ModelAspectId.INIT_LIST_MODEL, "init_list");
        interpreters[8] = new SimpleModelAspectInterpreter(ModelAspectId.SEED_SEQ_MODEL, "seed_seq");
        interpreters[9] = new SimpleModelAspectInterpreter(ModelAspectId.ENGINE_OPERATOR_MODEL, "engine_operator");
        final IModelersBuilder<ModelMethodDescriptor> builder = UModels.buildModel(new InputStream[] { in },
                interpreters);
        this.seedSrandMatcher = new MethodCallMatcher<ModelMethodDescriptor>(
                builder.getModeler(ModelAspectId.SEED_SRAND_MODEL));
        this.seedSrandomMatcher = new MethodCallMatcher<ModelMethodDescriptor>(
                builder.getModeler(ModelAspectId.SEED_SRANDOM_MODEL));
        this.randMethodMatcher = new MethodCallMatcher<ModelMethodDescriptor>(
                builder.getModeler(ModelAspectId.RAND_MODEL));
        this.randomMethodMatcher = new MethodCallMatcher<ModelMethodDescriptor>(
                builder.getModeler(ModelAspectId.RANDOM_MODEL));
        this.defaultRandomEngineMatcher = new MethodCallMatcher<ModelMethodDescriptor>(
                builder.getModeler(ModelAspectId.RANDOM_ENGINE_MODEL));
        this.uniformDistributionOperatorMatcher = new MethodCallMatcher<ModelMethodDescriptor>(
                builder.getModeler(ModelAspectId.UNIFORM_DISTRIBUTION_OPERATOR_MODEL));
        this.randomDeviceMatcher = new MethodCallMatcher<ModelMethodDescriptor>(
                builder.getModeler(ModelAspectId.RANDOM_DEVICE_MODEL));
        this.initListMatcher = new MethodCallMatcher<ModelMethodDescriptor>(
                builder.getModeler(ModelAspectId.INIT_LIST_MODEL));
        this.seedSeqMatcher = new MethodCallMatcher<ModelMethodDescriptor>(
                builder.getModeler(ModelAspectId.SEED_SEQ_MODEL));
        this.engineOperatorMatcher = new MethodCallMatcher<ModelMethodDescriptor>(
                builder.getModeler(ModelAspectId.ENGINE_OPERATOR_MODEL));
    }

    /**
     * Per-path state that adds two flags to the tracked sets held by RuleState. A flag is true
     * while a rand (or random) call on this path is still reportable. It becomes false when the
     * first matching seed call is seen, whether or not that seed is reported, or when the first
     * unseeded use is reported. As a result, each path gets at most one rand report and at most
     * one random report.
     */
    private class SeedPseudorandGeneratorRuleState extends RuleState {

        private boolean shouldReportRand = true;

        private boolean shouldReportRandom = true;

        /**
         * create rule state
         * 
         * @param flowPath
         * @param trackedSetFactory
         */
        public SeedPseudorandGeneratorRuleState(final FlowPath flowPath,
                final ITrackedSetFactory trackedSetFactory) {
            super(flowPath, trackedSetFactory);
        }

    }

    /**
     * Walks one path. The C-style seed/rand checks run before each element is simulated. The
     * engine and region tracking runs after it, so that the regions written by the call already
     * exist in the simulation state.
     */
    private class SeedPseudorandGeneratorViolationDetector extends TraverseAllPathsBeginWithMethodLeaderViolationDetector {
        
        protected SeedPseudorandGeneratorViolationDetector(final RuleState ruleState) {
            super(ruleState);
        }

        /**
         * Only MethodEntering elements are examined. All four matchers are evaluated against the
         * call and target method using the current simulation state before any flag changes.
         */
        public boolean preSimulation(final IPathElement pathElement) {
            if (pathElement instanceof MethodEntering) {
                final MethodEntering methodEntering = (MethodEntering) pathElement;
                final IMethodDescriptor methodSrandDescriptor = seedSrandMatcher.getAssociatedObject(methodEntering
                        .getMethodCall(), methodEntering.getTargetMethod(), getState().getSimulationState());
                final IMethodDescriptor methodSrandomDescriptor = seedSrandomMatcher.getAssociatedObject(methodEntering
                        .getMethodCall(), methodEntering.getTargetMethod(), getState().getSimulationState());
                final IMethodDescriptor methodRandDescriptor = randMethodMatcher.getAssociatedObject(methodEntering
                        .getMethodCall(), methodEntering.getTargetMethod(), getState().getSimulationState());
                final IMethodDescriptor methodRandomDescriptor = randomMethodMatcher.getAssociatedObject(methodEntering
                        .getMethodCall(), methodEntering.getTargetMethod(), getState().getSimulationState());
                final SeedPseudorandGeneratorRuleState ruleState = (SeedPseudorandGeneratorRuleState) getState();
                // The seed checks come before the rand/random checks. This way, a seed matched on
                // this element clears its flag before the generator check reads it.
                if (methodSrandDescriptor != null) {
                    checkSeedParam(methodEntering, ruleState, true);
                }
                if (methodSrandomDescriptor != null) {
                    checkSeedParam(methodEntering, ruleState, false);
                }
                if (methodRandDescriptor != null && ruleState.shouldReportRand) {
                    ruleState.shouldReportRand = false;
                    // Pattern 0 reports a generator used without a preceding seed on this path.
                    // For example, a path that calls rand with no earlier srand gets one report
                    // with the arguments "srand" and "rand". A second rand call on the same path
                    // is silent because the flag is now false.
                    violateAndContinueFlow(UFormat.format(getDescriptor().getErrorMessagePatterns()[0],
                            new Object[] { STRING_SRAND, STRING_RAND }));
                }
                if (methodRandomDescriptor != null && ruleState.shouldReportRandom) {
                    ruleState.shouldReportRandom = false;
                    violateAndContinueFlow(UFormat.format(getDescriptor().getErrorMessagePatterns()[0],
                            new Object[] { STRING_SRANDOM, STRING_RANDOM }));
                }
            }
            // The base detector's pre-simulation always runs, and its result is what this method
            // returns.
            return super.preSimulation(pathElement);
        }

        /**
         * Starts a new tracked set for the region written by a call that matches the device model.
         * Later handlers then treat anything derived from that region as properly seeded material.
         */
        private void handleRandomDeviceMatcher(final IMethodCall methodCall) {
            UAffectedElement.invokeActionOnAffectedElement(randomDeviceMatcher, methodCall, getState(),
                    new AbstractAffectedElementListener() {

                        public void performAction(final ILValue reference, final Region referenceRegion) {
                            // When the affected value is one element of an array, the whole
                            // array's region is tracked. This lets a later init_list or seed_seq
                            // call that receives the array as its first argument find it in a
                            // tracked set.
                            if (reference instanceof ArrayElementAccess) {
                                ArrayElementAccess arrayElementAccess = (ArrayElementAccess) reference;
                                ILValue arrayElementArray = arrayElementAccess.getArray();
                                Region arrayElementArrayRegion = USimulationStateReading.getRegion(
                                		getState().getSimulationState(), arrayElementArray);
                                TrackedSet trackedSet = getState().getFirstEmptyTrackedSet();
                                trackedSet.add(arrayElementArrayRegion);
                            } else {
                                TrackedSet trackedSet = getState().getFirstEmptyTrackedSet();
                                trackedSet.add(referenceRegion);
                            }
                        }

                    });
        }

        /**
         * Propagates tracking: if the first argument of an init_list call lies in a tracked set,
         * the region the call produces joins that same set. Calls with no arguments, or whose
         * first argument is not an lvalue, leave the sets unchanged.
         */
        private void handleInitListMatcher(final IMethodCall methodCall) {
            UAffectedElement.invokeActionOnAffectedElement(initListMatcher, methodCall, getState(),
                    new AbstractAffectedElementListener() {

                        public void performAction(final ILValue reference, final Region referenceRegion) {
                            ISimpleExpression[] methodCallParams = methodCall.getParameters();
                            ISimpleExpression param = methodCallParams.length > 0 ? methodCallParams[0] : null;
                            if (param instanceof ILValue) {
                                ILValue paramReference = (ILValue) param;
                                Region paramRegion = USimulationStateReading.getRegion(getState().getSimulationState(),
                                        paramReference);
                                TrackedSet trackedSet = getState().getFirstContainsTrackedSet(paramRegion);
                                if (trackedSet != null) {
                                    trackedSet.add(referenceRegion);
                                }
                            }
                        }

                    });
        }

        /**
         * Same propagation as for init_list, applied to seed_seq calls. In this way a chain such
         * as device to init_list to seed_seq keeps all its regions in one set.
         */
        private void handleSeedSeqMatcher(final IMethodCall methodCall) {
            UAffectedElement.invokeActionOnAffectedElement(seedSeqMatcher, methodCall, getState(),
                    new AbstractAffectedElementListener() {

                        public void performAction(final ILValue reference, final Region referenceRegion) {
                            ISimpleExpression[] methodCallParams = methodCall.getParameters();
                            ISimpleExpression param = methodCallParams.length > 0 ? methodCallParams[0] : null;
                            if (param instanceof ILValue) {
                                ILValue paramReference = (ILValue) param;
                                Region paramRegion = USimulationStateReading.getRegion(getState().getSimulationState(),
                                        paramReference);
                                TrackedSet trackedSet = getState().getFirstContainsTrackedSet(paramRegion);
                                if (trackedSet != null) {
                                    trackedSet.add(referenceRegion);
                                }
                            }
                        }

                    });
        }

        /**
         * Reports the engine operator invoked on a region that is in a tracked set. The violation
         * uses message pattern 2 with a rendering of the reference, and it starts at the path
         * index stored under PATH_SIZE.
         */
        private void handleEngineOperatorMatcher(final IMethodCall methodCall) {
            UAffectedElement.invokeActionOnAffectedElement(engineOperatorMatcher, methodCall, getState(),
                    new AbstractAffectedElementListener() {

                        public void performAction(final ILValue reference, final Region referenceRegion) {
                            TrackedSet trackedSet = getState().getFirstContainsTrackedSet(referenceRegion);
                            if (trackedSet != null) {
                                violateAndContinueFlow(UFormat.format(getDescriptor().getErrorMessagePatterns()[2],
                                        new Object[] { UExpressionDumper.getPresentationForExpression(getPath(), reference) }),
                                        ((Integer) trackedSet.getValue(PATH_SIZE)).intValue());
                            }
                        }

                    });
        }

        /**
         * Handles default engine construction. It starts a new tracked set for the engine's
         * region, recording where on the path it was created, unless the first argument is already
         * seed material.
         */
        private void handleDefaultRandomEngineMatcher(final IMethodCall methodCall) {
            UAffectedElement.invokeActionOnAffectedElement(defaultRandomEngineMatcher, methodCall, getState(),
                    new AbstractAffectedElementListener() {

                        public void performAction(final ILValue reference, final Region referenceRegion) {
                            ISimpleExpression[] methodCallParams = methodCall.getParameters();
                            ISimpleExpression param = methodCallParams.length > 0 ? methodCallParams[0] : null;
                            // A call with a source location counts as written in the analysed
                            // code, so pathSize becomes the index of the current element. For
                            // example, a path of 5 elements gives 4. Calls without a location
                            // anchor at index 0.
                            boolean localVar = methodCall.getSourceLocation() != null;
                            int pathSize = localVar ? getPath().getSize() - 1 : 0;
                            // No argument, or a non-lvalue argument such as a constant, means the
                            // engine is tracked. A constant-seeded engine is therefore treated
                            // like a default-constructed one.
                            if (!(param instanceof ILValue)) {
                                TrackedSet trackedSet = getState().getFirstEmptyTrackedSet();
                                trackedSet.addValue(PATH_SIZE, pathSize);
                                trackedSet.add(referenceRegion);
                            } else {
                                ILValue lvalue = (ILValue) param;
                                Region localVarRegion = USimulationStateReading.getRegion(getState()
                                        .getSimulationState(), lvalue);
                                // The argument's own region and the region it refers to are both
                                // looked up. This way, seed material passed directly or through a
                                // reference is recognised. The engine is tracked only when neither
                                // of them is in a tracked set.
                                Region global = USimulationStateReading.getReferenceTarget(getState()
                                        .getSimulationState(), localVarRegion);
                                TrackedSet firstContainsTrackedSet = getState().getFirstContainsTrackedSet(localVarRegion);
                                if (firstContainsTrackedSet == null && getState().getFirstContainsTrackedSet(global) == null) {
                                    TrackedSet trackedSet = getState().getFirstEmptyTrackedSet();
                                    trackedSet.addValue(PATH_SIZE, pathSize);
                                    trackedSet.add(referenceRegion);
                                }
                            }
                        }

                    });
        }

        /**
         * Reports the distribution operator applied to a tracked engine. The affected region holds
         * a reference, so it is dereferenced first to reach the engine's region. That region is
         * then looked up in the tracked sets.
         */
        private void handleUniformDistributionOperatorMatcher(final IMethodCall methodCall) {
            UAffectedElement.invokeActionOnAffectedElement(uniformDistributionOperatorMatcher, methodCall, getState(),
                    new AbstractAffectedElementListener() {

                        public void performAction(final ILValue reference, final Region referenceRegion) {
                            Region udoRegion = USimulationStateReading.getReferenceTarget(
                                    getState().getSimulationState(), referenceRegion);
                            TrackedSet trackedSet = getState().getFirstContainsTrackedSet(udoRegion);
                            if (trackedSet != null) {
                                violateAndContinueFlow(UFormat.format(getDescriptor().getErrorMessagePatterns()[2],
                                        new Object[] { UExpressionDumper.getPresentationForExpression(getPath(), reference) }),
                                        ((Integer) trackedSet.getValue(PATH_SIZE)).intValue());
                            }
                        }

                    });
        }

        /**
         * The base post-simulation runs first so that the regions written by the exited call can
         * be read. The six handlers then run in a fixed order, and each one acts only on calls its
         * matcher accepts.
         */
        public void postSimulation(final IPathElement pathElement) {
            super.postSimulation(pathElement);
            if (pathElement instanceof MethodExit) {
                IMethodCall methodCall = ((MethodExit) pathElement).getMethodCall();
                handleRandomDeviceMatcher(methodCall);
                handleInitListMatcher(methodCall);
                handleSeedSeqMatcher(methodCall);
                handleEngineOperatorMatcher(methodCall);
                handleDefaultRandomEngineMatcher(methodCall);
                handleUniformDistributionOperatorMatcher(methodCall);
            }
        }

        /**
         * Requires the seed call to have at least one parameter, because the first one is read
         * without a length check. The seed's simulated value decides the outcome. A value the
         * simulation cannot determine only clears the matching flag. Any other value clears the
         * flag and reports message pattern 1. For example, srand(42) yields a Constant, which is
         * turned into the string "42" for the message together with "srand".
         */
        public void checkSeedParam(final MethodEntering methodEntering, final SeedPseudorandGeneratorRuleState ruleState,
                final boolean isSrand) {
            ISimpleExpression methodCallParam = methodEntering.getMethodCall().getParameters()[0];
            Value value = USimulationState.getValue(getSimulationContext(), methodCallParam);
            Object object = value;
            if (value instanceof Constant) {
                object = String.valueOf(((Constant) value).getValueObject());
            }
            if (value instanceof UnknownValue) {
                if (isSrand) {
                    ruleState.shouldReportRand = false;
                } else {
                    ruleState.shouldReportRandom = false;
                }
            } else if (isSrand) {
                ruleState.shouldReportRand = false;
                violateAndContinueFlow(UFormat.format(getDescriptor().getErrorMessagePatterns()[1],
                        new Object[] { STRING_SRAND, object }));
            } else {
                ruleState.shouldReportRandom = false;
                violateAndContinueFlow(UFormat.format(getDescriptor().getErrorMessagePatterns()[1],
                        new Object[] { STRING_SRANDOM, object }));
            }
        }

    }

    /**
     * Supplies the cause and point messages for violations from this rule, choosing them by the
     * kind of path element where the violation begins.
     */
    private class SeedPseudorandGeneratorPresentationProvider extends PredefinedPresentationProvider {

        /**
         * create SeedPseudorandGeneratorPresentationProvider
         * 
         * @param violation
         */
        public SeedPseudorandGeneratorPresentationProvider(final IViolation violation) {
            super(violation, null, null);
        }

        public String getCauseMessage(final IViolation violation) {
            final IPathElement pathElement = violation.getBeginning().getPathElement();
            // A violation that begins at a method exit uses the rand-cause text. All others, such
            // as those raised on method entry, use the path-start text.
            if (pathElement instanceof MethodExit) {
                return Messages.SECURITY_RAND_CAUSE;
            }
            return Messages.PATH_START_POINT;
        }

        public String getPointMessage(final IViolation violation) {
            final IPathElement pathElement = violation.getBeginning().getPathElement();
            // As in getCauseMessage, a violation that begins at a method exit gets the second
            // point message, and any other beginning gets the first.
            if (pathElement instanceof MethodExit) {
                return Messages.SECURITY_RAND_POINT_2;
            }
            return Messages.SECURITY_RAND_POINT;
        }

    }

    /**
     * Factory hook: supplies this rule's detector for each rule state the base enforcer creates.
     */
    @Override
    protected ViolationDetector createViolationDetector(final RuleState state) {
        return new SeedPseudorandGeneratorViolationDetector(state);
    }

    /**
     * Gives each flow path its own state, so the rand/random flags start as true again on every
     * path.
     */
    @Override
    protected RuleState createRuleState(final FlowPath path, final ITrackedSetFactory trackedSetFactory) {
        return new SeedPseudorandGeneratorRuleState(path, trackedSetFactory);
    }

    /**
     * A new presentation provider is built for each violation, and it reads that violation's
     * beginning element when its messages are requested.
     */
    public IPresentationProvider getPresentationProvider(final IViolation violation) {
        return new SeedPseudorandGeneratorPresentationProvider(violation);
    }

}
