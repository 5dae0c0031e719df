/*
 * Finds possible null dereferences by following regions that may hold null while a flow path is
 * simulated symbolically, and reports when such a region is dereferenced, cast with a dereference
 * flag, passed to a method that does not accept null, or checked by a not-null assertion. The
 * nested violation detector receives the simulation callbacks: before and after each path element,
 * on region assignment, on dereference, on formula facts, on assignments in loops and on array
 * allocation. Null sources are assignments of null, null arguments, null returned from inner
 * methods, configured null-returning methods, comparisons to null and arrays whose default
 * component value is null. Tracked sets are tagged with marker keys that record their origin and
 * status. Null-checker method calls add a pack of two linked sets, one for the call's result
 * variable and one for its arguments, so that the arguments can be marked checked when a later
 * branch depends on that result.
 */
package com.ellelia.flowanalysis.common.core.rules.npe;

import com.ellelia.flowanalysis.common.cfg.element.IAssert;
import com.ellelia.flowanalysis.common.cfg.element.IControlFlowElement;
import com.ellelia.flowanalysis.common.cfg.element.IIfStatement;
import com.ellelia.flowanalysis.common.cfg.element.IMethodCall;
import com.ellelia.flowanalysis.common.cfg.element.IPathElement;
import com.ellelia.flowanalysis.common.cfg.element.IReturnStatement;
import com.ellelia.flowanalysis.common.cfg.element.ISimpleAssignment;
import com.ellelia.flowanalysis.common.cfg.element.ISingleDefinition;
import com.ellelia.flowanalysis.common.cfg.element.MethodEntering;
import com.ellelia.flowanalysis.common.cfg.element.MethodExit;
import com.ellelia.flowanalysis.common.cfg.element.utils.UCfeFlags;
import com.ellelia.flowanalysis.common.cfg.expression.IExpression;
import com.ellelia.flowanalysis.common.cfg.expression.ILValue;
import com.ellelia.flowanalysis.common.cfg.expression.ISimpleExpression;
import com.ellelia.flowanalysis.common.cfg.expression.IValueProvider;
import com.ellelia.flowanalysis.common.cfg.expression.lvalue.simple.TemporaryVariable;
import com.ellelia.flowanalysis.common.cfg.expression.operator.UOperator;
import com.ellelia.flowanalysis.common.cfg.expression.operator.cast.CastOperatorExpression;
import com.ellelia.flowanalysis.common.cfg.expression.operator.type.InstanceofOperatorExpression;
import com.ellelia.flowanalysis.common.cfg.expression.operator.value.UnaryOperator;
import com.ellelia.flowanalysis.common.cfg.expression.operator.value.UnaryOperatorExpression;
import com.ellelia.flowanalysis.common.cfg.expression.value.UnknownValue;
import com.ellelia.flowanalysis.common.cfg.expression.value.Value;
import com.ellelia.flowanalysis.common.cfg.messages.UMessageFormatter;
import com.ellelia.flowanalysis.common.cfg.utils.UCfgFlags;
import com.ellelia.flowanalysis.common.core.analyser.FinishedFlowPath;
import com.ellelia.flowanalysis.common.core.analyser.FlowPath;
import com.ellelia.flowanalysis.common.core.analyser.IFlowPathElementPointer;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.AbstractSimulationState;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.ArrayRegion;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.PathSimulationState;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.Region;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.USimulationStateReading;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.facts.BinaryExpression;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.facts.BinaryExpressionFact;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.facts.Formula;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.facts.IFact;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.facts.NotEqualAssertion;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.facts.UnknownDependencyInLoop;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.internal.IMethodVariables;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.internal.RegionAssignmentInfo;
import com.ellelia.flowanalysis.common.core.rules.IMethodVisibilityThreshold;
import com.ellelia.flowanalysis.common.core.rules.IRuleDescriptor;
import com.ellelia.flowanalysis.common.core.rules.Messages;
import com.ellelia.flowanalysis.common.core.rules.RegionPropagationTraverseAllRuleEnforcer;
import com.ellelia.flowanalysis.common.core.rules.TrackedSet;
import com.ellelia.flowanalysis.common.core.rules.presentation.UExpressionDumper;
import com.ellelia.flowanalysis.common.core.rules.util.AbstractAffectedElementListener;
import com.ellelia.flowanalysis.common.core.rules.util.UAffectedElement;
import com.ellelia.flowanalysis.common.core.rules.util.ULValueConstraint;
import com.ellelia.flowanalysis.common.language.IModelGeneralType;
import com.ellelia.flowanalysis.common.language.IModelMethod;
import com.ellelia.flowanalysis.common.language.matchers.AbstractMethodMatcher;
import com.ellelia.flowanalysis.common.language.models.ILValueConstraint;
import com.ellelia.flowanalysis.common.language.models.IMethodDescriptor;
import com.ellelia.flowanalysis.common.language.models.LValueBooleanConstraint;
import com.ellelia.flowanalysis.common.language.models.ModelMethodDescriptor;
import com.ellelia.flowanalysis.common.language.models.NullCheckerModelMethodDescriptor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

