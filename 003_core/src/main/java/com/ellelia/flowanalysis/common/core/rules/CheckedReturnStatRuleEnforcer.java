/*
 * Enforces a statistical checked-return rule. A method that returns a primitive or pointer value
 * is taken as the start point, and the forward analysis leaves it into its callers, where each
 * call site is sorted by whether the returned value is checked, used without a check, or handed
 * on. The suspicious point matcher resets the shared statistics and records the start method; the
 * violation detector then fills those statistics while paths are built. Only after path building
 * does postBuildPaths compare the unchecked share with the uncheckedRatio parameter and report
 * unchecked call paths, each with an example of a checked call. A presentation provider labels the
 * elements of those violations.
 */
package com.ellelia.flowanalysis.common.core.rules;

import com.ellelia.flowanalysis.common.cfg.element.IControlFlowElement;
import com.ellelia.flowanalysis.common.cfg.element.IMethodCall;
import com.ellelia.flowanalysis.common.cfg.element.IPathElement;
import com.ellelia.flowanalysis.common.cfg.element.IPossibleTerminal;
import com.ellelia.flowanalysis.common.cfg.element.IReturnStatement;
import com.ellelia.flowanalysis.common.cfg.element.IScopeEnd;
import com.ellelia.flowanalysis.common.cfg.element.MethodCallPathElement;
import com.ellelia.flowanalysis.common.cfg.element.MethodEntering;
import com.ellelia.flowanalysis.common.cfg.element.MethodExit;
import com.ellelia.flowanalysis.common.cfg.expression.ILValue;
import com.ellelia.flowanalysis.common.cfg.location.SourceLocation;
import com.ellelia.flowanalysis.common.cfg.location.SourceUtil;
import com.ellelia.flowanalysis.common.cfg.utils.UControlFlowElement;
import com.ellelia.flowanalysis.common.configuration.preferences.FAGlobalProperties;
import com.ellelia.flowanalysis.common.core.analyser.AbstractPresentationProvider;
import com.ellelia.flowanalysis.common.core.analyser.ElementPresentation;
import com.ellelia.flowanalysis.common.core.analyser.FlowPath;
import com.ellelia.flowanalysis.common.core.analyser.IFlowPathElementPointer;
import com.ellelia.flowanalysis.common.core.analyser.IMethodAnalysisGuide;
import com.ellelia.flowanalysis.common.core.analyser.IMethodExitingGuide;
import com.ellelia.flowanalysis.common.core.analyser.IPresentationProvider;
import com.ellelia.flowanalysis.common.core.analyser.pathbuilder.forward.ReturnForwardEHContext;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.USimulationState;
import com.ellelia.flowanalysis.common.core.checker.FAViolation;
import com.ellelia.flowanalysis.common.core.checker.rule.CheckedReturnStatRulePostProcessor.CheckedReturnStatViolation;
import com.ellelia.flowanalysis.common.core.checker.rule.CheckedReturnStatRulePostProcessor.Data;
import com.ellelia.flowanalysis.common.core.ruleengine.IViolation;
import com.ellelia.flowanalysis.common.core.ruleengine.UViolation;
import com.ellelia.flowanalysis.common.core.ruleengine.ViolationPathComments;
import com.ellelia.flowanalysis.common.core.rules.forward.ForwardSuspiciousPointMatcher;
import com.ellelia.flowanalysis.common.core.rules.forward.ForwardViolationDetector;
import com.ellelia.flowanalysis.common.core.rules.presentation.PresentationException;
import com.ellelia.flowanalysis.common.language.IModelGeneralType;
import com.ellelia.flowanalysis.common.language.IModelMethod;
import com.ellelia.flowanalysis.common.language.models.ParameterizableMap;
import com.ellelia.flowanalysis.common.util.IStringConstants;
import com.ellelia.flowanalysis.common.util.nls.UFormat;

import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

