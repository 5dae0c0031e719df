/*
 * Rule enforcer that reports an iterator being used after the collection it iterates has been
 * modified. Method models read from the given streams yield matchers for iterator getters,
 * collection wrappers, modifications, iterator usages and related calls. During forward simulation
 * the suspicious point matcher and CollectionTrackingDetector fill two tracked sets, iterators at
 * index 0 and collections at index 1, and add wrappers of tracked collections as they appear.
 * CollectionModificationDetector waits for a modifying call on a tracked collection and then
 * activates an IteratorUsageDetector. That detector raises the violation when a modelled usage
 * call targets a tracked iterator, directly or through a reference.
 */
package com.ellelia.flowanalysis.common.core.rules.iterators;

import com.ellelia.flowanalysis.common.cfg.element.IPathElement;
import com.ellelia.flowanalysis.common.cfg.element.MethodEntering;
import com.ellelia.flowanalysis.common.cfg.element.MethodExit;
import com.ellelia.flowanalysis.common.cfg.expression.ILValue;
import com.ellelia.flowanalysis.common.core.analyser.IPresentationProvider;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.Region;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.USimulationState;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.USimulationStateReading;
import com.ellelia.flowanalysis.common.core.ruleengine.IViolation;
import com.ellelia.flowanalysis.common.core.rules.DummyStateTransition;
import com.ellelia.flowanalysis.common.core.rules.IRuleDescriptor;
import com.ellelia.flowanalysis.common.core.rules.IStateTransition;
import com.ellelia.flowanalysis.common.core.rules.RuleListener;
import com.ellelia.flowanalysis.common.core.rules.RuleListenerActivation;
import com.ellelia.flowanalysis.common.core.rules.SimulationBasedRuleEnforcer.RuleState;
import com.ellelia.flowanalysis.common.core.rules.SuspiciousPointMatcher;
import com.ellelia.flowanalysis.common.core.rules.TrackedSet;
import com.ellelia.flowanalysis.common.core.rules.ViolationDetector;
import com.ellelia.flowanalysis.common.core.rules.forward.ForwardRuleEnforcer;
import com.ellelia.flowanalysis.common.core.rules.forward.ForwardViolationDetector;
import com.ellelia.flowanalysis.common.core.rules.matchers.ExpressionValueRegionsCollector;
import com.ellelia.flowanalysis.common.core.rules.matchers.IMethodCallMatcher;
import com.ellelia.flowanalysis.common.core.rules.presentation.PresentationInformation;
import com.ellelia.flowanalysis.common.core.util.UModelsUtil;
import com.ellelia.flowanalysis.common.language.models.IModelersBuilder;
import com.ellelia.flowanalysis.common.language.models.ModelAspectId;
import com.ellelia.flowanalysis.common.language.models.ModelMethodDescriptor;
import com.ellelia.flowanalysis.common.language.models.ParameterizableMap;
import com.ellelia.flowanalysis.common.language.models.UModels;
import com.ellelia.flowanalysis.common.language.models.interpreters.IModelInterpreter;
import com.ellelia.flowanalysis.common.language.models.interpreters.SingleAffectedValueInterpreter;
import com.ellelia.xtest.results.api.PathElementAnnotation;

import java.io.InputStream;

public class ModifiedCollectionIteratorUsageRuleEnforcer extends ForwardRuleEnforcer {

    private final IRuleDescriptor _descriptor;

    /**
     * Matchers built once in the constructor from one model builder. Each answers for one model
     * aspect and is shared by the inner detectors.
     */
    protected final IMethodCallMatcher<ModelMethodDescriptor> _referencesToElementGetterMatcher;
    protected final IMethodCallMatcher<ModelMethodDescriptor> _iteratorGetterMatcher;
    protected final IMethodCallMatcher<ModelMethodDescriptor> _pointerGetterMatcher;
    protected final IMethodCallMatcher<ModelMethodDescriptor> _collectionWrapperMatcher;
    protected final IMethodCallMatcher<ModelMethodDescriptor> _collectionModificationMatcher;
    private final IMethodCallMatcher<ModelMethodDescriptor> _iteratorUsageMatcher;
    protected final IMethodCallMatcher<ModelMethodDescriptor> _propagateParamsToReturn;

