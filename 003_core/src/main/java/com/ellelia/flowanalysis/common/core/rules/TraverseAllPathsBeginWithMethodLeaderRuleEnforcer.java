/*
 * Defines an abstract forward rule enforcer whose suspicious points are method leaders. When a
 * method leader is reached while the rule state is active, the matcher makes path building stay
 * inside methods and analyse all of them, then starts violation search. Detectors built on the
 * inner detector class collect violations into one list owned by the enforcer. postBuildPaths
 * reports that list, and notifySuspiciousPointAnalysisFinished clears it. getFlowPath trims
 * leading elements off a rule state's path and renumbers important points and comments to match,
 * and the violation subclass walks a path backward to mark the elements that produced an important
 * expression.
 */
package com.ellelia.flowanalysis.common.core.rules;

import com.ellelia.flowanalysis.common.cfg.building.descriptor.LoopDescriptor;
import com.ellelia.flowanalysis.common.cfg.element.IControlFlowElement;
import com.ellelia.flowanalysis.common.cfg.element.IIfStatement;
import com.ellelia.flowanalysis.common.cfg.element.IMethodCall;
import com.ellelia.flowanalysis.common.cfg.element.IPathElement;
import com.ellelia.flowanalysis.common.cfg.element.IReturnStatement;
import com.ellelia.flowanalysis.common.cfg.element.IScopeStart;
import com.ellelia.flowanalysis.common.cfg.element.ISingleDefinition;
import com.ellelia.flowanalysis.common.cfg.element.MethodEntering;
import com.ellelia.flowanalysis.common.cfg.expression.ILValue;
import com.ellelia.flowanalysis.common.cfg.expression.IParameter;
import com.ellelia.flowanalysis.common.cfg.expression.ISimpleExpression;
import com.ellelia.flowanalysis.common.cfg.expression.scope.MethodParameterScope;
import com.ellelia.flowanalysis.common.cfg.expression.value.UnknownValue;
import com.ellelia.flowanalysis.common.cfg.expression.value.Value;
import com.ellelia.flowanalysis.common.cfg.utils.UControlFlowElement;
import com.ellelia.flowanalysis.common.core.analyser.FinishedFlowPath;
import com.ellelia.flowanalysis.common.core.analyser.FlowPath;
import com.ellelia.flowanalysis.common.core.analyser.IFlowPathElementPointer;
import com.ellelia.flowanalysis.common.core.analyser.IMethodAnalysisGuide;
import com.ellelia.flowanalysis.common.core.analyser.IMethodExitingGuide;
import com.ellelia.flowanalysis.common.core.analyser.IPresentationProvider;
import com.ellelia.flowanalysis.common.core.analyser.PredefinedPresentationProvider;
import com.ellelia.flowanalysis.common.core.analyser.loops.ULoops;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.AbstractSimulationState;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.USimulationStateReading;
import com.ellelia.flowanalysis.common.core.ruleengine.IViolation;
import com.ellelia.flowanalysis.common.core.ruleengine.Violation;
import com.ellelia.flowanalysis.common.core.ruleengine.ViolationPathComments;
import com.ellelia.flowanalysis.common.core.ruleengine.ViolationPathElementComment;
import com.ellelia.flowanalysis.common.core.ruleengine.ViolationPathElementCommentList;
import com.ellelia.flowanalysis.common.core.rules.forward.ForwardRuleEnforcer;
import com.ellelia.flowanalysis.common.core.rules.forward.ForwardSuspiciousPointMatcher;
import com.ellelia.flowanalysis.common.core.rules.forward.ForwardViolationDetector;
import com.ellelia.flowanalysis.common.core.rules.presentation.ExtraPassPresentationProvider;
import com.ellelia.flowanalysis.common.core.rules.presentation.IViolationDetectorImitator;
import com.ellelia.flowanalysis.common.core.rules.presentation.ViolationPathReducer;
import com.ellelia.flowanalysis.common.language.models.ParameterizableMap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public abstract class TraverseAllPathsBeginWithMethodLeaderRuleEnforcer extends ForwardRuleEnforcer
{

    protected TraverseAllPathsBeginWithMethodLeaderRuleEnforcer(ParameterizableMap mParameters,
                    IRuleDescriptor ruleDescriptor)
    {
        super(mParameters, ruleDescriptor);
    }

    /**
     * Violations that detectors gather during path building are reported only here, after the
     * superclass has finished building paths.
     */
    @Override
    protected void postBuildPaths()
    {
        super.postBuildPaths();
        for (IViolation vViolation : _violations) {
            reportViolation(vViolation);
        }
    }

    /**
     * Clearing here limits the list, and so the duplicate check in addUniqueViolation, to
     * violations collected since the last finished suspicious point.
     */
    @Override
    public void notifySuspiciousPointAnalysisFinished(IControlFlowElement cfgSuspiciousPoint)
    {
        super.notifySuspiciousPointAnalysisFinished(cfgSuspiciousPoint);
        _violations.clear();
    }

    /**
     * The provider gets only the violation; both other arguments are null.
     */
    @Override
    public IPresentationProvider getPresentationProvider(final IViolation violation)
    {
        return new PredefinedPresentationProvider(violation, null, null);
    }

    /**
     * Only CFG elements that are method leaders can start an analysis for this rule.
     */
    @Override
    public boolean canBeSuspiciousPointImpl(IPathElement element)
    {
        return UControlFlowElement.isMethodLeader(element.getCfgElement());
    }

    /**
     * Final, so every subclass uses the matcher that switches on the all-methods traversal below.
     */
    @Override
    protected final SuspiciousPointMatcher createSuspiciousPointMatcher(RuleState ruleState)
    {
        return new TraverseAllPathsBeginWithMethodLeaderSPMatcher(ruleState);
    }

    private final class TraverseAllPathsBeginWithMethodLeaderSPMatcher extends ForwardSuspiciousPointMatcher
    {

        protected TraverseAllPathsBeginWithMethodLeaderSPMatcher(RuleState ruleState)
        {
            super(ruleState);
        }

        /**
         * The guides change only when the element can be a suspicious point and this matcher's
         * state is active. The superclass preSimulation runs in every case, after that setup.
         */
        @Override
        public boolean preSimulation(IPathElement element)
        {
            if (TraverseAllPathsBeginWithMethodLeaderRuleEnforcer.this.canBeSuspiciousPoint(element)) {
                final RuleState state = getState();
                if (state.isActive(this)) {
                    // Both guides are set on the enforcer's path-building environment, not on this
                    // element, so they stay in effect for later path building. They are set before
                    // violation search is activated.
                    TraverseAllPathsBeginWithMethodLeaderRuleEnforcer.this.getPathBuildingEnvironment().setMethodExitingGuide(IMethodExitingGuide.DONT_EXIT);
                    TraverseAllPathsBeginWithMethodLeaderRuleEnforcer.this.getPathBuildingEnvironment().setMethodAnalysisGuide(IMethodAnalysisGuide.ALL_METHODS);
                    state.activateViolationSearch();
                }
            }
            return super.preSimulation(element);
        }
    }

    /**
     * Same as the five-argument form with no stopping element, so every element after the omitted
     * ones is copied.
     */
    protected FlowPath getFlowPath(final RuleState ruleState, final int noOfOmittedElements,
                    final Set<Integer> importantElements, final ViolationPathComments comments)
    {
        return getFlowPath(ruleState, noOfOmittedElements, importantElements, comments, null);
    }

    /**
     * With zero omitted, the whole path is cloned and importantElements and comments stay as they
     * are. Otherwise the new path starts at the element with index noOfOmittedElements, and each
     * later element is appended with its important flag and comments moved to index minus
     * noOfOmittedElements. Example with 2 omitted and important {1, 3, 4}: 1 is removed and
     * dropped, 3 becomes 1 and 4 becomes 2. Entries at or below the omitted count are removed and
     * not re-added.
     */
    protected FlowPath getFlowPath(final RuleState ruleState, final int noOfOmittedElements,
                    final Set<Integer> importantElements, final ViolationPathComments comments,
                    final IPathElement lastPathElement)
    {
        if (noOfOmittedElements == 0) {
            return ruleState.getPath().clone();
        }
        int index = 0;
        final FlowPath result = new FlowPath(
                        ruleState.getPath().getElementPointer(noOfOmittedElements).getPathElement());
        for (IFlowPathElementPointer pointer = ruleState.getPath().getFirstElementPointer(); pointer != null; pointer =
                        pointer.getNext()) {
            // remove both reports and clears the old key in one step. Indexes ascend and every new
            // key is smaller than the current index, so a shifted key is never removed again later
            // in the loop.
            boolean bImportantElement = importantElements != null ? importantElements.remove(index) : false;
            ViolationPathElementCommentList violationPathElementCommentList =
                            comments != null ? comments.remove(Integer.valueOf(index)) : null;
            if (index > noOfOmittedElements) {
                final IPathElement element = pointer.getPathElement();
                result.appendLast(element);
                if (bImportantElement) {
                    importantElements.add(index - noOfOmittedElements);
                }
                if (violationPathElementCommentList != null) {
                    for (ViolationPathElementComment comment : violationPathElementCommentList) {
                        comments.append(index - noOfOmittedElements, comment);
                    }
                }
                // When lastPathElement is given, copying stops once that element has been
                // appended, and the result ends there.
                if (lastPathElement != null && lastPathElement.equals(element)) {
                    return result;
                }
            }
            index++;
        }
        return result;
    }

    /**
     * Gives rule detectors helpers that build violations from the current rule state's path and
     * hand them on as transitions, so the flow goes on after a violation.
     */
    public class TraverseAllPathsBeginWithMethodLeaderViolationDetector extends ForwardViolationDetector
    {

        public TraverseAllPathsBeginWithMethodLeaderViolationDetector(RuleState ruleState)
        {
            super(ruleState);
        }

        /**
         * Compares with equals against every violation in the enforcer's shared list, one by one.
         */
        private boolean isSimilarViolationReported(IViolation violation)
        {
            for (IViolation reportedViolation : _violations) {
                if (reportedViolation.equals(violation)) {
                    return true;
                }
            }
            return false;
        }

        /**
         * Adds without the duplicate check that addUniqueViolation makes.
         */
        protected void addViolation(IViolation violation)
        {
            _violations.add(violation);
        }

        protected void addUniqueViolation(IViolation violation)
        {
            if (!isSimilarViolationReported(violation)) {
                _violations.add(violation);
            }
        }

        /**
         * Processing goes on unless the instruction is canceling, so that further violations can be found.
         */
        @Override
        public boolean shouldProcessFurther()
        {
            return !isCancelingInstruction();
        }

        /**
         * Wraps the trimmed rule-state path as a finished path. No important points or comments
         * are renumbered.
         */
        protected FinishedFlowPath getPath(int noOfOmittedElements)
        {
            return new FinishedFlowPath(TraverseAllPathsBeginWithMethodLeaderRuleEnforcer.this.getFlowPath(getState(), noOfOmittedElements, null, null));
        }

        /**
         * importantElements and comments are renumbered in place by getFlowPath, so callers see
         * indexes relative to the trimmed path afterwards.
         */
        protected FinishedFlowPath getPath(int noOfOmittedElements, Set<Integer> importantElements,
                        ViolationPathComments comments)
        {
            return new FinishedFlowPath(TraverseAllPathsBeginWithMethodLeaderRuleEnforcer.this.getFlowPath(getState(), noOfOmittedElements, importantElements, comments));
        }

        /**
         * The violation type is picked in priority order. A non-null expression gives the subclass
         * that derives important points by walking the path, otherwise non-null important points
         * give the subclass that takes them as given, and otherwise a plain Violation is made. The
         * beginning pointer always comes from the finished path.
         */
        protected Violation createViolation(String sErrorMessagePattern, ISimpleExpression importantExpression,
                        Set<Integer> importantPoints, FinishedFlowPath path, ViolationPathComments comments)
        {
            Violation v;
            if (importantExpression != null) {
                v = new TraverseAllPathsBeginWithMethodLeaderViolation(path, path.getFlowPath().getViolationBeginningPointer(),
                                        TraverseAllPathsBeginWithMethodLeaderRuleEnforcer.this, sErrorMessagePattern, 'P',
                                        importantExpression, comments);
            } else if (importantPoints != null) {
                v = new TraverseAllPathsBeginWithMethodLeaderViolation(path, path.getFlowPath().getViolationBeginningPointer(),
                                        TraverseAllPathsBeginWithMethodLeaderRuleEnforcer.this, sErrorMessagePattern, 'P',
                                        importantPoints, comments);
            } else {
                v = new Violation(path, path.getFlowPath().getViolationBeginningPointer(),
                                        TraverseAllPathsBeginWithMethodLeaderRuleEnforcer.this, sErrorMessagePattern, 'P');
            }
            return v;
        }

        /**
         * Uses the untrimmed path, because getPath(0) clones the whole rule-state path.
         */
        protected Violation createViolation(String sErrorMessagePattern, ISimpleExpression importantExpression)
        {
            return createViolation(sErrorMessagePattern, importantExpression, null, getPath(0), null);
        }

        protected Violation createViolation(String sErrorMessagePattern)
        {
            return createViolation(sErrorMessagePattern, (ISimpleExpression)null);
        }

        protected void violateAndContinueFlow(String sErrorMessagePattern, ISimpleExpression importantExpression,
                        Set<Integer> importantPoints, FinishedFlowPath path, ViolationPathComments comments)
        {
            violateAndContinueFlow(
                            createViolation(sErrorMessagePattern, importantExpression, importantPoints, path, comments));
        }

        /**
         * The depth is the size of the detector's current path at the moment of the violation. The
         * violation is then passed on wrapped in a transition rather than stored in the shared
         * list.
         */
        protected void violateAndContinueFlow(Violation violation)
        {
            violation.setViolationDepth(getPath().getSize());
            violateAndContinue(new TraverseAllPathsBeginWithMethodLeaderViolationTransition(getState(), violation));
        }

        protected void violateAndContinueFlow(String sErrorMessagePattern, ISimpleExpression importantExpression)
        {
            violateAndContinueFlow(sErrorMessagePattern, importantExpression, null, getPath(0), null);
        }

        /**
         * getPath(0, ...) clones the path and leaves importantPoints unchanged, so the points must
         * already index the full path.
         */
        protected void violateAndContinueFlow(String sErrorMessagePattern, Set<Integer> importantPoints)
        {
            violateAndContinueFlow(sErrorMessagePattern, null, importantPoints, getPath(0, importantPoints, null),
                            null);
        }

        protected void violateAndContinueFlow(String sErrorMessagePattern)
        {
            violateAndContinueFlow(sErrorMessagePattern, (ISimpleExpression)null);
        }

        /**
         * Every commented index also becomes an important point. comments must not be null, since
         * its key set is read. With zero omitted elements, the keys are used as they are.
         */
        protected void violateAndContinueFlow(String sErrorMessagePattern, ViolationPathComments comments)
        {
            Set<Integer> importantPoints = new HashSet<Integer>();
            for (Integer key : comments.keySet()) {
                importantPoints.add(key);
            }
            violateAndContinueFlow(sErrorMessagePattern, importantPoints, 0, comments);
        }

        protected void violateAndContinueFlow(String sErrorMessagePattern, int noOfOmittedElements)
        {
            violateAndContinueFlow(sErrorMessagePattern, null, null, getPath(noOfOmittedElements), null);
        }

        /**
         * getPath runs before the outer call, so importantPoints and comments are already shifted
         * to the trimmed path when the violation receives them.
         */
        protected void violateAndContinueFlow(String sErrorMessagePattern, Set<Integer> importantPoints,
                        int noOfOmittedElements, ViolationPathComments comments)
        {
            violateAndContinueFlow(sErrorMessagePattern, null, importantPoints,
                            getPath(noOfOmittedElements, importantPoints, comments), comments);
        }

        /**
         * Only comments are renumbered here. The important points come later from the expression,
         * through the violation subclass's backward walk.
         */
        protected void violateAndContinueFlow(String sErrorMessagePattern, ISimpleExpression importantExpression,
                        int noOfOmittedElements, ViolationPathComments comments)
        {
            violateAndContinueFlow(sErrorMessagePattern, importantExpression, null,
                            getPath(noOfOmittedElements, null, comments), comments);
        }
    }

    /**
     * Builds a violation in a separate pass. The path is optionally reduced with the imitator,
     * then ExtraPassPresentationProvider fills fresh important points and comments for the
     * resulting path, and both go into the violation.
     */
    protected TraverseAllPathsBeginWithMethodLeaderViolation createViolation(SimulationBasedRuleEnforcer ruleEnforcer,
                    boolean bReduce, IViolationDetectorImitator imitator, ISimpleExpression importantExpression,
                    String sErrorMessagePattern, FlowPath path)
    {
        // Read before any reduction, so the depth reflects the full path even when the stored path
        // is shorter.
        int iViolationDepth = path.getSize();
        final FlowPath newPath;
        if (bReduce) {
            ViolationPathReducer reducer = new ViolationPathReducer(imitator, getPathBuildingEnvironment());
            newPath = reducer.reduce(path, null, null);
        } else {
            newPath = path.clone();
        }

        final Set<Integer> importantPoints = new HashSet<Integer>();
        final ViolationPathComments violationPathComments = new ViolationPathComments();
        ExtraPassPresentationProvider p = new ExtraPassPresentationProvider();
        p.analyzePath(getPathBuildingEnvironment(), newPath, importantExpression, ruleEnforcer, importantPoints,
                        violationPathComments);
        
        FinishedFlowPath finishedPath = new FinishedFlowPath(newPath);
        
        final TraverseAllPathsBeginWithMethodLeaderViolation result = new TraverseAllPathsBeginWithMethodLeaderViolation(finishedPath, finishedPath.getFlowPath().getViolationBeginningPointer(),
                        ruleEnforcer, sErrorMessagePattern, 'P', importantPoints,
                        violationPathComments);
        result.setViolationDepth(iViolationDepth);
        return result;
    }
    
    /**
     * A violation whose important points are either given or derived from one important expression
     * by tracing backward through the path.
     */
    protected final class TraverseAllPathsBeginWithMethodLeaderViolation extends Violation
    {
        private static final long serialVersionUID = 1L;
        
        /**
         * The superclass gets null important points. analyzePath then adds them, so it must run
         * after the super call.
         */
        public TraverseAllPathsBeginWithMethodLeaderViolation(FinishedFlowPath path,
                        IFlowPathElementPointer beginningPointer, IRuleEnforcer ruleEnforcer, String sErrorMessagePattern,
                        final char cLocationDescriptorType, ISimpleExpression importantExpression, ViolationPathComments comments)
        {
            super(path, beginningPointer, ruleEnforcer, sErrorMessagePattern, cLocationDescriptorType, (Set<Integer>)null, comments);
            analyzePath(path.getFlowPath(), importantExpression);
        }

        public TraverseAllPathsBeginWithMethodLeaderViolation(FinishedFlowPath path,
                        IFlowPathElementPointer beginningPointer, IRuleEnforcer ruleEnforcer, String sErrorMessagePattern,
                        final char cLocationDescriptorType, final Set<Integer> importantPoints)
        {
            super(path, beginningPointer, ruleEnforcer, sErrorMessagePattern, cLocationDescriptorType, importantPoints, null);
        }

        public TraverseAllPathsBeginWithMethodLeaderViolation(FinishedFlowPath path,
                        IFlowPathElementPointer beginningPointer, IRuleEnforcer ruleEnforcer, String sErrorMessagePattern,
                        final char cLocationDescriptorType, final Set<Integer> importantPoints,
                        ViolationPathComments comments)
        {
            super(path, beginningPointer, ruleEnforcer, sErrorMessagePattern, cLocationDescriptorType, importantPoints, comments);
        }

        /**
         * Walks from the last element backward and keeps a set of expressions whose definitions
         * matter. A non-call definition of a tracked variable is marked, and the variable is
         * replaced by the values it reads. A call definition instead records the call target, so
         * the next return statement met going backward, inside the callee, is marked and its
         * returned value tracked. A parameter scope start records tracked parameters with their
         * positions, which are mapped to the caller's arguments at the element just before it.
         */
        private void analyzePath(FlowPath path, ISimpleExpression importantExpression)
        {
            Set<ISimpleExpression> importantExpressions = new HashSet<ISimpleExpression>();
            Map<ILValue, Integer> acMethodParameters = new HashMap<ILValue, Integer>();
            String sLastCalledMethod = null;
            IFlowPathElementPointer pointer = path.getLastElementPointer();
            importantExpressions.add(importantExpression);
            while (pointer != null) {
                IPathElement element = pointer.getPathElement();
                // Recorded parameters are checked only at the element directly before the scope
                // start. The map is cleared afterwards whether or not that element was a
                // MethodEntering.
                if (acMethodParameters.size() > 0) {
                    if (element instanceof MethodEntering) {
                        MethodEntering elementOfInterest = (MethodEntering)element;
                        ISimpleExpression[] parameters = elementOfInterest.getMethodCall().getParameters();
                        Iterator<Map.Entry<ILValue, Integer>> iter = acMethodParameters.entrySet().iterator();
                        while (iter.hasNext()) {
                            Map.Entry<ILValue, Integer> entry = iter.next();
                            importantExpressions.remove(entry.getKey());
                            // Arguments that are not an ILValue are dropped, so tracking stops at
                            // them.
                            if (parameters[entry.getValue()] instanceof ILValue) {
                                importantExpressions.add((ILValue)parameters[entry.getValue()]);
                            }
                        }
                    }
                    acMethodParameters.clear();
                }
                IControlFlowElement cfgElement = element.getCfgElement();
                if (cfgElement instanceof ISingleDefinition) {
                    ISingleDefinition elementOfInterest = (ISingleDefinition)cfgElement;
                    ILValue definedVar = elementOfInterest.getDefinedVariable();
                    if (definedVar != null && importantExpressions.contains(definedVar)) {
                        addImportantPoint(pointer.getElementNumber());
                        importantExpressions.remove(definedVar);
                        // A method call's result is not traced through its arguments; it is traced
                        // through the callee's return handled below.
                        if (!(cfgElement instanceof IMethodCall)) {
                            for (ISimpleExpression expression : elementOfInterest.getAccessedValues()) {
                                importantExpressions.add(expression);
                            }
                        } else {
                            // Only whether a name was stored matters here. The returned value is
                            // tracked from the next return statement met going backward.
                            sLastCalledMethod = ((IMethodCall)cfgElement).getTargetMethod().toString();
                        }
                    }
                } else if (element instanceof IScopeStart) {
                    IScopeStart elementOfInterest = (IScopeStart)element;
                    if (elementOfInterest.getScope() instanceof MethodParameterScope) {
                        MethodParameterScope scope = (MethodParameterScope)elementOfInterest.getScope();
                        int iPos = 0;
                        for (IParameter parameter : scope.getParameters()) {
                            if (importantExpressions.contains(parameter)) {
                                acMethodParameters.put((ILValue)parameter, iPos);
                            }
                            iPos++;
                        }
                    }
                } else if (element instanceof IReturnStatement) {
                    // Example: tracking y at y = f(z) marks that element, removes y and records f.
                    // Walking backward, the first return statement reached is then marked, and its
                    // value is tracked instead of z.
                    if (sLastCalledMethod != null) {
                        addImportantPoint(pointer.getElementNumber());
                        importantExpressions.add(((IReturnStatement)element).getReturnedValue());
                        sLastCalledMethod = null;
                    }
                }
                pointer = pointer.getPrevious();
            }
            
            // Guarantees at least one important point for a violation with an expression. If no
            // definition was matched, the last element is marked.
            if (importantExpression != null && getImportantPoints().isEmpty()) {
                addImportantPoint(path.getLastElementPointer().getElementNumber());
            }
        }
    }
    
    /**
     * Remembers whether a loop was left without entering it. That is, whether its header was
     * reached with no finished iterations and an unknown condition, and the path then took the
     * header's else branch.
     */
    protected class TraverseAllPathsBeginWithMethodLeaderRuleState extends RuleState
    {
        private IIfStatement _loopIfStatement = null;
        private boolean _bWasThereNotEnteredLoop = false;

        public TraverseAllPathsBeginWithMethodLeaderRuleState(FlowPath path, ITrackedSetFactory trackedSetFactory)
        {
            super(path, trackedSetFactory);
        }

        /**
         * The else check runs before the remembered header is reset. This means only the element
         * directly after that header can set the flag, and once set it stays true for this state.
         */
        protected void simulate(IPathElement element)
        {
            if (_loopIfStatement != null && element.equals(_loopIfStatement.getElseFlowElement())) {
                _bWasThereNotEnteredLoop = true;
            }
            
            _loopIfStatement = null;
            LoopDescriptor loopDescriptor = element.getCfgElement().getLoopDescriptor();
            if (loopDescriptor != null && element.equals(loopDescriptor.getLoopHeader())) {
                // Only a header met before any completed iteration can count as a loop that was
                // not entered.
                int iAlreadyDoneIterations = ULoops.getAlreadyDoneIterations(getPath().getSimulationContext(), loopDescriptor);
                if (iAlreadyDoneIterations == 0) {
                    // The element at a loop header is cast to IIfStatement here, so a header of
                    // another type would throw ClassCastException.
                    Value conditionValue = USimulationStateReading.getValue((AbstractSimulationState)getPath().getSimulationState(),
                                    ((IIfStatement)element).getControlValue());
                    // A known condition fixes the branch by itself, so only a header with an
                    // unknown condition is remembered.
                    if (conditionValue instanceof UnknownValue) {
                        _loopIfStatement = (IIfStatement)element;
                    }
                }
            }
        }

        protected boolean wasThereNotEnteredLoop()
        {
            return _bWasThereNotEnteredLoop;
        }
    }    

    /**
     * Carries a violation made by a detector and installs it into rule-state results when the
     * transition is applied.
     */
    protected class TraverseAllPathsBeginWithMethodLeaderViolationTransition extends RuleListener.ViolationTransition
    {
        private static final long serialVersionUID = 1L;
        private final Violation _violation;

        protected TraverseAllPathsBeginWithMethodLeaderViolationTransition(RuleState ruleState, Violation violation)
        {
            super(ruleState, TraverseAllPathsBeginWithMethodLeaderRuleEnforcer.this);
            _violation = violation;
        }

        @Override
        public void apply(RuleState ruleState)
        {
            // The violation is first set on the state passed in. It is then copied from that
            // state's result to this transition's own state, when it has one.
            ruleState.getRuleListener().getViolationCheckResult().setViolation(_violation);

            final RuleState state = getState();
            if (state != null) {
                state.getRuleListener().getViolationCheckResult()
                                .setViolation(
                                                (Violation)ruleState.getRuleListener()
                                                                .getViolationCheckResult()
                                                                .getViolation());
            }
        }

        /**
         * Returns the raw message pattern, with nothing filled in.
         */
        @Override
        protected String getErrorMessage()
        {
            return _violation.getErrorMessagePattern();
        }
    }
    
    /**
     * One list per enforcer instance. The non-static detector inner class writes to it,
     * postBuildPaths reports it and notifySuspiciousPointAnalysisFinished empties it.
     */
    private List<IViolation> _violations = new ArrayList<IViolation>();

}