public final class CheckedReturnStatRuleEnforcer extends CheckedReturnRuleEnforcer {
    // Paths, for which some return value is not used gets in the sp matcher, collected immediately
    // when they appear
    // But algorithm needs to know, about how much they are and which of them are violations and
    // which are not,
    // so it needs to complete it's work, before producing violations (that's why we produce
    // violations immediately after
    // PostBuildPath)
    private CheckedReturnStatSPStats _stats = null;
    /**
     * Method whose return values are being audited. It is set in preSimulation when a suspicious
     * point is matched, and the detector uses it to tell elements of the method itself from
     * elements in its callers; the messages use its name.
     */
    private IModelMethod _startMethod = null;
    /**
     * Threshold read from the "uncheckedRatio" parameter. Violations are produced only when
     * unchecked/(checked+unchecked) is strictly below it, and in improved presentation a value
     * below 1 selects the percentage form of the message.
     */
    private double _uncheckedRatio = 0;

    /**
     * Static, so each constructor call overwrites it for every instance and for the static stats
     * class, which reads it in addPossibleNotChecked.
     */
    private static boolean _isImprovedPresentation;

    public CheckedReturnStatRuleEnforcer(final ParameterizableMap parameters,
    		final IRuleDescriptor descriptor) {
        super(parameters, descriptor);
        _uncheckedRatio = parameters.getDoubleValue("uncheckedRatio");
        // Empty placeholder stats let postBuildPaths read zero counts when no suspicious point was
        // ever matched; with a not-checked count of 0 nothing is reported and _startMethod is
        // never read.
        _stats = new CheckedReturnStatSPStats(null);
        // Improved presentation is on unless legacy messages are enabled globally for this rule's
        // id.
        _isImprovedPresentation = !FAGlobalProperties.INSTANCE.isLegacyMessagesForRuleEnabled(
                descriptor.getRuleDescription().getRuleId());
    }

    @Override
    protected SuspiciousPointMatcher createSuspiciousPointMatcher(final RuleState state) {
        return new CheckedReturnStatSPMatcher(state);
    }

    @Override
    protected ViolationDetector createViolationDetector(final RuleState state) {
        return new CheckedReturnStatViolationDetector(state);
    }


    /**
     * The caller must pass a CheckedReturnStatViolation; any other IViolation fails the cast with
     * a ClassCastException.
     */
    public IPresentationProvider getPresentationProvider(final IViolation violation) {
    	final CheckedReturnStatViolation theViolation = (CheckedReturnStatViolation) violation;
        return new CheckedReturnPresentationProvider(theViolation);
    }

    /**
     * Scores how good an example a check is: 0 for no element or a check without a source
     * location, 1 when the call and the check are at different source locations, 2 when they share
     * one (the value is checked where the call is made).
     */
    private static int evaluate(final CheckedElement element) {
        if (element == null) {
            return 0;
        }
        if (element.getCheckElement().getCfgElement().getSourceLocation() == null) {
            return 0;
        }
        if (!element.getCallElement().getCfgElement().getSourceLocation()
                .equals(element.getCheckElement().getCfgElement().getSourceLocation())) {
            return 1;
        }
        return 2;
    }

    /**
     * Message for improved presentation; the element argument does not affect the text, so every
     * candidate gives the same string. With uncheckedRatio 0.2, pattern 1 gets the method name and
     * 80.0 as the checked percentage; with a ratio of 1 or more, pattern 0 gets only the name.
     */
    private String constructMessage(final CheckedElement element) {
        final StringBuffer message = new StringBuffer();
        if (_uncheckedRatio < 1) {
            message.append(UFormat.format(getDescriptor().getErrorMessagePatterns()[1], new Object[] {
                    _startMethod.getName(), Double.valueOf((1 - _uncheckedRatio) * 100.0) }));
        } else {
            message.append(UFormat.format(getDescriptor().getErrorMessagePatterns()[0],
                new Object[] { _startMethod.getName() }));
        }
        return message.toString();
    }