    /**
     * Positions of the two tracked sets in the state's list. They follow the order of
     * getTrackedSetsKeys, so iterators pair with Tracked variables and collections with Tracked
     * collections.
     */
    private static final int _ITERATORS_INDEX = 0;
    private static final int _COLLECTIONS_INDEX = 1;
    /**
     * Key under which the collections tracked set stores the index of the error message pattern to
     * use.
     */
    protected static final String _ERROR_MESSAGE_INDEX = "errorMessageIndex";

    /**
     * The parameters go to the superclass. The descriptor is kept for getDescriptor, which
     * supplies the message patterns.
     */
    public ModifiedCollectionIteratorUsageRuleEnforcer(ParameterizableMap parameters, IRuleDescriptor descriptor,
            InputStream[] modelUrls) {
        super(parameters);
        _descriptor = descriptor;
        // Builds every aspect from the streams with the interpreters in _MODEL_INTERPRETERS, then
        // derives one matcher per aspect from the same builder.
        IModelersBuilder<ModelMethodDescriptor> builder = UModels.buildModel(modelUrls, _MODEL_INTERPRETERS);
        
        _iteratorGetterMatcher = UModelsUtil.createMatcher(builder, ModelAspectId.ITERATOR_GETTER_MODEL);
        _collectionWrapperMatcher = UModelsUtil.createMatcher(builder, ModelAspectId.COLLECTION_WRAPPER_MODEL);
        _collectionModificationMatcher = UModelsUtil.createMatcher(builder, ModelAspectId.COLLECTION_MODIFICATION_MODEL);
        _iteratorUsageMatcher = UModelsUtil.createMatcher(builder, ModelAspectId.ITERATOR_USAGE_MODEL);

        _pointerGetterMatcher = UModelsUtil.createMatcher(builder, ModelAspectId.POINTER_GETTER_MODEL);
        _referencesToElementGetterMatcher = UModelsUtil.createMatcher(builder, ModelAspectId.REFERENCES_GETTER_MODEL);
        _propagateParamsToReturn = UModelsUtil.createMatcher(builder, ModelAspectId.PROPAGATE_PARAM_TO_RETURN);
    }

    /**
     * Tracked variable values from the point are put into the error message.
     */
    @Override
    protected boolean shouldInsertPointTrackedVariablesToErrorMessage() {
        return true;
    }

    @Override
    public IRuleDescriptor getDescriptor() {
        return _descriptor;
    }

    @Override
    protected SuspiciousPointMatcher createSuspiciousPointMatcher(RuleState st) {
        return new ModifiedCollectionIteratorSP(st, _iteratorGetterMatcher, _pointerGetterMatcher, _collectionWrapperMatcher,
                _referencesToElementGetterMatcher);
    }

    /**
     * Every path element passes this preliminary check, so filtering is left to the matchers.
     */
    @Override
    public boolean canBeSuspiciousPointImpl(IPathElement element) {
        return true; // all paths can match
    }

    /**
     * Gives the preliminary matcher the enforcer's matchers and tells it how to create the
     * detectors and which tracked sets to use.
     */
    protected class ModifiedCollectionIteratorSP extends PreliminarySuspiciousPointMatcher {

        public ModifiedCollectionIteratorSP(RuleState state, IMethodCallMatcher<ModelMethodDescriptor> iteratorGetter,
                IMethodCallMatcher<ModelMethodDescriptor> pointerGetterMatcher,
                IMethodCallMatcher<ModelMethodDescriptor> collectionWrapperMatcher,
                IMethodCallMatcher<ModelMethodDescriptor> referencesToElementGetterMatcher) {
            super(state, iteratorGetter, pointerGetterMatcher, collectionWrapperMatcher, referencesToElementGetterMatcher);
        }

        /**
         * Detector for a newly created iterator that writes into the iterators set at index 0.
         */
        @Override
        RuleListener getIteratorCreationDetector(RuleState state, MethodEntering methodEntering) {
            return new IteratorCreationDetector(state, methodEntering) {

                @Override
                public TrackedSet getIteratorsTrackedSet(RuleState ruleState) {
                    return ModifiedCollectionIteratorUsageRuleEnforcer.getIteratorsTrackedSet(ruleState);
                }
            };
        }