//TODO: we should track list of created TrackedSets. The are may be more than 1 TrackedSet created on one CFGElement. We'd like to check if at least one of them contain known value.
// TODO: we should paint line when violation exist, so we can get know that trackedSets on the beginning of the method doesn't contain nulls. And only then check if out tracked sets contains a value of interest.
public abstract class NullPointerRuleEnforcer extends RegionPropagationTraverseAllRuleEnforcer{
    /**
     * Read from the parameters manager; when false, comparisons to null never create null sources,
     * whatever canNullCheckCanBeSourceOfNull answers.
     */
    private final boolean _bCanNullCheckCanBeSourceOfNull;
    /**
     * Matches methods whose returned value is tracked as possibly null after their MethodExit is
     * simulated.
     */
    private final AbstractMethodMatcher<ModelMethodDescriptor> _nullReturnersMatcher;
    /**
     * Matches null-checker methods; the matched descriptor supplies the result value after which
     * the call's arguments count as checked.
     */
    private final AbstractMethodMatcher<NullCheckerModelMethodDescriptor> _nullCheckersMatcher;
    /**
     * Matches methods whose affected parameters must not receive null; consulted on
     * MethodEntering.
     */
    private final AbstractMethodMatcher<IMethodDescriptor> _nullNotAcceptors;
    /**
     * Decides, for the innermost method on a call stack deeper than one frame, whether
     * comparison-based null sources are ignored.
     */
    private final IMethodVisibilityThreshold _methodVisibilityTreshold;

    /**
     * Key for the tracked set value that getOriginalCauseElement reads back as an
     * IFlowPathElementPointer to the element that caused the tracking.
     */
    public final static String CAUSE_POINTER = "CAUSE_POINTER";
    /**
     * Valueless marker added to a tracked set once it has produced a violation; such sets are no
     * longer dangerous and they make their regions safe for the current check.
     */
    final private static String REPORTED = "reported";
    /**
     * Valueless marker on both sets of a null-checker pack; sets carrying it are never returned as
     * dangerous.
     */
    final private static String NULL_CHECKERS = "NULL_CHECKERS";
    /**
     * Key of the pack set that holds the region of the variable defined by a null-checker call, or
     * of a negated temporary derived from it.
     */
    final private static String NULL_CHECKERS_DEF_VAR = "NULL_CHECKERS_DEF_VAR";
    /**
     * Key of the pack set that holds the argument regions of a null-checker call.
     */
    final private static String NULL_CHECKERS_NULL_SOURCES = "NULL_CHECKERS_NULL_SOURCES";
    /**
     * Boolean value on the result-variable set; a NOT applied to that variable flips it.
     */
    final private static String EXPECTED_VALUE = "EXPECTED_VALUE";
    /**
     * Marks a set that tracks an array allocated with null components; the set is matched only
     * through the array's subregions and has lowest priority.
     */
    final private static String EMPTY_ARRAY = "EMPTY_ARRAY";
    /**
     * Marks a set whose null sources have been checked; getDangerousTrackedSet skips such sets.
     */
    final private static String CHECKED_NULL_SOURCES = "CHECKED_NULL_SOURCES";
    /**
     * Marks sets created because a value was compared to null with == or !=.
     */
    final private static String NULL_SOURCES_CAUSE_COMPARISON_TO_NULL = "NULL_SOURCES_CAUSE_COMPARISON_TO_NULL";

    /**
     * Hook consulted only when _bCanNullCheckCanBeSourceOfNull is true; returning false keeps the
     * comparison at this element from creating a null source.
     */
    protected abstract boolean canNullCheckCanBeSourceOfNull(IPathElement element);

    /**
     * Decides whether an expression or value denotes null; used for literals, assignment values,
     * fact operands and array default values.
     */
    protected abstract boolean isNull(IExpression expr);

    /**
     * A region that refers to a target is never null. A known value that is not an UnknownValue
     * counts as possibly null. An unknown value is not null only if one of its facts is a
     * NotEqualAssertion whose second operand is null, for example after a branch on x != null.
     */
    protected boolean canBeNull(Region region, RuleState state){
        PathSimulationState simState = state.getPath().getSimulationState();
        if(USimulationStateReading.getReferenceTarget(simState, region)!=null)
            return false;
        Value value = USimulationStateReading.getRegionValue(simState, region);
        if(!(value instanceof UnknownValue))
            return true;
        Collection<IFact> facts = simState.getFacts((UnknownValue) value);
        for(IFact fact: facts){
            if(!(fact instanceof  NotEqualAssertion))
                continue;
            NotEqualAssertion notEqualAssert = (NotEqualAssertion)fact;
            if(isNull(notEqualAssert.getSecondOperand()))
                return false;
        }
        return true;
    }

    /**
     * All collaborators are created once from the parameters manager and are not changed later.
     */
    public NullPointerRuleEnforcer(NullPointerRuleParametersManager parametersManager, IRuleDescriptor descriptor) {
        super(parametersManager.getParameterizableMap(), descriptor);
        _bCanNullCheckCanBeSourceOfNull = parametersManager.canNullCheckCanBeSourceOfNull();
        _nullReturnersMatcher = parametersManager.createNullReturnersMatcher();
        _nullCheckersMatcher = parametersManager.createNullCheckersMatcher();
        _methodVisibilityTreshold = parametersManager.createMethodVisibilityTreshold();
        _nullNotAcceptors = parametersManager.createNullNotAcceptors();

    }

    /**
     * Default lets every null assignment start tracking; subclasses can narrow this per element.
     */
    protected boolean assignmentCanBeSourceOfNull(IPathElement element) {
        return true;
    }

    //to override
    protected boolean shouldReportOnNotNullAssertions(){
        // Off by default, so postSimulation skips checkNotNullAssertion unless a subclass turns it
        // on.
        return false;
    }

    //to override
    protected boolean shouldReportOnDereference(){
        // When false, both dereference and dereference-cast checks are skipped, while null sources
        // are still tracked.
        return true;
    }

    //to override
    protected abstract boolean shouldReportOnModelledParameterDerefence();