    /**
     * Legacy message: pattern 1 with the method name, checked count and total, then the call's
     * source reference, then the check's reference if it is elsewhere, each followed by a line
     * separator.
     */
    private String constructMessage(final CheckedElement element, final int checkedCount,
            final int notCheckedCount) {
        final StringBuffer message = new StringBuffer();

        message.append(UFormat.format(getDescriptor().getErrorMessagePatterns()[1], new Object[] {
                _startMethod.getName(), Integer.valueOf(checkedCount),
                Integer.valueOf(checkedCount + notCheckedCount) }));
        message.append(IStringConstants.LINE_SEPARATOR);

        message.append(SourceUtil.getAnnotatedSourceReference(
                element.getCallElement().getCfgElement().getSourceLocation()));
        message.append(IStringConstants.LINE_SEPARATOR);

        // When the call and the check share a location, a second reference would only repeat the
        // first, so it is left out.
        if (!element.getCallElement().getCfgElement().getSourceLocation()
                .equals(element.getCheckElement().getCfgElement().getSourceLocation())) {
            message.append(SourceUtil.getAnnotatedSourceReference(element.getCheckElement()
                    .getCfgElement().getSourceLocation()));
            message.append(IStringConstants.LINE_SEPARATOR);
        }
        return message.toString();
    }

    /**
     * Builds a violation with an extra named example path that shows one checked call next to the
     * unchecked path. Without any check element, the violation carries no comments and no named
     * paths.
     */
    private CheckedReturnStatViolation getViolationForImprovedPresentation(
            final Set<CheckedElement> bestCheckElements, final FlowPath violationPath,
            final String sMessage,
            final IPathElement pointElement, final IPathElement causeElement) {
        CheckedReturnStatViolation violation;
        if (!bestCheckElements.isEmpty()) {
            CheckedElement exampleOfCheckElement = bestCheckElements.iterator().next();
            // let's get the earliest example by source reference
            for (final CheckedElement e : bestCheckElements) {
                final String elementRef = SourceUtil.getAnnotatedSourceReference(
                        exampleOfCheckElement.getCallElement().getCfgElement().getSourceLocation());
                final String eRef = SourceUtil.getAnnotatedSourceReference(
                        e.getCallElement().getCfgElement().getSourceLocation());
                if (eRef.compareTo(elementRef) < 0) {
                    exampleOfCheckElement = e;
                }
            }
            final ViolationPathComments comments = new ViolationPathComments();
            final FlowPath examplePath;
            // Call and check at different locations: a two-element example path, with the point
            // comment on element 0 (the call) and the example-of-checking comment on element 1
            // (the check).
            if (!exampleOfCheckElement.getCallElement()
                    .getCfgElement().getSourceLocation().equals(
                            exampleOfCheckElement.getCheckElement().getCfgElement()
                                    .getSourceLocation())) {
                examplePath = new FlowPath(exampleOfCheckElement.getCallElement());
                examplePath.appendLast(exampleOfCheckElement.getCheckElement());
                comments.append(Integer.valueOf(0),
                        Messages.CHECKED_RETURN_POINT);
                comments.append(Integer.valueOf(1),
                        Messages.CHECKED_RETURN_MESSAGE_EXAMPLE_OF_CHECKING);
            } else {
                // Same location: one check element carries both comments at index 0.
                examplePath = new FlowPath(exampleOfCheckElement.getCheckElement());
                comments.append(Integer.valueOf(0),
                        Messages.CHECKED_RETURN_POINT);
                comments.append(Integer.valueOf(0),
                        Messages.CHECKED_RETURN_MESSAGE_EXAMPLE_OF_CHECKING);
            }
            // The comment keys also serve as the important points, which the presentation provider
            // marks with "!".
            violation = new CheckedReturnStatViolation(
                    violationPath, violationPath.getFirstElementPointer(), this,
                    sMessage, 'P', comments.keySet(), comments, causeElement, pointElement);
            // The example path is added before the violation path.
            violation.addNamedPath(Messages.NAMED_PATH_NAME_EXAMPLE, examplePath);
            violation.addNamedPath(Messages.NAMED_PATH_NAME_VIOLATION, violationPath);
        } else {
            violation = new CheckedReturnStatViolation(
                    violationPath, violationPath.getFirstElementPointer(), this,
                    sMessage, 'P', null, null, causeElement, pointElement);
        }
        return violation;
    }

