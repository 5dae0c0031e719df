/*
 * Reports comparisons between iterators that were obtained from different collections. On each
 * method exit that matches both the iterator-getter model and the returned-iterator model, the
 * collection region and the iterator region are recorded as a pair of tracked sets, together with
 * a printable collection name and the path position. On each entry into a comparison operator,
 * both operands are mapped back to their recorded pair. A violation is raised when the two pairs'
 * collection sets share no region and their names differ. The rule state keeps the pairing lists
 * and copies them when it is cloned, so branching paths keep separate records.
 */
package com.ellelia.flowanalysis.cpp.core.analysis.rules.iterators;

import com.ellelia.flowanalysis.common.cfg.element.IMethodCall;
import com.ellelia.flowanalysis.common.cfg.element.IPathElement;
import com.ellelia.flowanalysis.common.cfg.element.MethodEntering;
import com.ellelia.flowanalysis.common.cfg.element.MethodExit;
import com.ellelia.flowanalysis.common.cfg.expression.IExpression;
import com.ellelia.flowanalysis.common.cfg.expression.ILValue;
import com.ellelia.flowanalysis.common.cfg.expression.ISimpleExpression;
import com.ellelia.flowanalysis.common.cfg.expression.ITyped;
import com.ellelia.flowanalysis.common.core.analyser.FlowPath;
import com.ellelia.flowanalysis.common.core.analyser.IPresentationProvider;
import com.ellelia.flowanalysis.common.core.analyser.PredefinedPresentationProvider;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.PathSimulationState;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.Region;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.ScalarRegion;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.USimulationStateReading;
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
import com.ellelia.flowanalysis.common.core.rules.util.UAffectedElement;
import com.ellelia.flowanalysis.common.core.util.UModelsUtil;
import com.ellelia.flowanalysis.common.language.IModelMethod;
import com.ellelia.flowanalysis.common.language.models.IMethodDescriptor;
import com.ellelia.flowanalysis.common.language.models.IModelersBuilder;
import com.ellelia.flowanalysis.common.language.models.ModelAspectId;
import com.ellelia.flowanalysis.common.language.models.ModelMethodDescriptor;
import com.ellelia.flowanalysis.common.language.models.ParameterizableMap;
import com.ellelia.flowanalysis.common.language.models.UModels;
import com.ellelia.flowanalysis.common.language.models.interpreters.IModelInterpreter;
import com.ellelia.flowanalysis.common.language.models.interpreters.SimpleModelAspectInterpreter;
import com.ellelia.flowanalysis.common.util.cloning.IDeepCloneable;
import com.ellelia.flowanalysis.common.util.collections.IdentityHashMap;
import com.ellelia.flowanalysis.common.util.nls.UFormat;
import com.ellelia.flowanalysis.cpp.core.analysis.rules.Messages;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class CppInvalidIteratorsComparisionRuleEnforcer extends TraverseAllPathsBeginWithMethodLeaderRuleEnforcer{

    /**
     * Operator method names that count as comparisons; operator- is included, so subtracting
     * iterators of different collections is reported the same way as comparing them.
     */
    public static final String[] _COMPARISION_OPERATORS = new String[] {"operator>", "operator<", "operator>=",
            "operator<=", "operator==", "operator!=", "operator-"};
    /**
     * Set view of the operator names, used to test each entered method's name in preSimulation.
     */
    public static final HashSet<String> _CPP_COMPARISION_OPERATORS_SET = new HashSet<String>(Arrays.asList(_COMPARISION_OPERATORS));
    /**
     * Matches calls that return an iterator over a collection, using the attribute named
     * iteratedCollection; postSimulation needs a match here and in the next matcher before it
     * tracks anything.
     */
    private final IMethodCallMatcher<ModelMethodDescriptor> _iteratorGetterMatcher;
    private final IMethodCallMatcher<ModelMethodDescriptor> _iteratorReturnMatcher;

    /**
     * Both matchers come from one model builder, so both read the same streams; each interpreter
     * binds a model aspect to the attribute name it reads.
     */
    public CppInvalidIteratorsComparisionRuleEnforcer(ParameterizableMap parameters, IRuleDescriptor descriptor, InputStream[] modelUrls) {
        super(parameters, descriptor);
        final IModelInterpreter[] aModelInterpreters = {
                new SimpleModelAspectInterpreter(ModelAspectId.ITERATOR_GETTER_MODEL, "iteratedCollection"),
                new SimpleModelAspectInterpreter(ModelAspectId.RET_ITERATOR, "retIterator")
        };
        final IModelersBuilder<ModelMethodDescriptor> builder
                = UModels.buildModel(modelUrls, aModelInterpreters);
        _iteratorGetterMatcher = UModelsUtil.createMatcher(builder, ModelAspectId.ITERATOR_GETTER_MODEL);
        _iteratorReturnMatcher = new MethodCallMatcher(builder.getModeler(ModelAspectId.RET_ITERATOR));
    }

    protected ViolationDetector createViolationDetector(SimulationBasedRuleEnforcer.RuleState state) {
        return new CppInvalidIteratorsComparisionViolationDetector(state);
    }

    protected SimulationBasedRuleEnforcer.RuleState createRuleState(FlowPath startingPath,
            SimulationBasedRuleEnforcer.ITrackedSetFactory trackedSetFactory) {
        return new CppInvalidIteratorsComparisionRuleState(startingPath, trackedSetFactory);
    }

    /**
     * Presentation reuses the important points and path comments that were stored on the violation
     * when it was raised.
     */
    public IPresentationProvider getPresentationProvider(IViolation violation) {
        return new PredefinedPresentationProvider(violation, violation.getImportantPoints(), null,
                violation.getComments(), null);
    }


    /**
     * Watches each path element: comparisons are checked before simulation, and iterator creation
     * is recorded after simulation.
     */
    private final class CppInvalidIteratorsComparisionViolationDetector extends TraverseAllPathsBeginWithMethodLeaderViolationDetector {

        protected CppInvalidIteratorsComparisionViolationDetector(SimulationBasedRuleEnforcer.RuleState ruleState) {
            super(ruleState);
        }


        /**
         * Handles both operator forms. A member operator such as a == b has target a and the
         * single parameter b, while a free operator has no target and the parameters a and b.
         * Operands that are not lvalues are skipped, and the element is always handed on to super.
         */
        public boolean preSimulation(IPathElement element) {
            if (element instanceof MethodEntering) {
                MethodEntering methodEntering = (MethodEntering) element;
                IMethodCall methodCall = methodEntering.getMethodCall();
                IModelMethod targetMethod = methodEntering.getTargetMethod();
                if (_CPP_COMPARISION_OPERATORS_SET.contains(targetMethod.getName())) {
                    ITyped targetObject = methodCall.getTargetObject();
                    ISimpleExpression[] aParameterExpressions = methodCall.getParameters();
                    // Any other shape, including a target object with two parameters, falls
                    // through to the two-parameter check below.
                    if (targetObject != null && aParameterExpressions.length == 1) {
                        if ((targetObject instanceof ILValue) && (aParameterExpressions[0] instanceof ILValue)) {
                            checkComparedIterators((ILValue) targetObject, (ILValue) aParameterExpressions[0]);
                        }
                    } else {
                        if (aParameterExpressions.length == 2 && (aParameterExpressions[0] instanceof ILValue)
                                && (aParameterExpressions[1] instanceof ILValue)) {
                            checkComparedIterators((ILValue) aParameterExpressions[0],
                                    (ILValue) aParameterExpressions[1]);
                        }
                    }

                }
            }
            return super.preSimulation(element);
        }

        /**
         * Runs after super has simulated the element, so the exit's returned iterator and
         * collection already have regions in the current state.
         */
        public void postSimulation(IPathElement element) {
            super.postSimulation(element);

            if (!(element instanceof MethodExit)) {
                return;
            }
            PathSimulationState state = getPath().getSimulationState();
            CppInvalidIteratorsComparisionRuleState ruleState = (CppInvalidIteratorsComparisionRuleState) getState();
            MethodExit methodExit = (MethodExit) element;
            IMethodCall methodCall = methodExit.getMethodCall();
            IModelMethod targetMethod = methodExit.getTargetMethod();
            IMethodDescriptor iteratorGetterDescriptor
                    = _iteratorGetterMatcher.getAssociatedObject(methodCall, targetMethod, state);
            IMethodDescriptor iteratorReturnDescriptor
                    = _iteratorReturnMatcher.getAssociatedObject(methodCall, targetMethod, state);

            // Tracking needs both models: one to find the collection and one to find the returned
            // iterator.
            if (iteratorGetterDescriptor == null || iteratorReturnDescriptor == null) {
                return;
            }

            List<ISimpleExpression> collectionElements
                    = UAffectedElement.getAffectedElements(iteratorGetterDescriptor, methodCall, ruleState);
            List<ISimpleExpression> iteratorElements
                    = UAffectedElement.getAffectedElements(iteratorReturnDescriptor, methodCall, ruleState);

            // Calls that resolve to zero or several collections or iterators are ignored.
            if (collectionElements.size() == 1 && iteratorElements.size() == 1) {
                Region collectionRegion = USimulationStateReading.getRegion(state, collectionElements.get(0));
                // A scalar region is replaced by the region it refers to, so a collection reached
                // through a reference resolves to the same region as the collection itself.
                if (collectionRegion instanceof ScalarRegion) {
                    collectionRegion = USimulationStateReading.getReferenceTarget(state, collectionRegion);
                }
                Region iteratorRegion = USimulationStateReading.getRegion(state, iteratorElements.get(0));
                if (collectionRegion == null || iteratorRegion == null) {
                    return;
                }
                // The pair layout relied on later: the k-th recorded pair puts its name and path
                // index at position k, its collection set at tracked-set index 2k and its iterator
                // set at 2k+1. For example, the second pair uses name 1, sets 2 and 3.
                ruleState._trackedCollectionNames.add(getPresentationForExpression(collectionElements.get(0)));
                // Size minus one is the position of the current exit on the path, which is later
                // used to anchor comments and important points.
                ruleState._trackedCollectionPathIndices.add(getPath().getSize() - 1);
                getState().addNewTrackedSet().add(collectionRegion);
                getState().addNewTrackedSet().add(iteratorRegion);

            }
        }

        /**
         * Returns without reporting when either iterator was never tracked, when both collection
         * sets share a region, or when both collections print the same name. Otherwise it reports
         * one violation naming both iterators and both collections.
         */
        private void checkComparedIterators(ILValue iterator0, ILValue iterator1) {
            PathSimulationState state = getPath().getSimulationState();
            CppInvalidIteratorsComparisionRuleState ruleState = (CppInvalidIteratorsComparisionRuleState) getState();
            int trackedCollectionIndex0 = findTrackedCollectionIndex(iterator0, state);
            int trackedCollectionIndex1 = findTrackedCollectionIndex(iterator1, state);
            if (trackedCollectionIndex0 == -1 || trackedCollectionIndex1 == -1) {
                return;
            }
            // Overlapping collection sets mean both iterators belong to the same collection, so
            // the comparison is valid.
            if (!Collections.disjoint(getState().getTrackedSetsArrayList().get(trackedCollectionIndex0).getContainer(),
                    getState().getTrackedSetsArrayList().get(trackedCollectionIndex1).getContainer())) {
                return;
            }
            String iterator0Message = getPresentationForExpression(iterator0);
            String iterator1Message = getPresentationForExpression(iterator1);
            // Dividing the collection set index by two gives the pair number, for example set
            // index 4 gives name index 2.
            String collection0Message = ruleState._trackedCollectionNames.get(trackedCollectionIndex0 / 2);
            String collection1Message = ruleState._trackedCollectionNames.get(trackedCollectionIndex1 / 2);
            // Distinct regions with identical printed names are treated as the same collection and
            // not reported.
            if (collection0Message.equals(collection1Message)) {
                return;
            }
            // Pattern arguments are ordered as: first iterator, second iterator, first collection,
            // second collection.
            String sMessage = UFormat.format(getDescriptor().getErrorMessagePatterns()[0],
                    new Object[] { iterator0Message, iterator1Message, collection0Message, collection1Message });
            ViolationPathComments comments = new ViolationPathComments();
            // Each comment is attached at the exit where the matching iterator was obtained.
            comments.append(ruleState._trackedCollectionPathIndices.get(trackedCollectionIndex0 / 2),
                    UFormat.format(Messages.InvalidIteratorComparisionRule_COMMENT, new Object[] { iterator0Message }));
            comments.append(ruleState._trackedCollectionPathIndices.get(trackedCollectionIndex1 / 2),
                    UFormat.format(Messages.InvalidIteratorComparisionRule_COMMENT, new Object[] { iterator1Message }));
            // The set collapses duplicates when both creation points sit at the same path index.
            Set<Integer> importantElements = new HashSet<Integer>();
            importantElements.add(ruleState._trackedCollectionPathIndices.get(trackedCollectionIndex0 / 2));
            importantElements.add(ruleState._trackedCollectionPathIndices.get(trackedCollectionIndex1 / 2));
            this.violateAndContinueFlow(sMessage, importantElements, 0, comments);

        }

        /**
         * Resolves the iterator's region in the same way as postSimulation does, then scans only
         * the iterator sets at odd indices from the newest back. It returns the index of the
         * collection set just before the matching iterator set. For example, with six sets, i
         * takes the values 5, 3 and 1, and a match at 3 returns 2. It returns -1 when the region
         * is null or no set holds it.
         */
        private int findTrackedCollectionIndex(ILValue iterator, PathSimulationState state) {
            Region region = USimulationStateReading.getRegion(state, iterator);
            if (region instanceof ScalarRegion) {
                region = USimulationStateReading.getReferenceTarget(state, region);
            }
            if (region != null) {
                ArrayList<TrackedSet> trackedSets = getState().getTrackedSetsArrayList();
                for (int i = trackedSets.size() - 1; i > 0; i -= 2) {
                    if (trackedSets.get(i).contains(region)) {
                        return i - 1;
                    }
                }
            }
            return -1;
        }

        /**
         * Strips every leading ampersand so that an address-of form prints like the variable
         * itself, for example "&it" becomes "it".
         */
        private String getPresentationForExpression(IExpression expression) {
            String sExpression = UExpressionDumper.getPresentationForExpression(getPath(), expression);
            while (sExpression.startsWith("&")) {
                sExpression = sExpression.substring(1);
            }
            return sExpression;
        }

    }

    /**
     * Rule state with two lists that run in parallel and are indexed by pair number; they stay
     * aligned only because postSimulation appends to both at once.
     */
    private class CppInvalidIteratorsComparisionRuleState extends SimulationBasedRuleEnforcer.RuleState {

        public CppInvalidIteratorsComparisionRuleState(FlowPath path,
                SimulationBasedRuleEnforcer.ITrackedSetFactory trackedSetFactory) {
            super(path, trackedSetFactory);
        }

        private java.util.List<String> _trackedCollectionNames = new ArrayList<String>();
        private java.util.List<Integer> _trackedCollectionPathIndices = new ArrayList<Integer>();

        /**
         * New list copies keep later additions on one cloned path from appearing in the other.
         */
        public IDeepCloneable deepClone(IdentityHashMap clones) throws CloneNotSupportedException {
            CppInvalidIteratorsComparisionRuleState clone = (CppInvalidIteratorsComparisionRuleState) super.deepClone(clones);
            clone._trackedCollectionNames = new ArrayList<String>(_trackedCollectionNames);
            clone._trackedCollectionPathIndices = new ArrayList<Integer>(_trackedCollectionPathIndices);
            return clone;
        }

    }

}