    //TODO - check if still need
    protected boolean isAssignmentInstanceOfExpression(IPathElement lastElement){
        // True only for a simple assignment whose defining expression is an instanceof test.
        if(!(lastElement instanceof ISimpleAssignment))
            return false;
        ISimpleAssignment simpleAssignment = (ISimpleAssignment)lastElement;
        IExpression expression = simpleAssignment.getDefiningExpression();
        return expression instanceof InstanceofOperatorExpression;
    }

      @Override
    protected String[] getTrackedVariableMessages(){
          // One message for the tracked variable presentation, naming the carrier of the null
          // value.
          return new String[] {Messages.NULL_VALUE_CARRIER_MESSAEGE};
    }

    @Override
    protected RegionPropagationTraverseAllVD createViolationDetector(RuleState state){
        // Each rule state gets its own detector instance, bound to this enforcer's configuration.
        return new NullPointerRuleEnforcerVD(state);
    }

    
    /**
     * Inner class, so it reads the enclosing enforcer's matchers and hooks and keeps all tracked
     * sets in the RuleState passed in.
     */
    public class NullPointerRuleEnforcerVD extends RegionPropagationTraverseAllVD{

        protected NullPointerRuleEnforcerVD(RuleState ruleState) {
            super(ruleState);
        }

        @Override
        public boolean preSimulation(IPathElement element){
            findAndMarkCheckedNullSources();
            CastOperatorExpression castOperatorExpression = findCastOperatorExpression(element);
            if(castOperatorExpression!=null)
                checkCastOperatorExpression(element.getCfgElement(), castOperatorExpression);
            return super.preSimulation(element);
        }

        @Override
        public void postSimulation(IPathElement element) {
            super.postSimulation(element);
            findAndTrackSourceOfNull(element);
            // A single definition may negate a null-checker result, which must flip the expected
            // value before any later if statement reads it.
            if(element instanceof ISingleDefinition)
                findAndUpdateExpectedValueForNullCheckerMethods((ISingleDefinition)element);
            if(element instanceof MethodEntering)
                findAndReportOnNotNullAcceptorParams((MethodEntering)element);
            // On MethodExit the defined variable already holds the call's result, so null
            // returners and null checkers can attach to its region.
            if(element instanceof MethodExit){
                MethodExit methodExit = (MethodExit)element;
                findAndTrackPotentialNullReturnedValue(methodExit);
                findAndTrackNullCheckedRegions(methodExit);
            }
            if(shouldReportOnNotNullAssertions())
                checkNotNullAssertion(element);
            if(NullPointerRuleEnforcer.this.shouldTrackPresentation())
                saveTrackedRegionInfo(element);
        }

        /**
         * Handles tmp = !x where x is tracked as a null-checker result. Each matching set is
         * cleared and then holds only tmp, with the expected value inverted. For example, a
         * checker whose expected value is true and whose result is negated gives a set on tmp with
         * the expected value false.
         */
        private void findAndUpdateExpectedValueForNullCheckerMethods(ISingleDefinition singleDefinition) {
            IExpression expression = singleDefinition.getDefiningExpression();
            ILValue definedVariable = singleDefinition.getDefinedVariable();
            if(!(definedVariable instanceof TemporaryVariable) || !(expression instanceof UnaryOperatorExpression))
                return;
            // With no region for the temporary there is nothing to track, and the existing sets
            // stay as they are.
            Region defVarRegion = USimulationStateReading.getRegion(getPath().getSimulationState(), definedVariable);
            if(defVarRegion==null)
                return;
            UnaryOperatorExpression unaryExpr = (UnaryOperatorExpression)expression;
            UnaryOperator operator = unaryExpr.getUnaryOperator();
            if(!UnaryOperator.NOT.equals(operator) || unaryExpr.getValues().length!=1)
                return;
            Region negatedTmpValue = USimulationStateReading.getRegion((AbstractSimulationState) getPath().getSimulationState(), (IExpression) unaryExpr.getValues()[0]);
            // A negated operand with no region yields an empty list, so nothing is changed.
            List<RuleState.TrackedSetPack> trackedSetPacks = (negatedTmpValue!=null)?getState().getAllTrackedSetPacks(NULL_CHECKERS_DEF_VAR, negatedTmpValue):Collections.<RuleState.TrackedSetPack>emptyList();
            for(RuleState.TrackedSetPack tsp : trackedSetPacks){
                TrackedSet trackedSet = tsp.getTrackedSet(NULL_CHECKERS_DEF_VAR);
                if(trackedSet==null)
                    continue;
                Object expectedValue = trackedSet.getValue(EXPECTED_VALUE);
                // Sets without a Boolean expected value are skipped rather than cast.
                if(!(expectedValue instanceof Boolean))
                    continue;
                boolean newExpectedValue = !(Boolean)expectedValue;
                trackedSet.clear(false);
                trackedSet.add(defVarRegion);
                trackedSet.addValue(EXPECTED_VALUE, newExpectedValue);
            }
        }

        /**
         * Only the defining expression of a single-definition CFG element is inspected; any other
         * element yields null.
         */
        private CastOperatorExpression findCastOperatorExpression(IPathElement element) {
            IControlFlowElement cfgElement = element.getCfgElement();
            if(! (cfgElement instanceof ISingleDefinition) )
                return null;
            IExpression expression = ((ISingleDefinition)cfgElement).getDefiningExpression();
            if(expression instanceof CastOperatorExpression)
            return (CastOperatorExpression) expression;
            return null;
        }