    /**
     * Returns every checking element that has the highest evaluate score. Scores 1, 2, 2 give a
     * set of the two score-2 elements. Since bestEval starts at 0, score-0 elements are kept when
     * nothing scores higher, so the set is empty only when no call was checked.
     */
    private Set<CheckedElement> getBestCheckElements() {
        final Set<CheckedElement> bestCheckElements = new HashSet<>();
        int bestEval = 0;
        for (final CheckedElement checkedElement : _stats.getCheckingElements()) {
            final int eval = evaluate(checkedElement);
            // A higher score drops all candidates collected so far before the equality test below
            // adds the new one.
            if (eval > bestEval) {
                bestEval = eval;
                bestCheckElements.clear();
            }
            if (eval == bestEval) {
                bestCheckElements.add(checkedElement);
            }
        }
        return bestCheckElements;
    }

    /**
     * Runs after all paths are built, because the ratio needs every call site classified. super
     * runs first.
     */
    @Override
    protected void postBuildPaths() {
        super.postBuildPaths();
        // Counts are read before getNotCheckedPaths, which moves the possible entries into the
        // not-checked map; getNotCheckedCount already includes them, so the counts stay the same.
        final int checkedCount = _stats.getCheckedCount();
        final int notCheckedCount = _stats.getNotCheckedCount();
        // Example: 9 checked and 1 unchecked gives 0.1, which is reported when uncheckedRatio is
        // 0.2 but not when it is 0.1. A zero unchecked count reports nothing.
        if (notCheckedCount > 0 && notCheckedCount * 1.0 / (checkedCount + notCheckedCount) < _uncheckedRatio) {
            final Set<CheckedElement> bestCheckElements = getBestCheckElements();
            final StringBuffer message = new StringBuffer();
            // Empty only when no call was checked; the ratio is then 1.0, so this branch runs only
            // if uncheckedRatio exceeds 1.
            if (bestCheckElements.size() == 0) {
                message.append(UFormat.format(getDescriptor().getErrorMessagePatterns()[0], new Object[] {
                        _startMethod.getName(), Integer.valueOf(checkedCount),
                        Integer.valueOf(checkedCount + notCheckedCount) }));
            } else {
                String sBestMessage = null;
                // Keeping the lexicographically smallest message gives one result whatever order
                // the HashSet iterates in.
                for (final CheckedElement checkedElement : bestCheckElements) {
                    final String sNewMessage = _isImprovedPresentation
                    		? constructMessage(checkedElement)
                    		: constructMessage(checkedElement, checkedCount, notCheckedCount);
                    if ((sBestMessage == null) || (sNewMessage.compareTo(sBestMessage) < 0)) {
                        sBestMessage = sNewMessage;
                    }
                }
                message.append(sBestMessage);
            }

            final String sMessage = message.toString();

            // One violation per unchecked call path, all sharing the same message.
            for (final FlowPath violationPath : _stats.getNotCheckedPaths()) {
                final SourceLocation sourceLocation = violationPath.getLastPathElement().getCfgElement()
                        .getSourceLocation();

                // Paths ending at an element without a source location cannot be shown and are
                // skipped.
                if (sourceLocation == null) {
                    continue;
                }

                final IPathElement pointElement = violationPath.getLastPathElement();
                // The cause is the first method-call element on the path, or the path's first
                // element if there is none.
                final IPathElement causeElement = getProperElement(violationPath);

                final CheckedReturnStatViolation violation;
                // Improved violations point at the path's first element; legacy ones use the
                // violation beginning pointer.
                if (_isImprovedPresentation) {
                    violation = getViolationForImprovedPresentation(bestCheckElements, violationPath,
                            sMessage, pointElement, causeElement);
                } else {
                    violation = new CheckedReturnStatViolation(
                            violationPath, violationPath.getViolationBeginningPointer(), this,
                            sMessage, 'P', null, null, causeElement, pointElement);
                }
                // Validation may reject the violation and return null; only accepted ones reach
                // the listener, together with the method name and both counts.
                final FAViolation resultViolation = UViolation
                        .getFAViolationWithValidation(violation, this);
                if (resultViolation != null) {
                	final Data data = new Data(resultViolation,
                            _startMethod.getName(), checkedCount, notCheckedCount);
                    getListener().ruleEnforcerDataFound(getDescriptor().getRuleDescription()
                            .getRuleId(), data);
                }
            }
        }
    }