        @Override
        RuleListener getCollectionTrackingIteratorCreationDetector(RuleState ruleState) {
            return new CollectionTrackingIteratorCreationDetector(ruleState);
        }

        @Override
        TrackedSet getCollectionsTrackedSet(RuleState ruleState, int errorMessageIndex) {
            TrackedSet trackedSet = ModifiedCollectionIteratorUsageRuleEnforcer.getCollectionsTrackedSet(ruleState);
            // Stores errorMessageIndex on the collections set. tryToActivateIteratorUsageDetector
            // reads it back to pick the descriptor pattern.
            trackedSet.addValue(_ERROR_MESSAGE_INDEX, errorMessageIndex);
            return trackedSet;
        }

    }

    /**
     * Violation detection starts by watching for collection modifications. Iterator usage is
     * checked only after such a modification is seen.
     */
    @Override
    protected ViolationDetector createViolationDetector(RuleState state) {
        return new CollectionModificationDetector(state);
    }

    @Override
    protected IPresentationProvider createPresentationProvider(IViolation violation) {
        return new IterationPresentationProvider(violation);
    }

    /**
     * Keys in tracked-set order. They must stay in step with _ITERATORS_INDEX and
     * _COLLECTIONS_INDEX and with the keys IterationPresentationProvider reads.
     */
    @Override
    protected String[] getTrackedSetsKeys() {
        return new String[] { "Tracked variables", "Tracked collections" };
    }

    protected static TrackedSet getCollectionsTrackedSet(RuleState ruleState) {
        return ruleState.getTrackedSetsArrayList().get(_COLLECTIONS_INDEX);
    }

    protected static TrackedSet getIteratorsTrackedSet(RuleState ruleState) {
        return ruleState.getTrackedSetsArrayList().get(_ITERATORS_INDEX);
    }

    /**
     * Pairs each model aspect with the name of its single affected value, for example the iterated
     * collection of an iterator getter. UModels.buildModel uses these pairs to read the streams.
     */
    private static final IModelInterpreter[] _MODEL_INTERPRETERS =
            { 

    new SingleAffectedValueInterpreter(ModelAspectId.ITERATOR_GETTER_MODEL, "iteratedCollection"),
            new SingleAffectedValueInterpreter(ModelAspectId.COLLECTION_WRAPPER_MODEL, "wrappedCollection"),
            new SingleAffectedValueInterpreter(ModelAspectId.COLLECTION_MODIFICATION_MODEL, "modifiedCollection"),
            new SingleAffectedValueInterpreter(ModelAspectId.ITERATOR_USAGE_MODEL, "modifiedIterator"),

            new SingleAffectedValueInterpreter(ModelAspectId.POINTER_GETTER_MODEL, "pointereCollection"),
            new SingleAffectedValueInterpreter(ModelAspectId.REFERENCES_GETTER_MODEL, "refrencesToElementOfCollection"),

            new SingleAffectedValueInterpreter(ModelAspectId.PROPAGATE_PARAM_TO_RETURN, "propagateParamToReturn"), };

    /**
     * Watches for iterators created from a collection that is already tracked.
     */
    private class CollectionTrackingIteratorCreationDetector extends CollectionTrackingDetector {

        public CollectionTrackingIteratorCreationDetector(RuleState ruleState) {
            super(ruleState);
        }

        @Override
        public void preInitialization(IPathElement element) {
            if (element instanceof MethodEntering) {
                final MethodEntering methodEntering = (MethodEntering) element;
                RuleState state = getState();
                // The region is the iterated collection of an iterator getter call. Only a call on
                // a tracked collection starts iterator tracking.
                Region region =
                        ExpressionValueRegionsCollector.getFirstVisitedRegion(_iteratorGetterMatcher, methodEntering,
                                state.getSimulationContext());
                if (region != null && getCollectionsTrackedSet(state).contains(region)) {
                    IStateTransition transition = new IteratorCreationRuleListenerActivation(methodEntering);
                    // Splits the simulation into one branch that changes nothing and one that
                    // activates an iterator creation detector for this call, so both outcomes are
                    // followed.
                    state.getStateTransitions().branch(state,
                            new IStateTransition[] { DummyStateTransition.INSTANCE, transition });
                }
            }
        }