        /**
         * The first value of the cast is the operand whose region is inspected. An operand with no
         * region, such as a constant, is ignored.
         */
        private void checkCastOperatorExpression(IControlFlowElement cfgElement, CastOperatorExpression castOperatorExpression) {
            PathSimulationState simulationState = getState().getSimulationState();
            ISimpleExpression operand = castOperatorExpression.getValues()[0];
            Region region = USimulationStateReading.getRegion(simulationState, operand);
            if(region==null)
                return;
            // A cast flagged as a dereference is checked like a dereference of its operand.
            if(UCfeFlags.testFlag(cfgElement, UCfeFlags.DEREFERENCE_CAST) && shouldReportOnDereference())
                checkSuspiciousRegion(region);
             // An "as" cast removes the operand region from all tracked sets, so later uses are
             // not attributed to earlier null sources.
             if(UCfeFlags.isAsOperator(cfgElement.getFlags()))
                 getState().removeRegionFromTrackedSets(region);
        }

        /**
         * True only when the last element is a MethodExit and a null argument's position maps to
         * this region. The counts of arguments and parameter regions must match, otherwise no
         * position can be paired.
         */
        private boolean isNullPassedAsArgumentToMethod(Region region) {
            FlowPath path = getPath();
            IPathElement lastElement = path.getLastPathElement();
            if(!(lastElement instanceof MethodExit))
                return false;
            IMethodCall methodCall = ((MethodExit)lastElement).getMethodCall();
            // peekCallStackVariables is correct, because here we are after simulation of MethodEntering
            IMethodVariables variables = getPath().getSimulationState().getEnvironment().peekCallStackVariables();

            ISimpleExpression[] params = methodCall.getParameters();
            Region[] paramRegions = variables.getActualParameterRegions();
            if(params.length!=paramRegions.length)
                return false;
            // Positions are compared pairwise. For example, a call f(a, null) whose second
            // parameter region is the given region returns true at index 1.
            for(int i=0; i<params.length; i++){
                boolean bIsNullValue = isNull(params[i]);
                if(bIsNullValue && region.equals(paramRegions[i]))
                    return true;
            }
            return false;
        }

        @Override
        public void arrayAllocation(ArrayRegion arrayRegion, IValueProvider valueProvider) {
            IModelGeneralType componentType = arrayRegion.getGeneralType().getInitialComponentType();
            ISimpleExpression value = valueProvider.getValue(componentType);
            if (isNull(value)) {
                TrackedSet ts = track(arrayRegion);
                // track may return null, in which case no marker is added.
                if (ts != null)
                    ts.addEmptyValue(EMPTY_ARRAY);
            }
        }

        @Override
        public void regionDereferenced(Region region) {
            super.regionDereferenced(region);
            if(!shouldReportOnDereference())
                return;
            IPathElement lastElement = getPath().getLastPathElement();
            if(UCfeFlags.testFlag(lastElement.getCfgElement(), UCfeFlags.L_FLAG_NO_DEREF))
                return;
            if(UCfgFlags.isCodeModel(lastElement.getCfgElement().getCfg()))
                return;
            //we should ignore parameter region dereference in case when only one element in path (issue in NullParameter test).
            if(lastElement instanceof MethodExit && !shouldReportOnModelledParameterDerefence() && isItParameterRegion(region))
                return;

            // safeRegions is filled by getDangerousTrackedSet with regions covered by reported,
            // checked or null-checker sets, so the null-argument fallback does not report them
            // again.
            Set<Region> safeRegions = new HashSet<Region>();
            TrackedSet trackedSet = getDangerousTrackedSet(region, safeRegions);
            // A dangerous set reports only if the region can still be null; otherwise a null
            // literal passed straight into the region at this MethodExit still reports, with the
            // current element as cause and no set.
            if(trackedSet!=null && canBeNull(region, getState())){
               violate(region, trackedSet);
            } else  if(!safeRegions.contains(region) && isNullPassedAsArgumentToMethod(region))
                violate(region, getPath().getLastElementPointer(), null);
        }

        /**
         * Compares against the parameter regions of the innermost frame only.
         */
        private boolean isItParameterRegion(Region region) {
            IMethodVariables variables = getPath().getSimulationState().getEnvironment().peekCallStackVariables();
            Region[] paramRegions = variables.getActualParameterRegions();
            return Arrays.stream(paramRegions).anyMatch(reg->reg.equals(region));
        }

        @Override
        public void formulaFactFound(Region lhsRegion, Formula formula) {
            super.formulaFactFound(lhsRegion, formula);
            getState().clearAllTrackedSetsIfContains(lhsRegion);
            IPathElement lastPathElement = getPath().getLastPathElement();
            boolean bIsAllowedThresholdExceeded = isAllowedThresholdExceeded();
            boolean bIsSafeNullSource = !_bCanNullCheckCanBeSourceOfNull || !canNullCheckCanBeSourceOfNull(lastPathElement); // null sources in some cases treats as safe with respect to their cause values.
            // The null-comparison source is added only when null checks may act as sources and the
            // visibility threshold is not exceeded.
            if(bIsSafeNullSource || bIsAllowedThresholdExceeded)
                return;
            PathSimulationState simState = getPath().getSimulationState();
            if(formula instanceof BinaryExpressionFact){
                BinaryExpressionFact binExprFact = (BinaryExpressionFact)formula;
                BinaryExpression binExpr =  binExprFact.getExpression();
                // A null result means the operator is neither == nor !=, so no null source is
                // created.
                Boolean equalOrNotEqual = UOperator.isEqualOrNotEqual(binExpr.getOperator());
                if(equalOrNotEqual==null)
                    return;
                Value first = binExpr.getFirstOperand();
                Value second = binExpr.getSecondOperand();
                Collection<Region> possibleNullRegions = Collections.emptyList();
                // Whichever operand is null, the regions referring to the other operand are
                // tracked. For example, in p == null the regions holding p's value are tracked and
                // tagged, and findAndMarkCheckedNullSources may later mark them checked.
                if(isNull(first))
                    possibleNullRegions = simState.getReferringRegions(second);
                else  if(isNull(second))
                    possibleNullRegions = simState.getReferringRegions(first);
                // An empty region list is still passed to track; a null result skips the tag.
                TrackedSet ts = track(possibleNullRegions);
                if(ts!=null)
                    ts.addEmptyValue(NULL_SOURCES_CAUSE_COMPARISON_TO_NULL);
            }
        }

