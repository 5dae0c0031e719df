/*
 * Finds conditionals, including dummy conditionals attached to definitions that have no real
 * conditional, that take a single constant value during path simulation from one suspicious point.
 * As paths are simulated, the nested detector fills _possibleEvaluations with each constant a
 * conditional evaluates to, plus a path that produced it. It also marks conditionals met while the
 * lock depth is positive. After path building, postBuildPaths reports conditionals with exactly
 * one recorded value that are neither on cancelled paths nor inside locks, and passes them to the
 * listener as one Data object keyed by the path beginning. The evaluation and index sets are then
 * cleared when that suspicious point finishes, and a nested path listener counts finished and
 * cancelled paths in a static tally, logging them for the methods picked in the debug options.
 */
package com.ellelia.flowanalysis.common.core.rules;

import com.ellelia.flowanalysis.common.cfg.element.IAcquireLockElement;
import com.ellelia.flowanalysis.common.cfg.element.IConditional;
import com.ellelia.flowanalysis.common.cfg.element.IControlFlowElement;
import com.ellelia.flowanalysis.common.cfg.element.IIfStatement;
import com.ellelia.flowanalysis.common.cfg.element.IPathElement;
import com.ellelia.flowanalysis.common.cfg.element.IReleaseLockElement;
import com.ellelia.flowanalysis.common.cfg.element.ISwitchStatement;
import com.ellelia.flowanalysis.common.cfg.expression.constant.PrimitiveConstant;
import com.ellelia.flowanalysis.common.configuration.preferences.FALoggingOptions;
import com.ellelia.flowanalysis.common.core.analyser.FinishedFlowPath;
import com.ellelia.flowanalysis.common.core.analyser.FlowPath;
import com.ellelia.flowanalysis.common.core.analyser.IPathBuilderListener;
import com.ellelia.flowanalysis.common.core.analyser.IPathGrowthListener;
import com.ellelia.flowanalysis.common.core.analyser.PathBuildingInstruction;
import com.ellelia.flowanalysis.common.core.checker.FAViolation;
import com.ellelia.flowanalysis.common.core.ruleengine.UViolation;
import com.ellelia.flowanalysis.common.core.ruleengine.Violation;
import com.ellelia.flowanalysis.common.core.rules.util.AlwaysSameValueUtil;
import com.ellelia.flowanalysis.common.language.models.ParameterizableMap;
import com.ellelia.flowanalysis.common.util.IStringConstants;
import com.ellelia.flowanalysis.common.util.logger.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class AlwaysSameValueFullFlowRuleEnforcer extends UnnecessaryConditionRuleEnforcer {
    /**
     * Rule switches read once from the parameters; these two are unboxed without a null check, so
     * their parameters are expected to be present.
     */
    private final boolean _bViolateOnInnerConditions;
    private final boolean _bViolateOnConstantCondition;
    private final boolean _bViolateOnInfiniteLoops;
    private final boolean _bViolateOnDoWhileFalseLoops;
    private final boolean _bViolateOnNoIf;

    /**
     * Set by each new detector and read by the path listener, so logging follows the method of the
     * most recently created detector.
     */
    private boolean _bShouldLogPath = false;

    /**
     * CFG element indices that may be reported, filled on the first element of a path and cleared
     * per suspicious point.
     */
    private Set<Integer> _possibleViolateElementIndices = new HashSet<Integer>();
    /**
     * For each conditional, one path per distinct constant it evaluated to; a later path with the
     * same constant may replace the earlier one, depending on AlwaysSameValueUtil.simulate.
     */
    private Map<IConditional, Map<PrimitiveConstant, FlowPath>> _possibleEvaluations = new HashMap<IConditional, Map<PrimitiveConstant, FlowPath>>();
    private NotifyCancelledPathsWithLoggingPathBuilderListener _pathBuilderListener = new NotifyCancelledPathsWithLoggingPathBuilderListener();
    /**
     * Definition element to its dummy conditional, used by postSimulation; unlike the two sets
     * above it is not cleared per suspicious point.
     */
    private Map<IControlFlowElement, AlwaysSameValueDummyConditional> _definitionsWithoutConditional = new HashMap<IControlFlowElement, AlwaysSameValueDummyConditional>();

    public AlwaysSameValueFullFlowRuleEnforcer(ParameterizableMap parameters, IRuleDescriptor descriptor) {
        super(parameters, descriptor);

        _bViolateOnInnerConditions = parameters.getBooleanValue("violateOnInnerConditions"); //$NON-NLS-1$
        // An absent violateOnConstantCondition parameter counts as false.
        _bViolateOnConstantCondition = parameters.getBooleanValue("violateOnConstantCondition") != null ? parameters.getBooleanValue("violateOnConstantCondition") : false; //$NON-NLS-1$ //$NON-NLS-2$
        // Parsed as (constant && except != null) ? !except : false, so with
        // violateOnConstantCondition true and exceptInfiniteLoops false the flag is true, and it
        // is false if either is missing or the except value is true; the next line follows the
        // same rule.
        _bViolateOnInfiniteLoops = _bViolateOnConstantCondition && parameters.getBooleanValue("exceptInfiniteLoops") != null ? !parameters.getBooleanValue("exceptInfiniteLoops") : false; //$NON-NLS-1$ //$NON-NLS-2$
        _bViolateOnDoWhileFalseLoops = _bViolateOnConstantCondition && parameters.getBooleanValue("exceptDoWhileFalseLoops") != null ? !parameters.getBooleanValue("exceptDoWhileFalseLoops") : false; //$NON-NLS-1$ //$NON-NLS-2$
        _bViolateOnNoIf = parameters.getBooleanValue("violateOnNoIf"); //$NON-NLS-1$
    }

    @Override
    protected ViolationDetector createViolationDetector(RuleState state) {
        return new AlwaysSameValueViolationDetector(state);
    }

    @Override
    public IPathBuilderListener getPathBuilderListener() {
        return _pathBuilderListener;
    }

    @Override
    protected RuleState createRuleState(FlowPath startingPath, ITrackedSetFactory trackedSetFactory) {
        return new AlwaysSameValueRuleState(startingPath, trackedSetFactory);
    }

    @SuppressWarnings("boxing")
    @Override
    protected void postBuildPaths() {

        // The superclass runs first so its cancelled-path and lock sets are complete before they
        // are read below.
        super.postBuildPaths();

        Set<IControlFlowElement> elementsWithCancelledPaths = getElementsWithCancelledPaths();
        Set<IConditional> conditionalsInsideLocks = getConditionalsInsideLocks();

        List<AlwaysSameValueRuleEnforcerData.ViolationData> violations = new ArrayList<AlwaysSameValueRuleEnforcerData.ViolationData>();
        for (Map.Entry<IConditional, Map<PrimitiveConstant, FlowPath>> entry : _possibleEvaluations.entrySet()) {
            lookForViolations(entry.getKey(), entry.getValue(), elementsWithCancelledPaths, conditionalsInsideLocks, violations);
        }

        // All violations of this run are grouped under the element where the paths begin.
        final AlwaysSameValueRuleEnforcerData.Data data = new AlwaysSameValueRuleEnforcerData.Data(getPathBeginning(), violations);
        getListener().ruleEnforcerDataFound(getDescriptor().getRuleDescription().getRuleId(), data);
    }

    @Override
    public void notifySuspiciousPointAnalysisFinished(IControlFlowElement suspiciousPoint) {
        super.notifySuspiciousPointAnalysisFinished(suspiciousPoint);
        // Resets per-point results so evaluations from one suspicious point never mix with the
        // next.
        _possibleEvaluations.clear();
        _possibleViolateElementIndices.clear();
    }

    private void lookForViolations(IConditional conditional, Map<PrimitiveConstant, FlowPath> values, Set<IControlFlowElement> elementsWithCancelledPaths, Set<IConditional> conditionalsInsideLocks,
            List<AlwaysSameValueRuleEnforcerData.ViolationData> violations) {
        // a conditional evaluated to exactly one value on all fully built paths
        if (values.size() == 1 && !elementsWithCancelledPaths.contains(conditional) && !conditionalsInsideLocks.contains(conditional)) {
            // The map holds exactly one entry here, so the first entry is the only value and path.
            Map.Entry<PrimitiveConstant, FlowPath> entry = values.entrySet().iterator().next();
            FlowPath violationPath = entry.getValue();

            AlwaysSameValueRuleEnforcerData.ViolationData violationData = new AlwaysSameValueRuleEnforcerData.ViolationData();
            final String sMessage = AlwaysSameValueUtil.getMessage(conditional, violationPath, entry.getKey(), getDescriptor().getErrorMessagePatterns(), violationData);

            // A null message means AlwaysSameValueUtil decided this case is not reported.
            if (sMessage != null) {
                Violation violation = createViolation(this, false, null, conditional.getControlValue(), sMessage, violationPath);

                // Validation may reject the violation and return null, in which case nothing is
                // added.
                FAViolation resultViolation = UViolation.getFAViolationWithValidation(violation, this);

                if (resultViolation != null) {
                    violationData.setViolation(resultViolation);
                    violations.add(violationData);
                }
            }
        }
    }

    /**
     * Returns true only when debug path logging is on and the analysed method's name exactly
     * equals one of the configured names.
     */
    private boolean shouldLogPath() {
        if (!FALoggingOptions.INSTANCE.isDebugPathsLogging()) {
            return false;
        }

        String[] asMethods = FALoggingOptions.INSTANCE.getMethodsForDebugPathsLogging();

        // A configured list holding a single empty string, such as one split from an empty
        // setting, means no method is selected.
        if (asMethods.length == 1 && asMethods[0].length() == 0) {
            return false;
        }

        String sMethodName = getPathBeginning().getCfgElement().getCfg().getMethod().getName();

        for (String sMethod : asMethods) {
            if (sMethodName.equals(sMethod)) {
                return true;
            }
        }

        return false;
    }

    private final class AlwaysSameValueViolationDetector extends UnnecessaryConditionViolationDetector {

        protected AlwaysSameValueViolationDetector(RuleState ruleState) {
            super(ruleState);
            // Evaluated each time a detector is created, so it reflects the method at this
            // detector's path beginning.
            _bShouldLogPath = shouldLogPath();
            if (_bShouldLogPath) {
                Logger.INSTANCE.info("Logging is on for method " + getPathBeginning().getCfgElement().getCfg().getMethod().getName()); //$NON-NLS-1$
            }
        }

        @Override
        public boolean preSimulation(IPathElement element) {
            // A path of size one is at its starting element, so the candidate conditionals for the
            // whole CFG are computed then.
            if (getPath().getSize() == 1) {
                final Map<IConditional, Set<Integer>> conditionsMap = AlwaysSameValueUtil.getMainConditionsMap(element.getCfgElement().getCfg(), _bViolateOnInfiniteLoops, _bViolateOnDoWhileFalseLoops, _bViolateOnNoIf);
                // With inner conditions, every index in each entry's set is allowed; otherwise
                // only the index of each real conditional itself, with dummy conditionals skipped.
                if (_bViolateOnInnerConditions) {
                    conditionsMap.entrySet().forEach(entry -> AlwaysSameValueFullFlowRuleEnforcer.this._possibleViolateElementIndices.addAll(entry.getValue()));
                } else {
                    conditionsMap.entrySet().stream()
                        .filter(entry -> !(entry.getKey() instanceof AlwaysSameValueDummyConditional))
                        .forEach(entry -> AlwaysSameValueFullFlowRuleEnforcer.this._possibleViolateElementIndices.add(element.getCfgElement().getCfg().getCfeIndex(entry.getKey())));
                }
                // Dummy conditionals are keyed by their definition element so postSimulation can
                // evaluate them after that element runs.
                conditionsMap.entrySet().stream().filter(entry -> entry.getKey() instanceof AlwaysSameValueDummyConditional)
                    .forEach(entry -> AlwaysSameValueFullFlowRuleEnforcer.this._definitionsWithoutConditional.put(((AlwaysSameValueDummyConditional)entry.getKey()).getElement(), (AlwaysSameValueDummyConditional)entry.getKey()));
                AlwaysSameValueFullFlowRuleEnforcer.this._pathBuilderListener.setDefinitionsWithoutConditional(_definitionsWithoutConditional);
            }

            AlwaysSameValueRuleState ruleState = (AlwaysSameValueRuleState)getState();
            if (element instanceof IAcquireLockElement) {
                // Lock depth is kept per path state; a positive value means the current element
                // lies between an acquire and its release.
                ruleState._lockLevel++;
            } else if (element instanceof IReleaseLockElement) {
                ruleState._lockLevel--;
            }

            // Only if and switch elements are checked, and only while the call stack variables
            // hold at most one entry.
            if ((element instanceof IIfStatement || element instanceof ISwitchStatement) && getPath().getSimulationState().getEnvironment().getCallsStackVariables().size() <= 1) {
                IConditional conditional = (IConditional)element;
                if (!AlwaysSameValueUtil.shouldAnalyze(conditional, _bViolateOnInfiniteLoops, _bViolateOnDoWhileFalseLoops)) {
                    return super.preSimulation(element);
                }

                if (!_possibleViolateElementIndices.contains(conditional.getCfg().getCfeIndex(conditional))) {
                    return super.preSimulation(element);
                }

                // Conditionals under a lock are still simulated but recorded here so
                // lookForViolations skips them.
                if (ruleState._lockLevel > 0) {
                    getConditionalsInsideLocks().add(conditional);
                }

                AlwaysSameValueUtil.simulate(_possibleEvaluations, conditional, getSimulationContext());
            }
            return super.preSimulation(element);
        }

        @Override
        public void postSimulation(IPathElement element) {
            // The superclass handles the element first, so the dummy conditional is evaluated on
            // the state after the definition.
            super.postSimulation(element);

            IControlFlowElement cfe = element.getCfgElement();
            if (getPath().getSimulationState().getEnvironment().getCallsStackVariables().size() <= 1 && _definitionsWithoutConditional.containsKey(cfe)) {
                IConditional conditional = _definitionsWithoutConditional.get(cfe);

                AlwaysSameValueRuleState ruleState = (AlwaysSameValueRuleState)getState();
                if (ruleState._lockLevel > 0) {
                    getConditionalsInsideLocks().add(conditional);
                }

                AlwaysSameValueUtil.simulate(_possibleEvaluations, conditional, getSimulationContext());
            }
        }
    }

    /**
     * Adds the lock depth counter to the per-path rule state used by the detector.
     */
    protected class AlwaysSameValueRuleState extends RuleState {

        protected int _lockLevel = 0;

        public AlwaysSameValueRuleState(FlowPath path, ITrackedSetFactory trackedSetFactory) {
            super(path, trackedSetFactory);
        }
    }

    protected class NotifyCancelledPathsWithLoggingPathBuilderListener extends NotifyCancelledPathsPathBuilderListener {

        @Override
        public void pathFinished(FinishedFlowPath path) {
            super.pathFinished(path);
            // The statistic key includes the indicator, so each distinct indicator gets its own
            // counter.
            CancelledPathsStatsCollector.addStatistic("pathFinished indicator = " + path.getFinishingIndicator()); //$NON-NLS-1$
            if (_bShouldLogPath) {
                Logger.INSTANCE.info("pathFinished " + path); //$NON-NLS-1$
            }
        }

        @Override
        public void pathCancelled(FlowPath path, IPathGrowthListener cancellingValidator, PathBuildingInstruction cancellingStatus) {
            super.pathCancelled(path, cancellingValidator, cancellingStatus);
            CancelledPathsStatsCollector.addStatistic("pathCancelled canceling status = " + cancellingStatus); //$NON-NLS-1$
            if (_bShouldLogPath) {
                StringBuilder sb = new StringBuilder();
                sb.append("path canceled status = ").append(cancellingStatus).append(IStringConstants.LINE_SEPARATOR).append(path); //$NON-NLS-1$
                Logger.INSTANCE.info(sb.toString());
            }
        }

        @Override
        public void pathBuildingCancelled(IPathGrowthListener cancellingValidator, PathBuildingInstruction cancellingStatus, List<FlowPath> cancelledPaths) {
            super.pathBuildingCancelled(cancellingValidator, cancellingStatus, cancelledPaths);
            CancelledPathsStatsCollector.addStatistic("pathBuildingCancelled canceling status = " + cancellingStatus); //$NON-NLS-1$
            // Records the length of the first cancelled path, or 0 when the list is null or empty.
            int size = (cancelledPaths != null && cancelledPaths.size() > 0) ? cancelledPaths.get(0).getSize() : 0;
            CancelledPathsStatsCollector.addStatistic("pathBuildingCancelled size = " + size); //$NON-NLS-1$
            if (_bShouldLogPath) {
                Logger.INSTANCE.info("pathBuildingCancelled canceling status = " + cancellingStatus); //$NON-NLS-1$
            }
        }
    }

    public static class CancelledPathsStatsCollector {

        /**
         * Static, so counts accumulate across every enforcer instance until the process ends.
         */
        private static Map<String, Integer> _cancelledPathsCounter = new HashMap<String, Integer>();

        public static void logStatistics() {
            if (_cancelledPathsCounter.size() == 0) {
                return;
            }
            Logger.INSTANCE.info("Paths finished / cancelled statistics:"); //$NON-NLS-1$
            for (Map.Entry<String, Integer> entry : _cancelledPathsCounter.entrySet()) {
                Logger.INSTANCE.info(entry.getKey() + " : " + entry.getValue()); //$NON-NLS-1$
            }
        }

        @SuppressWarnings("boxing")
        private static void addStatistic(String sDescription) {
            // Updates are synchronized on the class, since listeners of different enforcers may
            // call this concurrently.
            synchronized (CancelledPathsStatsCollector.class) {
                Integer val = _cancelledPathsCounter.get(sDescription);
                // A description seen for the first time starts at 0 and is stored as 1.
                if (val == null) {
                    val = 0;
                }
                _cancelledPathsCounter.put(sDescription, val + 1);
            }
        }
    }
}