        /**
         * Shown as N only while this detector is the state's current rule listener. Otherwise it
         * adds nothing to the trace.
         */
        @Override
        public PresentationInformation getPresentation() {
            return getState().getRuleListener().equals(this) ? new PresentationInformation(
                    "N", getState().getTrackedSetsArrayList()) : PresentationInformation.EMPTY; //$NON-NLS-1$
        }

    }

    /**
     * State transition that, when applied, installs an IteratorCreationDetector for the stored
     * method call, writing into the iterators set.
     */
    private static class IteratorCreationRuleListenerActivation extends RuleListenerActivation {

        private static final long serialVersionUID = -5641359310327251941L;
        private final MethodEntering _methodEntering;

        public IteratorCreationRuleListenerActivation(MethodEntering methodEntering) {
            _methodEntering = methodEntering;
        }

        @Override
        protected RuleListener createRuleListener(RuleState state) {
            return new IteratorCreationDetector(state, _methodEntering) {

                @Override
                public TrackedSet getIteratorsTrackedSet(RuleState ruleState) {
                    return ModifiedCollectionIteratorUsageRuleEnforcer.getIteratorsTrackedSet(ruleState);
                }

            };
        }

    }

    /**
     * Shared base that keeps the collections set current with wrapper calls and ends processing
     * when no collection is tracked.
     */
    private abstract class CollectionTrackingDetector extends ForwardViolationDetector {

        protected CollectionTrackingDetector(RuleState ruleState) {
            super(ruleState);
        }

        @Override
        public void postSimulation(IPathElement element) {
            if (element instanceof MethodExit) {
                MethodExit methodExit = (MethodExit) element;
                RuleState state = getState();
                // At a wrapper call's exit, if the wrapped collection is tracked, the region of
                // the assigned result joins the collections set. Modifying the wrapper then counts
                // as modifying a tracked collection. A result that is not assigned is ignored.
                Region region =
                        ExpressionValueRegionsCollector.getFirstVisitedRegion(_collectionWrapperMatcher, methodExit,
                                state.getSimulationContext());

                if (region != null && getCollectionsTrackedSet(state).contains(region)) {
                    ILValue definedVariable = methodExit.getDefinedVariable();
                    if (definedVariable != null) {
                        Region collectionRegion =
                                USimulationState.getRegionNoListening(state.getSimulationContext(), definedVariable);
                        getCollectionsTrackedSet(state).add(collectionRegion);
                    }
                }
            }
        }

        /**
         * Stops on a canceling instruction, or once no collection is tracked.
         */
        @Override
        public boolean shouldProcessFurther() {
            return !isCancelingInstruction() && !getCollectionsTrackedSet(getState()).isEmpty();
        }
    }

    /**
     * Main violation detector, waiting for a modifying call on a tracked collection.
     */
    public class CollectionModificationDetector extends CollectionTrackingDetector {

        public CollectionModificationDetector(RuleState ruleState) {
            super(ruleState);
        }

        @Override
        public boolean preSimulation(IPathElement element) {
            if (element instanceof MethodEntering) {
                MethodEntering methodEntering = (MethodEntering) element;
                Region region =
                        ExpressionValueRegionsCollector.getFirstVisitedRegion(_collectionModificationMatcher,
                                methodEntering, getState().getSimulationContext());
                // When the usage detector is activated, the method returns true without calling
                // super.preSimulation. Otherwise the inherited handling runs.
                if (tryToActivateIteratorUsageDetector(methodEntering, region)) {
                    return true;
                }
            }
            return super.preSimulation(element);
        }

        /**
         * Activates only when the modified collection's region is in the collections set.
         * updateIteratorTrackedSet runs first, a hook subclasses can use to adjust the iterators
         * set before the usage detector starts.
         */
        protected boolean tryToActivateIteratorUsageDetector(MethodEntering methodEntering, Region region) {
            TrackedSet trackedSet = getCollectionsTrackedSet(getState());
            if (region != null && trackedSet.contains(region)) {
                // activate iterator usage detector
                updateIteratorTrackedSet(methodEntering);
                // The index defaults to 0 when none was stored, and falls back to 0 when it is out
                // of range. Example: a stored 3 with two patterns becomes 0.
                int errorIndex = 0;
                if (trackedSet.containsKey(_ERROR_MESSAGE_INDEX)) {
                    errorIndex = (Integer) trackedSet.getValue(_ERROR_MESSAGE_INDEX);
                }
                String[] aErrorMessages = ModifiedCollectionIteratorUsageRuleEnforcer.this.getDescriptor()
                        .getErrorMessagePatterns();
                if (errorIndex >= aErrorMessages.length) {
                    errorIndex = 0;
                }
                // The usage detector carries the chosen pattern and raises the violation with it.
                getState().activate(getIteratorUsageDetector(aErrorMessages[errorIndex]));
                return true;
            }
            return false;
        }