        /**
         * Asks the threshold about the last frame in the call stack, which is the innermost method
         * being simulated.
         */
        private boolean isAllowedThresholdExceeded() {
            //TODO: check the case when the begin of method should be excluded, but the method is invoked without arguments (in unit-test)
            PathSimulationState pss = getPath().getSimulationState();
            List<IMethodVariables> callStack = pss.getEnvironment().getCallsStackVariables();
            if(callStack.size()<=1) // if we have only one stack frame we shouldn't check, if threshold of CA is exceeded
                return false;
            IMethodVariables currentMethodVars = callStack.get(callStack.size()-1);
            IModelMethod modelMethod = currentMethodVars.getMethod();
            return _methodVisibilityTreshold.isAllowedThresholdExceeded(modelMethod);
        }

        @Override
        public void assignmentInLoopFound(Region lhsRegion, UnknownDependencyInLoop dependency, boolean simpleAssignment) {
            super.assignmentInLoopFound(lhsRegion, dependency, simpleAssignment);
            getState().clearAllTrackedSetsIfContains(lhsRegion);
        }

        @Override
        public void regionAssignment(Region region, Value value, RegionAssignmentInfo info) {
            // Each assignment first drops the region from every tracked set, so overwriting a null
            // with another value ends the old tracking. Only a null value that the hook allows
            // starts new tracking.
            boolean bIsAssignmentOfNullValue = isNull(value);
            getState().removeRegionFromTrackedSets(region);
            if(bIsAssignmentOfNullValue && assignmentCanBeSourceOfNull(getPath().getLastPathElement()))
                track(region);
        }

        /**
         * The two overloads handle a null return inside an inner call and null arguments on method
         * entry.
         */
        private void findAndTrackSourceOfNull(IPathElement element) {
            if(element instanceof IReturnStatement)
                findAndTrackSourceOfNull((IReturnStatement) element);
            if(element instanceof MethodEntering)
                findAndTrackSourceOfNull((MethodEntering)element);
        }

        /**
         * Needs at least two frames; in the outermost method the returned region is not followed
         * after the return.
         */
        private void findAndTrackSourceOfNull(IReturnStatement returnStatement) {
            PathSimulationState simState = getPath().getSimulationState();
            List<IMethodVariables> callStack = simState.getEnvironment().getCallsStackVariables();
            // we want to check return statements for inner methods, but we have no information about the values after returning from outer method
            if(callStack.size()==1)
                return;
            ISimpleExpression returnedValue = returnStatement.getReturnedValue();
            // Note: that's NOT the global std.return value and should be read during return statement simulation
            Region returnedRegion = callStack.get(callStack.size()-1).getReturnedRegion();
            // Only a returned expression that is null itself starts tracking; the region is the
            // one stored on the innermost frame.
            if(returnedRegion!=null && isNull(returnedValue))//Is there a case when it's a null value (not a region)?
                track(returnedRegion);
        }

        /**
         * Tracks the innermost frame's parameter regions that receive a null argument. For
         * example, entering g(null, y) tracks the first parameter region. A count mismatch tracks
         * nothing.
         */
        private void findAndTrackSourceOfNull(MethodEntering methodEntering) {
            PathSimulationState simState = getPath().getSimulationState();
            List<IMethodVariables> stackVariables = simState.getEnvironment().getCallsStackVariables();
            if(stackVariables.size()<1)
                return;
            IMethodVariables lastStackVariables = stackVariables.get(stackVariables.size()-1);
            ISimpleExpression[] parameters = methodEntering.getMethodCall().getParameters();
            Region[] paramRegions = lastStackVariables.getActualParameterRegions();
            if(paramRegions.length!=parameters.length)
                return;
            for(int i=0; i<parameters.length; i++){
                if(isNull(parameters[i]))
                    track(paramRegions[i]);
            }
        }

        //out parameter is used to track a region that is currently suspicious (for example after null check), but it's not safe to simply ignore it, because it may be used before (suppressing the previously recognized violation)
        protected TrackedSet getDangerousTrackedSet(Region region, Set<Region> outSafeRegions) {
            // Checked sources are marked again here, because this method is also reached from
            // callbacks outside preSimulation.
            findAndMarkCheckedNullSources();
            if (isSafeRegionCheckedByNullCheckerMethod(region)) { // NullChecker methods check region before any possible null source tracked set found,
                outSafeRegions.add(region);
                return null;
            }
            TrackedSet trackedEmptyArray = null;
            // Walks the list from its end to its start. The first non-array set that holds the
            // region is returned at once, while an empty-array set that matches is kept and
            // returned only if no other set matches. Because the walk keeps overwriting, the
            // matching empty-array set nearest the list start wins.
            List<TrackedSet> trackedList = getState().getTrackedSetsArrayList();
            for(int i=trackedList.size()-1; i>=0; i--){
                TrackedSet ts = trackedList.get(i);
                // Sets already marked as checked never count as dangerous and add nothing to
                // outSafeRegions.
                if(ts.containsKey(CHECKED_NULL_SOURCES))
                    continue;
                if(isDangerousNotEmptyArrayTrackedSet(ts, region, outSafeRegions))
                    return ts;
                else if(isDangerousEmptyArrayTrackedSet(ts, region)) // we have to return tracked empty array as very last dangerous element
                    trackedEmptyArray = ts;
            }
            return trackedEmptyArray;
        }