    /**
     * Scans from the start of the path so the earliest MethodCallPathElement wins.
     */
    private IPathElement getProperElement(final FlowPath flowPath) {
        for (final Iterator iterator = flowPath.iterator(); iterator.hasNext(); ) {
            final IPathElement element = (IPathElement) iterator.next();
            if (element instanceof MethodCallPathElement) {
                return element;
            }
        }
        return flowPath.getFirstPathElement();
    }

    @Override
    public boolean canBeSuspiciousPointImpl(final IPathElement element) {
        // Method entry can never be the point; only a terminal element of the method can.
        if (element instanceof MethodEntering) {
            return false;
        }

        final IControlFlowElement cfgElement = element.getCfgElement();
        final IModelGeneralType returnedType = cfgElement.getCfg().getMethod().getReturnGeneralType();

        if (UControlFlowElement.isMethodTerminal(cfgElement) && returnedType != null) {
            // Only primitive or pointer return types are audited; other types and void are
            // rejected.
            if (!(returnedType.isPrimitive() || returnedType.isPointer()) || returnedType.isVoid()) {
                return false;
            }

            final IPossibleTerminal[] aTerminals = cfgElement.getCfg().getTerminals();

            int scopeEndIndex = -1;
            int returnIndex = -1;
            // Walking backwards leaves both indices at the lowest matching position, so the
            // earliest scope end or return is chosen.
            for (int i = aTerminals.length - 1; i >= 0; i--) {
                if (aTerminals[i] instanceof IScopeEnd) {
                    scopeEndIndex = i;
                } else if (aTerminals[i] instanceof IReturnStatement) {
                    returnIndex = i;
                }
            }

            // A scope end, when present, is the single point per method; a return statement is
            // used only if the method has no scope end. This way each method starts at most one
            // analysis.
            if (scopeEndIndex != -1 && element.equals(aTerminals[scopeEndIndex])) {
                return true;
            }
            if (scopeEndIndex == -1 && returnIndex != -1 && element.equals(aTerminals[returnIndex])) {
                return true;
            }
            return false;
        }

        return false;
    }

    private final class CheckedReturnStatSPMatcher extends ForwardSuspiciousPointMatcher {
        /**
         * Set in preSimulation and read in postSimulation, so the two must run in pairs for the
         * same element.
         */
        boolean _bActivateViolationSearch = false;

        protected CheckedReturnStatSPMatcher(final RuleState ruleState) {
            super(ruleState);
        }

        public boolean preSimulation(final IPathElement element) {
            // Reset for every element so the flag never carries over from an earlier point.
            _bActivateViolationSearch = false;
            if (canBeSuspiciousPoint(element)) {
                _bActivateViolationSearch = true;
                // Each new point discards the statistics gathered for the previous one.
                _stats = new CheckedReturnStatSPStats(element);
                _startMethod = element.getCfgElement().getCfg().getMethod();
            }

            return super.preSimulation(element);
        }

