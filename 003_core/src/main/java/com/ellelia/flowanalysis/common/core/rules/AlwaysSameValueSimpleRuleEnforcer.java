/*
 * Rule enforcer that looks for conditions which take only one value over every path explored from
 * the condition's first element. When the analyser reaches a new method CFG, initializeCfg maps
 * each main condition to the CFG element indexes it covers and to its first element, and those
 * first elements become the suspicious points. At such a point the matcher picks the active
 * conditional and sets the DONT_EXIT and DONT_ENTER guides. The detector then simulates matching
 * if or switch conditions while the path stays in the condition's index set, recording each value
 * with a path. When path building ends, postBuildPaths reports every condition with exactly one
 * recorded value, and the per-point state is reset afterwards.
 */
package com.ellelia.flowanalysis.common.core.rules;

import com.ellelia.flowanalysis.common.cfg.IMethodCfg;
import com.ellelia.flowanalysis.common.cfg.element.IConditional;
import com.ellelia.flowanalysis.common.cfg.element.IControlFlowElement;
import com.ellelia.flowanalysis.common.cfg.element.IIfStatement;
import com.ellelia.flowanalysis.common.cfg.element.IPathElement;
import com.ellelia.flowanalysis.common.cfg.element.ISwitchStatement;
import com.ellelia.flowanalysis.common.cfg.element.MethodExit;
import com.ellelia.flowanalysis.common.cfg.element.utils.UPathElement;
import com.ellelia.flowanalysis.common.cfg.expression.constant.PrimitiveConstant;
import com.ellelia.flowanalysis.common.core.analyser.FinishedFlowPath;
import com.ellelia.flowanalysis.common.core.analyser.FlowPath;
import com.ellelia.flowanalysis.common.core.analyser.IMethodAnalysisGuide;
import com.ellelia.flowanalysis.common.core.analyser.IMethodExitingGuide;
import com.ellelia.flowanalysis.common.core.analyser.IPathBuilderListener;
import com.ellelia.flowanalysis.common.core.analyser.IPresentationProvider;
import com.ellelia.flowanalysis.common.core.analyser.NotifyCancelledPathsPathBuilderListener;
import com.ellelia.flowanalysis.common.core.checker.FAViolation;
import com.ellelia.flowanalysis.common.core.ruleengine.IViolation;
import com.ellelia.flowanalysis.common.core.ruleengine.UViolation;
import com.ellelia.flowanalysis.common.core.ruleengine.Violation;
import com.ellelia.flowanalysis.common.core.rules.AlwaysSameValueRuleEnforcerData.ViolationData;
import com.ellelia.flowanalysis.common.core.rules.forward.ForwardRuleEnforcer;
import com.ellelia.flowanalysis.common.core.rules.forward.ForwardSuspiciousPointMatcher;
import com.ellelia.flowanalysis.common.core.rules.forward.ForwardViolationDetector;
import com.ellelia.flowanalysis.common.core.rules.util.AlwaysSameValueUtil;
import com.ellelia.flowanalysis.common.language.models.ParameterizableMap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class AlwaysSameValueSimpleRuleEnforcer extends ForwardRuleEnforcer {

    private final boolean _bViolateOnInnerConditions;
    private final boolean _bViolateOnConstantCondition;
    private final boolean _bViolateOnInfiniteLoops;
    private final boolean _bViolateOnDoWhileFalseLoops;
    private final boolean _bViolateOnNoIf;

    /**
     * Maps each main condition of the current CFG to the element indexes that belong to it;
     * initializeCfg rebuilds it.
     */
    private Map<IConditional, Set<Integer>> _conditionToElements = new HashMap<>();
    /**
     * Holds the first element of each condition's index set; its values are the suspicious points.
     */
    private Map<IConditional, IControlFlowElement> _conditionToFirstElement = new HashMap<>();
    /**
     * Condition of the suspicious point under analysis; the matcher sets it and
     * notifySuspiciousPointAnalysisFinished clears it.
     */
    private IConditional _actConditional = null;
    /**
     * For each simulated condition, maps each value it evaluated to onto a path that produced it;
     * a map of size one means only one value was seen.
     */
    private Map<IConditional, Map<PrimitiveConstant, FlowPath>> _possibleEvaluations = new HashMap<>();
    private IMethodCfg _actCfg = null;
    private NotifyCancelledPathsPathBuilderListener _pathBuilderListener = new NotifyCancelledPathsPathBuilderListener();
    /**
     * Maps an element to the dummy conditional that wraps it; initializeCfg adds entries here but
     * does not clear the map.
     */
    private Map<IControlFlowElement, AlwaysSameValueDummyConditional> _definitionsWithoutConditional = new HashMap<>();

    public AlwaysSameValueSimpleRuleEnforcer(ParameterizableMap parameters,
            IRuleDescriptor descriptor) {
        super(parameters, descriptor);
        _bViolateOnInnerConditions = parameters.getBooleanValue("violateOnInnerConditions");
        // A missing violateOnConstantCondition parameter counts as false.
        _bViolateOnConstantCondition =
            parameters.getBooleanValue("violateOnConstantCondition") != null ? parameters
                .getBooleanValue("violateOnConstantCondition") : false;
        // Parsed as (violateOnConstantCondition && exceptInfiniteLoops != null) ?
        // !exceptInfiniteLoops : false. For example, true with exceptInfiniteLoops=false gives
        // true, while a missing exceptInfiniteLoops gives false.
        _bViolateOnInfiniteLoops = _bViolateOnConstantCondition
            && parameters.getBooleanValue("exceptInfiniteLoops") != null ? !parameters
                .getBooleanValue("exceptInfiniteLoops") : false;
        // Same precedence as above, using exceptDoWhileFalseLoops.
        _bViolateOnDoWhileFalseLoops = _bViolateOnConstantCondition
            && parameters.getBooleanValue("exceptDoWhileFalseLoops") != null ? !parameters
                .getBooleanValue("exceptDoWhileFalseLoops") : false;
        _bViolateOnNoIf = parameters.getBooleanValue("violateOnNoIf");

    }

    @Override
    public IPresentationProvider getPresentationProvider(IViolation violation) {
        return new DefaultViolationPresentationProvider(violation);
    }

    @Override
    public IPathBuilderListener getPathBuilderListener() {
        return _pathBuilderListener;
    }

    @Override
    public boolean shouldBuildLinearPathBeforeSuspiciousPoint() {
        return false;
    }

    @Override
    protected void postBuildPaths() {
        super.postBuildPaths();
        List<ViolationData> violations = new ArrayList<>();
        for (Map.Entry<IConditional, Map<PrimitiveConstant, FlowPath>> conditionalEntry : _possibleEvaluations
            .entrySet()) {
            // A single recorded value means the condition never took another one; while any path
            // was cancelled, no condition is reported.
            if (conditionalEntry.getValue().size() == 1 && !_pathBuilderListener.isAnyPathCancelled()) {
                Map.Entry<PrimitiveConstant, FlowPath> entry = conditionalEntry.getValue().entrySet()
                    .iterator().next();
                ViolationData violationData = new ViolationData();
                String sMessage = AlwaysSameValueUtil.getMessage(conditionalEntry.getKey(),
                    entry.getValue(), entry.getKey(), getDescriptor().getErrorMessagePatterns(),
                    violationData);
                // A null message, or a violation rejected by validation, leaves the condition
                // unreported.
                if (sMessage != null) {
                    Violation violation = new Violation(new FinishedFlowPath(entry.getValue()), this, sMessage);
                    FAViolation resultViolation = UViolation.getFAViolationWithValidation(violation, this);
                    if (resultViolation != null) {
                        violationData.setViolation(resultViolation);
                        violations.add(violationData);
                    }
                }
            }
        }
        // For a dummy conditional the data is keyed by the path element of the wrapped element,
        // otherwise by the conditional itself, which the cast requires to be an IPathElement.
        Object conditionElement = _actConditional instanceof AlwaysSameValueDummyConditional
            ? UPathElement.getElement(((AlwaysSameValueDummyConditional) _actConditional).getElement())
            : _actConditional;
        AlwaysSameValueRuleEnforcerData.Data data =
            new AlwaysSameValueRuleEnforcerData.Data((IPathElement) conditionElement, violations);
        getListener().ruleEnforcerDataFound(getDescriptor().getRuleDescription().getRuleId(), data);
    }

    @Override
    public void notifySuspiciousPointAnalysisFinished(IControlFlowElement suspiciousPoint) {
        super.notifySuspiciousPointAnalysisFinished(suspiciousPoint);
        _actConditional = null;
        _possibleEvaluations.clear();
        _pathBuilderListener.resetAnyPathCancelled();
    }

    @Override
    public boolean canBeSuspiciousPointImpl(IPathElement element) {
        // Rebuilds the per-CFG maps whenever the element belongs to a different CFG than the one
        // seen on the previous call, so this must run before the maps are read.
        if (!element.getCfgElement().getCfg().equals(_actCfg)) {
            _actCfg = element.getCfgElement().getCfg();
            initializeCfg();
        }
        if (element instanceof MethodExit) {
            return false;
        }
        // Only first elements of main conditions qualify; the values() collection is scanned
        // linearly.
        return _conditionToFirstElement.values().contains(element.getCfgElement());
    }

    @Override
    protected SuspiciousPointMatcher createSuspiciousPointMatcher(RuleState state) {
        return new AlwaysSameValueSPM(state);
    }

    @Override
    protected ViolationDetector createViolationDetector(RuleState state) {
        return new AlwaysSameValueVD(state);
    }

    private final class AlwaysSameValueSPM extends ForwardSuspiciousPointMatcher {

        private AlwaysSameValueSPM(RuleState ruleState) {
            super(ruleState);
        }

        @Override
        public boolean preSimulation(IPathElement element) {
            // At an active suspicious point, selects its conditional: the dummy registered for
            // this element if one exists, else the first condition whose first element is this
            // element.
            if (canBeSuspiciousPoint(element)) {
                RuleState state = getState();
                if (state.isActive(this)) {
                    if (_definitionsWithoutConditional.containsKey(element.getCfgElement())) {
                        _actConditional = _definitionsWithoutConditional.get(element.getCfgElement());
                    } else {
                        // get() throws if no condition starts at this element.
                        _actConditional = _conditionToFirstElement.entrySet().stream()
                            .filter(entry -> element.getCfgElement().equals(entry.getValue()))
                            .findFirst().get().getKey();
                    }
                    // Path building from this point uses the DONT_EXIT and DONT_ENTER guides, and
                    // violation search is switched on for it.
                    getPathBuildingEnvironment().setMethodExitingGuide(IMethodExitingGuide.DONT_EXIT);
                    getPathBuildingEnvironment()
                        .setMethodAnalysisGuide(IMethodAnalysisGuide.DONT_ENTER);
                    state.activateViolationSearch();
                }
            }
            return super.preSimulation(element);
        }
    }

    private final class AlwaysSameValueVD extends ForwardViolationDetector {

        private AlwaysSameValueVD(RuleState ruleState) {
            super(ruleState);
        }

        @Override
        public boolean preSimulation(IPathElement element) {
            // Simulates an if or switch only while the last path element still lies in the active
            // condition's index set. Inner conditions count only when violateOnInnerConditions is
            // set; otherwise only the active conditional is simulated.
            if ((element instanceof IIfStatement || element instanceof ISwitchStatement) && _conditionToElements
                .get(_actConditional)
                .contains(_actCfg.getCfeIndex(getPath().getLastPathElement().getCfgElement()))) {
                if (_bViolateOnInnerConditions || element.equals(_actConditional)) {
                    IConditional conditional = (IConditional) element;
                    // shouldAnalyze applies the infinite-loop and do-while-false options before
                    // simulate records the value into _possibleEvaluations.
                    if (AlwaysSameValueUtil.shouldAnalyze(conditional, _bViolateOnInfiniteLoops,
                        _bViolateOnDoWhileFalseLoops)) {
                        AlwaysSameValueUtil.simulate(_possibleEvaluations, conditional,
                            getSimulationContext());
                    }
                }
            }
            return super.preSimulation(element);
        }

        @Override
        public void postSimulation(IPathElement element) {
            // Dummy conditionals are simulated here, after super.postSimulation has run for the
            // element, and only at the element the active dummy wraps.
            super.postSimulation(element);
            IControlFlowElement cfe = element.getCfgElement();
            if (!_actConditional.equals(_definitionsWithoutConditional.get(cfe))) {
                return;
            }
            AlwaysSameValueUtil.simulate(_possibleEvaluations, _actConditional, getSimulationContext());
        }

        @Override
        public boolean shouldProcessFurther() {
            // Path building continues only while there is no canceling instruction or cancelled
            // path, the last element stays in the active condition's index set, and that element
            // differs from the path element before it.
            return !isCancelingInstruction() && !_pathBuilderListener.isAnyPathCancelled()
                    && _conditionToElements.get(_actConditional)
                            .contains(_actCfg.getCfeIndex(getPath().getLastPathElement().getCfgElement()))
                    && !getPath().getLastPathElement().equals(getPath().getElementPointerFromEnd(1).getPathElement());
        }

    }

    private void initializeCfg() {
        // Builds the per-CFG maps with the infinite-loop, do-while-false and no-if options; each
        // condition's first element is the element at the first index its set's iterator yields.
        _conditionToElements =
            AlwaysSameValueUtil.getMainConditionsMap(_actCfg, _bViolateOnInfiniteLoops, _bViolateOnDoWhileFalseLoops, _bViolateOnNoIf);
        _conditionToFirstElement.clear();
        _conditionToElements.entrySet().forEach(
            entry -> _conditionToFirstElement.put(entry.getKey(), _actCfg.getCfe(entry.getValue().iterator().next())));
        // Registers each dummy conditional under the element it wraps, so the matcher and detector
        // can look it up by element.
        _conditionToElements.entrySet().stream()
            .filter(entry -> entry.getKey() instanceof AlwaysSameValueDummyConditional)
            .forEach(entry -> _definitionsWithoutConditional.put(
                ((AlwaysSameValueDummyConditional) entry.getKey()).getElement(),
                (AlwaysSameValueDummyConditional) entry.getKey()));
    }
}