        /**
         * True only when the region belongs to a null-checker argument set that has been marked
         * checked.
         */
        private boolean isSafeRegionCheckedByNullCheckerMethod(Region region) {
            RuleState.TrackedSetPack trackedSetPack = getState().getTrackedSetPack(NULL_CHECKERS_NULL_SOURCES, region);
            if(trackedSetPack==null) // no null checker methods tracked sets found
                return false;
            TrackedSet tsWithNullSources = trackedSetPack.getTrackedSet(NULL_CHECKERS_NULL_SOURCES);
            if(tsWithNullSources==null)
                return false;
            return tsWithNullSources.containsKey(CHECKED_NULL_SOURCES);
        }


        /**
         * Plain sets are dangerous when they contain the region; empty-array sets are left to
         * isDangerousEmptyArrayTrackedSet.
         */
        private boolean isDangerousNotEmptyArrayTrackedSet(TrackedSet trackedSet, Region region, Set<Region> outSafeRegions) {
            if (trackedSet.containsKey(EMPTY_ARRAY))
                // shouldn't check empty tracked set here
                return false;
            // A set that is already reported, or that came from a null checker, makes the region
            // safe for the caller when the set holds it. This stops the same source from being reported twice.
            if (trackedSet.containsKey(REPORTED) || trackedSet.containsKey(NULL_CHECKERS)) {
                if (trackedSet.contains(region))
                    outSafeRegions.add(region);
                return false;
            }
            if (trackedSet.contains(region))
                return true;
            return false;
        }

        /**
         * An empty-array set matches only when the region's current value is null and some tracked
         * ArrayRegion has the region among its subregions, which is the case for an element read
         * from an array allocated with null components.
         */
        private boolean isDangerousEmptyArrayTrackedSet(TrackedSet trackedSet, Region region) {
            if(trackedSet.containsKey(REPORTED) || trackedSet.containsKey(NULL_CHECKERS))
                return false;
            if (!trackedSet.containsKey(EMPTY_ARRAY))
                return false;
            Value regValue = USimulationStateReading.getRegionValue(getPath().getSimulationState(), region);
            if(isNull(regValue)) {
                return trackedSet.getContainer().stream().anyMatch(tracked-> (tracked instanceof ArrayRegion && ((ArrayRegion) tracked).getSubRegions().contains(region)));
            }
            return false;
        }

        /**
         * The same decision as in regionDereferenced, except that the fallback reports when the
         * region's own value is null rather than when a null argument was passed.
         */
        private void checkSuspiciousRegion(Region region) {
            Set<Region> safeRegions = new HashSet<Region>();
            Value value = USimulationStateReading.getRegionValue(getPath().getSimulationState(), region);
            TrackedSet trackedSet = getDangerousTrackedSet(region, safeRegions);
            if (trackedSet != null && canBeNull(region, getState())) {
                violate(region, trackedSet);
            } else if (!safeRegions.contains(region) && isNull(value))
                // note: (assert!=nil ...) rule -> shouldn't check not null asserts (and so don't suppress null here too)
                violate(region, getPath().getLastElementPointer(), null);
        }

        /**
         * Like checkSuspiciousRegion, but the report is named after the expression as presented on
         * the path, and the fallback tests the expression itself for null.
         */
        private void checkSuspiciousExpression(ISimpleExpression expression, Region region) {
            Set<Region> safeRegions = new HashSet<Region>();
            TrackedSet trackedSet = getDangerousTrackedSet(region, safeRegions);
            if (trackedSet != null && canBeNull(region, getState())) {
                violate(expression, region, trackedSet);
            } else if (!safeRegions.contains(region) && isNull(expression))
                violate(expression, region, getPath().getLastElementPointer(), null);
        }

        /**
         * Runs at MethodEntering for methods matched as not accepting null. For each affected
         * parameter whose argument is presented as the literal null, a violation is reported under
         * the formatted parameter name with a 1-based index, so index 0 becomes parameter 1.
         */
        private void findAndReportOnNotNullAcceptorParams(MethodEntering methodEntering) {
            IMethodCall call = methodEntering.getMethodCall();
            // Methods without a descriptor are not null-not-acceptors, so nothing is checked.
            IMethodDescriptor descriptor = _nullNotAcceptors.getAssociatedObject(call.getTargetMethod());
            if(descriptor==null)
                return;
            ISimpleExpression[] aParams = call.getParameters();
            for(int i=0; i<aParams.length; i++){
                if(descriptor.getParameterDescriptor(i).isAffected()){
                    if (!"null".equals(UExpressionDumper.getPresentationForExpression(getPath(), aParams[i])))
                        continue;
                    String paramName = UMessageFormatter.formatParameterName(call.getTargetMethod(), i + 1);
                    violate(paramName, null, getPath().getLastElementPointer(), null);
                }
            }
            // Second pass: each affected argument expression is checked against the tracked sets,
            // and when its region refers to an array, every subregion of that array is checked as
            // well.
            UAffectedElement.invokeActionOnAffectedElement(_nullNotAcceptors, methodEntering.getMethodCall(), getState(),
                    false, new AbstractAffectedElementListener() {
                        @Override
                        public void performAction(ISimpleExpression expression, Region region) {
                            NullPointerRuleEnforcerVD.this.checkSuspiciousExpression(expression, region);
                            Region refTarget = USimulationStateReading.getReferenceTarget(NullPointerRuleEnforcerVD.this.getPath().getSimulationState(), region);
                            if(refTarget instanceof ArrayRegion)
                                checkSubRegions((ArrayRegion) refTarget);
                        }

                        private void checkSubRegions(ArrayRegion arrayRegion) {
                            Collection<Region> subRegions = arrayRegion.getSubRegions();
                            for (Region region : subRegions) {
                                NullPointerRuleEnforcerVD.this.checkSuspiciousRegion(region);
                            }
                        }
                    });
        }