        protected void updateIteratorTrackedSet(MethodEntering methodEntering) {
            // no-op by default
        }

        protected RuleListener getIteratorUsageDetector(String sErrorMessage) {
            return new IteratorUsageDetector(getState(), sErrorMessage);
        }

        /**
         * Also requires at least one tracked iterator, since without one no usage can be reported.
         */
        @Override
        public boolean shouldProcessFurther() {
            return super.shouldProcessFurther() && !getIteratorsTrackedSet(getState()).isEmpty();
        }

        @Override
        public PresentationInformation getPresentation() {
            // The point is marked N while this detector is active. Otherwise it is marked ! and
            // annotated, as info, with the descriptor's additional important-point message.
            if (getState().isActive(this)) {
                return new PresentationInformation("N", getState().getTrackedSetsArrayList()); //$NON-NLS-1$
            } else {
                return new PresentationInformation("!", getState().getTrackedSetsArrayList(), //$NON-NLS-1$
                        new PathElementAnnotation(_descriptor.getDefaultRuleAdditionalImportantPointMessage(),
                                "info")); //$NON-NLS-1$
            }
        }
    }

    /**
     * Reports a violation when a modelled usage call targets a tracked iterator, using the message
     * pattern chosen at activation.
     */
    public class IteratorUsageDetector extends ForwardViolationDetector {

        private final String _sErrorMessage;

        protected IteratorUsageDetector(RuleState ruleState, String sErrorMessage) {
            super(ruleState);
            _sErrorMessage = sErrorMessage;
        }

        /**
         * A reported usage ends handling of the element with true. Otherwise the inherited
         * handling runs.
         */
        @Override
        public boolean preSimulation(IPathElement element) {
            boolean bIsUsed = matchIteratorUsagesFromXml(element);

            if (bIsUsed) {
                return true;
            }

            return super.preSimulation(element);
        }

        protected boolean matchIteratorUsagesFromXml(IPathElement element) {
            if (element instanceof MethodEntering) {
                final MethodEntering methodEntering = (MethodEntering) element;
                final RuleState state = getState();
                Region region =
                        ExpressionValueRegionsCollector.getFirstVisitedRegion(_iteratorUsageMatcher, methodEntering,
                                state.getSimulationContext());
                // Maps the usage call's target region to a tracked iterator region. The result is
                // null when the region is neither tracked nor refers to a tracked region.
                region = getViolationRegion(region, state);
                if (region != null) {
                    violate(region, ModifiedCollectionIteratorUsageRuleEnforcer.this, getViolationMessage());
                    return true;
                }
            }
            return false;
        }

        protected String getViolationMessage() {
            return _sErrorMessage;
        }

        /**
         * P marks the point where the violation was raised, and N marks any other point.
         */
        @Override
        public PresentationInformation getPresentation() {
            String sPointDescription;
            if (hasViolation()) {
                sPointDescription = "P"; //$NON-NLS-1$
            } else {
                sPointDescription = "N"; //$NON-NLS-1$
            }
            return new PresentationInformation(sPointDescription, getState().getTrackedSetsArrayList());
        }
    }

    /**
     * Returns the region itself when it is a tracked iterator, else the region it references when
     * that one is tracked, else null. Example: a usage through a value that refers to the iterator
     * is resolved through getReferenceTarget.
     */
    protected static Region getViolationRegion(Region region, RuleState state) {
        if (region == null) {
            return null;
        }
        if (getIteratorsTrackedSet(state).contains(region)) {
            return region;
        }
        Region referenceTarget = USimulationStateReading.getReferenceTarget(state.getSimulationState(), region);
        if (getIteratorsTrackedSet(state).contains(referenceTarget)) {
            return referenceTarget;
        }
        return null;
    }

    @Override
    public boolean usesSlices() {
        return true;
    }

}