        /**
         * Does not call super. It only starts the violation search, and only while the state still
         * has this matcher active.
         */
        public void postSimulation(final IPathElement element) {
            final RuleState state = getState();
            if (state.isActive(this)) {
                if (_bActivateViolationSearch) {
                    state.activateViolationSearch();
                }
            }
        }
    }

    /**
     * Classifies the start method's return value at each call site by following it forward in the
     * caller.
     */
    private final class CheckedReturnStatViolationDetector extends ForwardViolationDetector {
        private MethodExit _methodExit = null;
        private FlowPath _possibleViolationPath = null;

        protected CheckedReturnStatViolationDetector(final RuleState ruleState) {
            super(ruleState);
            // Calls are not entered. The exiting guide sends paths from the start method out to
            // unknown callers, so the detector sees caller code after the call returns.
            getPathBuildingEnvironment().setMethodAnalysisGuide(IMethodAnalysisGuide.DONT_ENTER);
            getPathBuildingEnvironment().setMethodExitingGuide(new CheckedReturnStatMethodExitingGuide());
        }

        public void postSimulation(final IPathElement element) {
            // Inside the start method nothing is classified; only the default handling runs.
            if (element.getCfgElement().getCfg().getMethod().equals(_startMethod)) {
                super.postSimulation(element);
                return;
            }
            // An empty snapshot set means no call result is being tracked, so a new MethodExit is
            // picked up only after the previous one was classified and its tracked set cleared.
            if (element instanceof MethodExit && getState().getDefaultTrackedSet()
                    .getSnapshotSet().size() == 0) {
                final MethodExit methodExit = (MethodExit) element;
                // Only returns through a return-type exception-handling context and calls with a
                // source location are counted.
                if (getPath().getForwardContext().getEHContext() instanceof ReturnForwardEHContext &&
                        methodExit.getMethodCall().getSourceLocation() != null) {
                    final ILValue definedVariable = methodExit.getMethodCall().getDefinedVariable();
                    // A call whose result is not assigned to a variable is not tracked or counted.
                    if (definedVariable != null) {
                        addTracked(USimulationState.getRegion(getSimulationContext(), definedVariable));
                        _methodExit = methodExit;
                        _possibleViolationPath = getPath().clone();
                        // The call counts as possibly unchecked until a later check, use or return
                        // of the value changes its class.
                        _stats.addPossibleNotChecked(_methodExit, _possibleViolationPath);
                    }
                } else {
                    super.postSimulation(element);
                    return;
                }

                super.postSimulation(element);
                return;
            }

            // A check takes priority over a use, and a use over being returned; the first matching
            // test decides.
            if (isTrackedRegionChecked(getState(), getSimulationContext(), element)) {
                _stats.addChecked(_methodExit, new CheckedElement(_methodExit, element), getState());
            } else if (isTrackedRegionUsed(getState(), getSimulationContext(), element)) {
                _stats.addNotChecked(_methodExit, getPath(), getState());
            } else if (isTrackedRegionReturned(getState(), getSimulationContext(), element)) {
                _stats.addUnknown(_methodExit, getState());
            }

            addAffectedToTracked(getState(), getSimulationContext(), element);

            super.postSimulation(element);
        }
    }

    // every checked call element has at most one check element associated with it, the
    // best-evaluated one
    private static final class CheckedReturnStatSPStats {
        /**
         * Keyed by the call's MethodExit, so one call site counts once per map. LinkedHashMap
         * keeps first-seen order for the reported paths.
         */
        private Map<MethodExit, CheckedElement> _checkedElements = null;
        private Map<MethodExit, FlowPath> _notCheckedElements = null;
        private Map<MethodExit, FlowPath> _possibleNotCheckedElements = null;