        /**
         * Creates a linked pack for a matched null-checker call: one set holds the defined
         * variable's region with NULL_CHECKERS and EXPECTED_VALUE, the other holds the argument
         * regions with NULL_CHECKERS. A call without a defined variable or without any argument
         * region creates nothing.
         */
        private void findAndTrackNullCheckedRegions(MethodExit methodExit) {
            IMethodCall methodCall = methodExit.getMethodCall();
            IModelMethod method = methodCall.getTargetMethod();
            NullCheckerModelMethodDescriptor methodDesc = _nullCheckersMatcher.getMaskedAssociatedObject(method, method.getDeclaringType());
            if(methodDesc==null)
                return;
            PathSimulationState simState = getPath().getSimulationState();
            ILValue defVariable = methodCall.getDefinedVariable();
            Region defVarRegion = (defVariable!=null)?USimulationStateReading.getRegion(simState, defVariable):null;
            if(defVarRegion==null)
                return;
            List<Region> paramRegions = new ArrayList<Region>();
            // Arguments without a region, such as constants, are left out of the null-sources set.
            for( ISimpleExpression expr : methodCall.getParameters() ){
                Region paramRegion = USimulationStateReading.getRegion(simState, expr);
                if(paramRegion!=null)
                    paramRegions.add(paramRegion);
            }
            if(paramRegions.size()==0)
                return;
            boolean bExpectedValue = methodDesc.getCheckerResult(); // expected value of variable defining method call after which parameters are safe
            RuleState.TrackedSetPack trackedSetPack = getState().addNewTrackedSetPack(NULL_CHECKERS_DEF_VAR, NULL_CHECKERS_NULL_SOURCES);
            trackedSetPack.addRegion(NULL_CHECKERS_DEF_VAR, defVarRegion); // this has to be tracked set (defined by every method call). It's used to check if next null check invalidate regions from null checkers.
            trackedSetPack.addRegion(NULL_CHECKERS_NULL_SOURCES, paramRegions.toArray(new Region[paramRegions.size()])); // new tracked set (every null checker method call) has to be added
            trackedSetPack.addEmptyValueToTrackedSet(NULL_CHECKERS_DEF_VAR, NULL_CHECKERS); // this valueless key allows to check if defining variable is from null checker method
            trackedSetPack.addEmptyValueToTrackedSet(NULL_CHECKERS_NULL_SOURCES, NULL_CHECKERS); // this valueless key allows to check if defining variable is from null checker method
            trackedSetPack.addValueToTrackedSet(NULL_CHECKERS_DEF_VAR, EXPECTED_VALUE, bExpectedValue); // expected value has to contain value for defining variable
        }

        /**
         * Only asserts flagged ASSERT_NOT_NULL_METHOD are checked. The asserted value is taken as
         * the first value of the defining expression of the previous path element, which must be a
         * single definition.
         */
        private void checkNotNullAssertion(IPathElement element){
            RuleState state = getState();
            IControlFlowElement cfgElement = element.getCfgElement();
            if(!(cfgElement instanceof IAssert))
                return;
            if(!UCfeFlags.isAnyOf(cfgElement,UCfeFlags.ASSERT_NOT_NULL_METHOD))
                return;

            IControlFlowElement prevElement = state.getPath().getLastElementPointer().getPrevious().getPathElement().getCfgElement();
            if(!(prevElement  instanceof ISingleDefinition))
                return;

            ISimpleExpression expr = ((ISingleDefinition)prevElement).getDefiningExpression().getValues()[0];
            Region region = USimulationStateReading.getRegion(state.getSimulationState(), expr);
            if(region==null)
                return;

            checkSuspiciousExpression(expr, region);
        }

        /**
         * For a configured null-returning method, the region of the variable that receives the
         * result is tracked; a call whose result is not stored is ignored.
         */
        private void findAndTrackPotentialNullReturnedValue(MethodExit methodExit) {
            IMethodCall methodCall = methodExit.getMethodCall();
            if(_nullReturnersMatcher.match(methodCall.getTargetMethod())){
                PathSimulationState simState = getPath().getSimulationState();
                ILValue defVariable = methodCall.getDefinedVariable();
                Region region = (defVariable!=null)?USimulationStateReading.getRegion(simState, defVariable):null;
                if(region!=null)
                    track(region);
            }
        }

        /**
         * Returns false at the first region whose constraint holds; for an empty set it returns
         * true.
         */
        private boolean allTrackedRegionBrokeConstraint(TrackedSet trackedSet, ILValueConstraint constraint) {
            for (Region region : trackedSet) {
                boolean bIsBroken = ULValueConstraint.isConstraintBroken(getState(), region, constraint);
                if(!bIsBroken)
                    return false;
            }
            return true;
        }

        /**
         * False as soon as one region cannot be null, for example one that now refers to a target.
         */
        private boolean trackedSetCanBeSourceOfNull(TrackedSet trackedSet) {
            for (Region region : trackedSet) {
                if(!canBeNull(region, getState()))
                    return false;
            }
            return true;
        }

        /**
         * Looks up the null-checker pack whose result set holds the region of the if statement's
         * control value. The expected value becomes IS_TRUE or IS_FALSE; when every region in the
         * result set breaks that constraint, the paired argument set is returned so that the
         * caller marks it checked.
         */
        private TrackedSet getSafeTrackedSetBasedOnNullCheckers(ISimpleExpression controlValue) {
            PathSimulationState simState = getPath().getSimulationState();
            Region controlValueRegion = USimulationStateReading.getRegion(simState, controlValue);
            RuleState.TrackedSetPack trackedSetPack = controlValueRegion!=null?getState().getTrackedSetPack(NULL_CHECKERS_DEF_VAR, controlValueRegion):null;
            if(trackedSetPack==null) // no new definition from null checkers, so simply ignore it
                return null;
            TrackedSet tsWithNullCheck = trackedSetPack.getTrackedSet(NULL_CHECKERS_DEF_VAR);
            TrackedSet tsWithNullSources = trackedSetPack.getTrackedSet(NULL_CHECKERS_NULL_SOURCES);
            if(tsWithNullCheck==null || tsWithNullSources==null)
                return null;
            // An empty result set or one without an expected value makes no decision.
            if(tsWithNullCheck.getContainer().size()==0 || !tsWithNullCheck.containsKey(EXPECTED_VALUE))
                return null;
            boolean expectedValue = (Boolean)tsWithNullCheck.getValue(EXPECTED_VALUE);
            LValueBooleanConstraint booleanConstraint = expectedValue? LValueBooleanConstraint.IS_TRUE: LValueBooleanConstraint.IS_FALSE;

            if(allTrackedRegionBrokeConstraint(tsWithNullCheck, booleanConstraint))
                return tsWithNullSources;
            return null;
        }


        /**
         * Acts only right after an if statement, which is the element one before the last.
         * Comparison-caused sets in which some region can no longer be null are marked checked,
         * and the null-checker pack tied to the control value may mark its arguments checked too.
         */
        private void findAndMarkCheckedNullSources() {
            FlowPath path = getPath();
            // With fewer than two path elements there is no preceding if statement.
            IPathElement oneBeforeLastPathElement = (path.getSize()>=2)?path.getPathElementFromEnd(1):null;
            if(!(oneBeforeLastPathElement instanceof IIfStatement))
                return;
            List<TrackedSet> trackedSets = getState().getAllTrackedSetsContainedKeyValue(NULL_SOURCES_CAUSE_COMPARISON_TO_NULL);
            for (TrackedSet trackedSet : trackedSets) {
                if(!trackedSetCanBeSourceOfNull(trackedSet))
                    trackedSet.addEmptyValue(CHECKED_NULL_SOURCES);  // set with check (like "(p == nil)") to null (in boolean expression), which are isNullSafe for CA. So we are not going to report this problem for not nullable methods
            }

            ISimpleExpression controlValue = ((IIfStatement)oneBeforeLastPathElement).getControlValue();
            TrackedSet tsWithNullSources = getSafeTrackedSetBasedOnNullCheckers(controlValue);
            if(tsWithNullSources!=null)
                tsWithNullSources.addEmptyValue(CHECKED_NULL_SOURCES);
        }

        /**
         * Falls back to the last path element when the set holds no cause pointer.
         */
        private IPathElement getOriginalCauseElement(TrackedSet trackedSet) {
            Object causeValue = trackedSet.getValue(CAUSE_POINTER);
            if(!(causeValue instanceof  IFlowPathElementPointer))
                return getPath().getLastPathElement();
            return ((IFlowPathElementPointer)causeValue).getPathElement();
        }


        /**
         * Marks the set as reported before reporting, so that getDangerousTrackedSet treats it as
         * safe afterwards and the same source is not reported twice.
         */
        protected void violate(Region region, TrackedSet trackedSet){
            trackedSet.addEmptyValue(REPORTED);
            IFlowPathElementPointer causeElementPointer = getCauseElement(trackedSet);
            violate(region, causeElementPointer, trackedSet);
        }

        /**
         * The violation is named after the region's name in the current state.
         */
        private void violate(Region region, IFlowPathElementPointer causeElementPointer, TrackedSet trackedSet){
            String sExprName = USimulationStateReading.getRegionName(region, getState());
            violate(sExprName, region, causeElementPointer, trackedSet);
        }

        /**
         * Expression-named counterpart of violate(Region, TrackedSet); it also marks the set as
         * reported first.
         */
        private void violate(ISimpleExpression expression, Region causeRegion, TrackedSet trackedSet){
            trackedSet.addEmptyValue(REPORTED);
            IFlowPathElementPointer causeElementPointer = getCauseElement(trackedSet);
            violate(expression, causeRegion, causeElementPointer, trackedSet);
        }

        private void violate(ISimpleExpression expression, Region causeRegion, IFlowPathElementPointer causeElementPointer, TrackedSet trackedSet){
            String sExprName = UExpressionDumper.getPresentationForExpression(getPath(), expression);
            violate(sExprName, causeRegion, causeElementPointer, trackedSet);
        }

        /**
         * The path is cut back to its last element with a source location and cloned into a
         * FinishedFlowPath, which is then passed on with the cause for region propagation.
         */
        private void violate(String sExprName, Region causeRegion, IFlowPathElementPointer causeElementPointer, TrackedSet trackedSet){
            FlowPath path = getPath().cutPathToLastElementWithSourceLocation();
            FinishedFlowPath finishedFlowPath = new FinishedFlowPath(path.clone());

            violateAndRunRegionPropagationSimulation(finishedFlowPath, sExprName, causeRegion, causeElementPointer, trackedSet);
        }

        @Override
        protected TrackPresentationInfo buildTrackPresentationInfo(IPathElement causeElement, String sExprName, TrackedSet trackedSet){
            causeElement = (trackedSet==null)?causeElement:getOriginalCauseElement(trackedSet);
            return new TrackPresentationInfo(causeElement, sExprName);
        }
    }

}