        /**
         * The element argument is not used; each instance starts with three empty maps.
         */
        public CheckedReturnStatSPStats(final IPathElement element) {
            _checkedElements = new LinkedHashMap<>();
            _notCheckedElements = new LinkedHashMap<>();
            _possibleNotCheckedElements = new LinkedHashMap<>();
        }

        public int getCheckedCount() {
            return _checkedElements.size();
        }

        /**
         * Calls still possibly unchecked when counting are treated as unchecked.
         */
        public int getNotCheckedCount() {
            return _notCheckedElements.size() + _possibleNotCheckedElements.size();
        }

        /**
         * A check overrides any unchecked record for the same call. Of several checks, the later
         * one is kept only if it scores strictly higher, so a tie keeps the first. Clearing the
         * tracked set lets the detector take the next call.
         */
        public void addChecked(final MethodExit methodExit, final CheckedElement checkedElement,
                final RuleState state) {
            state.getDefaultTrackedSet().clear();
            _possibleNotCheckedElements.remove(methodExit);
            _notCheckedElements.remove(methodExit);
            final CheckedElement existingCheckedElement = _checkedElements.get(methodExit);
            if (existingCheckedElement == null ||
                    evaluate(existingCheckedElement) < evaluate(checkedElement)) {
                _checkedElements.put(methodExit, checkedElement);
            }
        }

        /**
         * Ignored if the call is already checked or already has an unchecked path, so the first
         * unchecked path is the one kept and a check always wins.
         */
        public void addNotChecked(final MethodExit methodExit, final FlowPath path,
                final RuleState state) {
            state.getDefaultTrackedSet().clear();
            _possibleNotCheckedElements.remove(methodExit);
            if (!_checkedElements.containsKey(methodExit) &&
                    !_notCheckedElements.containsKey(methodExit)) {
                _notCheckedElements.put(methodExit, path.clone());
            }
        }

        /**
         * Replaces any earlier possible entry for the same call. Improved presentation stores a
         * path holding only the MethodExit; legacy stores a copy of the whole path. The tracked
         * set is not cleared here.
         */
        public void addPossibleNotChecked(final MethodExit methodExit, final FlowPath path) {
            if (_isImprovedPresentation) {
                _possibleNotCheckedElements.put(methodExit, new FlowPath(methodExit).clone());// start from methodExit
            } else {
                _possibleNotCheckedElements.put(methodExit, path.clone());
            }
        }

        /**
         * A value that is handed on is removed from the possible entries and added nowhere, so it
         * counts as neither checked nor unchecked.
         */
        public void addUnknown(final MethodExit methodExit, final RuleState state) {
            state.getDefaultTrackedSet().clear();
            _possibleNotCheckedElements.remove(methodExit);
        }

        /**
         * Copies the values into a new set; duplicates by CheckedElement equality collapse.
         */
        public Set<CheckedElement> getCheckingElements() {
            final Set<CheckedElement> checkedElements = new LinkedHashSet<>();// to preserve some
                                                                               // order
            for (final Iterator<CheckedElement> it = _checkedElements.values().iterator(); it
                    .hasNext(); ) {
                checkedElements.add(it.next());
            }
            return checkedElements;
        }

        /**
         * Mutates the stats: possible entries are moved into the not-checked map, overwriting a
         * path under the same key, and then cleared. Call it only after the counts have been read.
         */
        public Set<FlowPath> getNotCheckedPaths() {
            for (final Iterator<Map.Entry<MethodExit, FlowPath>> it = _possibleNotCheckedElements
                    .entrySet().iterator(); it.hasNext(); ) {
                final Map.Entry<MethodExit, FlowPath> entry = it.next();
                _notCheckedElements.put(entry.getKey(), entry.getValue());
            }
            _possibleNotCheckedElements.clear();
            final Set<FlowPath> notCheckedPaths = new LinkedHashSet<>();// to preserve some order
            for (final Iterator<FlowPath> it = _notCheckedElements.values().iterator(); it
                    .hasNext(); ) {
                notCheckedPaths.add(it.next());
            }
            return notCheckedPaths;
        }
    }

    private final class CheckedReturnStatMethodExitingGuide implements IMethodExitingGuide {
        /**
         * Only leaving the start method goes to an unknown call point, which is how the analysis
         * reaches the callers. No known exit is ever given.
         */
        public boolean shouldExitToUnknownCallPoint(final FlowPath path, final IModelMethod modelMethod) {
            return modelMethod.equals(_startMethod);
        }

        public IMethodCall getKnownExit(final FlowPath path, final IModelMethod modelMethod) {
            return null;
        }
    }

    /**
     * Pairs the call's MethodExit element with the element that checks its result.
     */
    private static final class CheckedElement {
        private final IPathElement _callElement;
        private final IPathElement _checkElement;

        public CheckedElement(final IPathElement callElement, final IPathElement checkElement) {
            _callElement = callElement;
            _checkElement = checkElement;
        }

        public IPathElement getCallElement() {
            return _callElement;
        }

        public IPathElement getCheckElement() {
            return _checkElement;
        }

        /**
         * Equality and hash both use the two elements, so sets treat pairs with equal elements as
         * one.
         */
        public boolean equals(final Object obj) {
            if (!(obj instanceof CheckedElement)) { return false; }
            final CheckedElement other = (CheckedElement) obj;
            return Objects.equals(_callElement, other._callElement)
                    && Objects.equals(_checkElement, other._checkElement);
        }

        public int hashCode() {
            return Objects.hash(_callElement, _checkElement);
        }
    }


    /**
     * Labels each element of a violation path and adds the example comments.
     */
    private static final class CheckedReturnPresentationProvider extends AbstractPresentationProvider {
        private final CheckedReturnStatViolation _violation;

        public CheckedReturnPresentationProvider(final CheckedReturnStatViolation violation) {
            super(violation.getPath());
            _violation = violation;
        }

        public ElementPresentation getPresentation(final IFlowPathElementPointer pathElement) {
            // Element 0 starts a new pass over a path, so the violation's counter records how many
            // path renderings have begun.
            if (pathElement.getElementNumber() == 0) {
                _violation._presentationPathCount++;
            }

            // Only odd-numbered passes show important points and comments, so alternate renderings
            // stay unannotated.
            final boolean bFirstPath = (_violation._presentationPathCount % 2 == 1);

            String sPresentation = "N"; //$NON-NLS-1$
            final IPathElement element = pathElement.getPathElement();
            // Elements without a source location get "N" and no comments.
            if (element.getCfgElement().getSourceLocation() == null) { return new ElementPresentation(
                    sPresentation, ""); }
            // Cause and point can be the same element, which is shown as "CP".
            if (element.equals(_violation.getCauseElement())) {
                if (element.equals(_violation.getPointElement())) {
                    sPresentation = "CP"; //$NON-NLS-1$ //Cause & Point
                } else {
                    sPresentation = "C"; //$NON-NLS-1$
                }
            } else if (element.equals(_violation.getPointElement())) {
                sPresentation = "P"; //$NON-NLS-1$
            } else {
                // "!" marks an important point, and only on odd passes; otherwise the label stays
                // "N".
                if (bFirstPath) {
                    if (_violation.getImportantPoints().contains(pathElement.getElementNumber())) {
                        sPresentation = "!"; //$NON-NLS-1$
                    }
                }
            }
            final ElementPresentation result = new ElementPresentation(sPresentation, ""); //$NON-NLS-1$
            if (bFirstPath) {
                final ViolationPathComments comments = _violation.getComments();
                // Violations without check examples have no comments, hence the null test.
                if (comments != null) {
                    result.appendComments(comments.get(Integer.valueOf(pathElement
                            .getElementNumber())));
                }
            }
            return result;
        }

        /**
         * No precomputation is needed; each presentation is built on request in getPresentation.
         */
        protected void calculatePresentations0() throws PresentationException {}
    }
}
