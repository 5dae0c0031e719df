/*
 * Finds rule violations in two phases, then completes each violation's path back to a feasible
 * beginning. enforce splits a method call into entering and exit elements and has the forward
 * suspicious-point simulator scan each one. For every hit it runs the shared reusable path builder
 * from the suspicious paths, with a violation checker attached and the path-length limit raised
 * for that run. The nested completers group violations by identical check-point lists, build
 * beginnings through those check points and re-simulate each violation's tail on them. Failed
 * joins are kept in a sorted set for a forward retry, and every guide a phase swaps on the shared
 * builder or environment is restored in a finally block.
 */
package com.ellelia.flowanalysis.common.core.rules;

import com.ellelia.flowanalysis.common.cfg.element.IControlFlowElement;
import com.ellelia.flowanalysis.common.cfg.element.IMethodCall;
import com.ellelia.flowanalysis.common.cfg.element.IPathElement;
import com.ellelia.flowanalysis.common.cfg.element.MethodCallPathElement;
import com.ellelia.flowanalysis.common.cfg.element.MethodEntering;
import com.ellelia.flowanalysis.common.cfg.element.MethodExit;
import com.ellelia.flowanalysis.common.cfg.element.utils.UPathElement;
import com.ellelia.flowanalysis.common.configuration.preferences.FAGlobalProperties;
import com.ellelia.flowanalysis.common.configuration.preferences.FALoggingOptions;
import com.ellelia.flowanalysis.common.core.analyser.AbstractPathBuilder;
import com.ellelia.flowanalysis.common.core.analyser.FinishedFlowPath;
import com.ellelia.flowanalysis.common.core.analyser.FlowPath;
import com.ellelia.flowanalysis.common.core.analyser.IFlowPathElementPointer;
import com.ellelia.flowanalysis.common.core.analyser.IFlowPathIterator;
import com.ellelia.flowanalysis.common.core.analyser.IMethodAnalysisGuide;
import com.ellelia.flowanalysis.common.core.analyser.IMethodExitingGuide;
import com.ellelia.flowanalysis.common.core.analyser.IPathBuilderFactory;
import com.ellelia.flowanalysis.common.core.analyser.IPathBuilderListener;
import com.ellelia.flowanalysis.common.core.analyser.IPathContinuator;
import com.ellelia.flowanalysis.common.core.analyser.IPathGrowthListener;
import com.ellelia.flowanalysis.common.core.analyser.IPathLengthValidator;
import com.ellelia.flowanalysis.common.core.analyser.ITimeValidator;
import com.ellelia.flowanalysis.common.core.analyser.PathBuilderListener;
import com.ellelia.flowanalysis.common.core.analyser.PathBuildingEnvironment;
import com.ellelia.flowanalysis.common.core.analyser.PathBuildingInstruction;
import com.ellelia.flowanalysis.common.core.analyser.PathDirection;
import com.ellelia.flowanalysis.common.core.analyser.PathGrowthEvent;
import com.ellelia.flowanalysis.common.core.analyser.PathGrowthListener;
import com.ellelia.flowanalysis.common.core.analyser.PathSimulationContext;
import com.ellelia.flowanalysis.common.core.analyser.ReusablePathBuilder;
import com.ellelia.flowanalysis.common.core.analyser.SeparateCodePartsValidator;
import com.ellelia.flowanalysis.common.core.analyser.USimulationContext;
import com.ellelia.flowanalysis.common.core.analyser.pathbuilder.CallStack;
import com.ellelia.flowanalysis.common.core.analyser.pathbuilder.CheckPoints;
import com.ellelia.flowanalysis.common.core.analyser.pathbuilder.CheckPointsPathBuilder;
import com.ellelia.flowanalysis.common.core.analyser.pathbuilder.CheckPointsPathBuilderFactory;
import com.ellelia.flowanalysis.common.core.analyser.pathbuilder.DepthFirstPathBuilder;
import com.ellelia.flowanalysis.common.core.analyser.pathbuilder.IPathStateFactory;
import com.ellelia.flowanalysis.common.core.analyser.pathbuilder.PathAppender;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.ElementSimulatorException;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.IPathElementSimulator;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.PathElementSimulator;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.Region;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.slice.SimulationStateSlice;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.slice.SimulationStateSliceBuilder;
import com.ellelia.flowanalysis.common.core.ruleengine.IViolation;
import com.ellelia.flowanalysis.common.core.ruleengine.Violation;
import com.ellelia.flowanalysis.common.core.rules.SimulationBasedRuleEnforcer.RuleState;
import com.ellelia.flowanalysis.common.core.util.PathBuildingDumper.PathDumperGrowthListener;
import com.ellelia.flowanalysis.common.core.util.PathBuildingDumper.PathDumperListener;
import com.ellelia.flowanalysis.common.language.IModelMethod;
import com.ellelia.flowanalysis.common.util.dev.UProfiler;
import com.ellelia.flowanalysis.common.util.logger.Logger;
import com.ellelia.flowanalysis.common.util.nls.UFormat;
import com.ellelia.xtest.common.ParasoftRuntimeException;
import com.ellelia.xtest.common.api.progress.IProgressMonitor;
import com.ellelia.xtest.common.math.UInteger;
import com.ellelia.xtest.common.profiler.PerformanceMeter;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.TreeSet;

/**
 * Base implementation of the rule enforce engine.
 */
@SuppressWarnings({ "synthetic-access", "nls" })
public class RuleEngine implements IRuleEngine {

    /**
     * Path builder used to construct paths during the violation search.
     */
    private final ReusablePathBuilder _pathBuilder;

    // Kept so that completers can create their own element simulators; the constructor also uses
    // this factory once to create _ruleRunner.
    private final IRuleRunnerFactory _ruleRunnerFactory;

    /**
     * {@link RuleRunner} used for running path elements.
     */
    protected final RuleRunner _ruleRunner;

    /**
     * Used to find elements that we consider suspicious.
     */
    private final ISuspiciousPointSearchSimulator _suspiciousPointSearchSimulator;
    // Times only the suspicious-point scan inside enforce, apart from the static meter that covers
    // the whole enforce call and the enforcer's own violation-search meter.
    private final PerformanceMeter _suspiciousPointSearchMeter;
    // Enforcer served by this engine: it creates rule states, receives violation notifications,
    // and its sub-enforcers' engines supply extra listeners in the constructor.
    private final SimulationBasedRuleEnforcer _enforcer;
    // One initializer shared by every check-points builder that PathBeginningCompleter creates; it
    // is put first in their listener arrays, so each starting path gets a rule state and a
    // completion listener before the other listeners see it.
    private final RuleStateInitializer _ruleStateInitializer = new RuleStateInitializer();
    // Guide installed for the main violation search; each completion step that swaps the builder's
    // guide puts this one back when it finishes.
    private final IMethodAnalysisGuide _violationSearchMethodAnalysisGuide = new ViolationSearchMethodAnalysisGuide();
    // Supplies VisitedChecker with one state slice per important-region iterator of a path, so
    // that repeated states can be recognised.
    private final IPathStateFactory _pathStateFactory = new PathSimulationStateSliceFactory();
    // Read once from the main builder; it caps both the number of paths a check-points builder may
    // produce and the size of the conflict-path set.
    private final int _maxPathsCount;
    protected final ITimeValidator _timeValidator;
    // Length validator added to every builder created for completion, separate from the one the
    // main builder is created with.
    protected final IPathGrowthListener _pathCompleterPathLengthValidator;
    // Same factory that created _pathBuilder; completers use it to make fresh path continuators
    // and check-points builders.
    private final IPathBuilderFactory _forwardPathBuilderFactory;
    private final PathBuildingEnvironment _pathBuildingEnvironment;

    /**
     * Depth of path complete.
     */
    public static final int FEASIBILITY_CHECKING_DEPTH = 2;

    /**
     * Creates the rule engine.
     * @param enforcer
     * @param ruleRunnerFactory
     * @param pathFactory
     * @param pathBuildingEnvironment
     * @param pathBuilderListener
     * @param timeValidator
     * @param pathCompleterPathLengthValidator
     * @param pathLengthValidator
     */
    public RuleEngine(SimulationBasedRuleEnforcer enforcer, IRuleRunnerFactory ruleRunnerFactory,
            IPathBuilderFactory pathFactory, PathBuildingEnvironment pathBuildingEnvironment,
            IPathBuilderListener pathBuilderListener, ITimeValidator timeValidator,
            IPathGrowthListener pathCompleterPathLengthValidator,
            IPathLengthValidator pathLengthValidator) {
        // Builds the main path builder early so its maximum path count can be read and its
        // validators and listeners attached before any search runs.
        _suspiciousPointSearchSimulator = new ForwardSuspiciousPointSearchSimulator();
        _suspiciousPointSearchMeter = URuleEnforcer.getMeter(enforcer,
            "suspicious point search [inc0]");
        _ruleRunner = ruleRunnerFactory.createRuleRunner();
        _ruleRunnerFactory = ruleRunnerFactory;
        _enforcer = enforcer;
        _pathBuilder = pathFactory.createPathBuilder(pathBuildingEnvironment, pathLengthValidator);
        _maxPathsCount = _pathBuilder.getMaxPathsCount();
        _timeValidator = timeValidator;
        // The time validator is attached here to the main builder and later to every check-points
        // builder, so one time budget governs all path building.
        _pathBuilder.addPathValidator(_timeValidator);
        if (FALoggingOptions.INSTANCE.isDebugVerboseLogging()) {
            // Only with verbose debug logging, each cancelled path building is logged with its
            // rule id, status and starting element.
            _pathBuilder.addPathBuilderListener(new SearchCancelListener());
        }
        // The finished-path violation reporter is registered only together with a caller-supplied
        // listener; when that listener is null, neither is added.
        if (pathBuilderListener != null) {
            _pathBuilder.addPathBuilderListener(pathBuilderListener);
            _pathBuilder.addPathBuilderListener(new FinishedPathViolationReporter());
        }
        final FAGlobalProperties fapInst = FAGlobalProperties.INSTANCE;
        // Any non-blank value of this property enables the separate-code-parts check, which is
        // registered both as a validator and as a listener.
        if (fapInst.getTestConfigPropertyString(
            "com.ellelia.xtest.checker.flowanalysis.impossiblePaths", "", null).trim().length() > 0) {
            final SeparateCodePartsValidator pathsValidator = new SeparateCodePartsValidator();
            _pathBuilder.addPathValidator(pathsValidator);
            _pathBuilder.addPathBuilderListener(pathsValidator);
        }
        // Listeners already registered on each sub-enforcer's builder are added here too, skipping
        // ones already present, so they also observe this builder's paths; the cast requires every
        // sub-enforcer to be simulation based.
        for (IRuleEnforcer subEnforcer : enforcer.getSubEnforcers()) {
            final IRuleEngine ruleEngine =
                ((SimulationBasedRuleEnforcer)subEnforcer).getEnforceEngine();
            for (IPathBuilderListener listener : ruleEngine.getPathBuilder()
                .getPathBuilderListeners()) {
                if (!_pathBuilder.getPathBuilderListeners().contains(listener)) {
                    _pathBuilder.addPathBuilderListener(listener);
                }
            }
        }
        _pathCompleterPathLengthValidator = pathCompleterPathLengthValidator;
        _forwardPathBuilderFactory = pathFactory;
        _pathBuildingEnvironment = pathBuildingEnvironment;
    }

    /**
     * The default and final implementation of the
     * {@link IRuleEngine#enforce(IControlFlowElement, IProgressMonitor)} method.
     * <p>
     * For each path element of the given element it searches for a suspicious point. If one is
     * found, it calls the
     * {@link #suspiciousPathFound(IProgressMonitor, SimulationBasedRuleEnforcer, FlowPath[])}
     * method with the found suspicious paths.
     */
    @Override
    public final void enforce(IControlFlowElement element, IProgressMonitor monitor) {
        // The static meter is shared by all engines and is stopped in finally even when processing
        // throws.
        _ENFORCE_METER.start();
        try {
            // A method call contributes two elements and any other element contributes itself, so
            // each side of a call is scanned on its own.
            for (IPathElement cfgElement : getPathElements(element)) {
                _suspiciousPointSearchMeter.start();
                boolean analyzed; // Whether a suspicious point was found in this element.
                try {
                    // getSuspiciousPaths is read right after a true result and before process runs
                    // on the next element.
                    analyzed = _suspiciousPointSearchSimulator.process(cfgElement, getEnforcer());
                } finally {
                    _suspiciousPointSearchMeter.stop();
                }
                if (analyzed) {
                    // Some suspicious point was found
                    FlowPath[] suspiciousPaths = _suspiciousPointSearchSimulator.getSuspiciousPaths();
                    suspiciousPathFound(monitor, getEnforcer(), suspiciousPaths);
                }
            }
        } finally {
            _ENFORCE_METER.stop();
        }
    }

    // For a method call, returns its MethodEntering and then its MethodExit, both tied to the
    // call's target method; any other element must itself be a path element, or the cast throws
    // ClassCastException.
    private IPathElement[] getPathElements(IControlFlowElement element) {
        if (element instanceof IMethodCall) {
            final IMethodCall methodCall = (IMethodCall)element;
            final IModelMethod targetMethod = methodCall.getTargetMethod();

            return new IPathElement[] {
                new MethodEntering(methodCall, targetMethod),
                new MethodExit(methodCall, targetMethod)
            };
        }
        return new IPathElement[] { (IPathElement)element };
    }

    public final ISuspiciousPointSearchSimulator getSuspiciousPointSearchSimulator() {
        return _suspiciousPointSearchSimulator;
    }

    /**
     * @return Related rule enforcer.
     */
    public final SimulationBasedRuleEnforcer getEnforcer() {
        return _enforcer;
    }

    // Creates a new completer on each call, so conflict paths gathered by one completer are never
    // seen by another.
    public AbstractPathBeginningCompleter getPathBeginningCompleter() {
        return createPathBeginningCompleter();
    }

    /**
     * @return Rule runner factory.
     */
    protected final IRuleRunnerFactory getRuleRunnerFactory() {
        return _ruleRunnerFactory;
    }

    /**
     * Create path growth listener which allow to check violations during building
     * @return Violations checker.
     */
    protected IPathGrowthListener createViolationsChecker() {
        return new ViolationReporterWithPathPruning();
    }

    protected final FlowPath createStartingPath(IControlFlowElement element) {
        return _pathBuilder.createStartingPath(element);
    }

    /**
     * @return Path beginning completer.
     */
    protected AbstractPathBeginningCompleter createPathBeginningCompleter() {
        return new PathBeginningCompleter();
    }

    // Guide used while building path beginnings for completion; subclasses may return another one.
    protected IMethodAnalysisGuide getCompletionMag() {
        return CheckPointsPathBuilderFactory.METHOD_ANALYSIS_GUIDE;
    }

    protected final PathBuildingEnvironment getPathBuildingEnvironment() {
        return _pathBuildingEnvironment;
    }

    // Changes the exiting guide of the environment, which is shared with every builder created
    // from it, so callers must restore the previous guide themselves.
    private void setMeg(IMethodExitingGuide methodExitingGuide) {
        getPathBuildingEnvironment().setMethodExitingGuide(methodExitingGuide);
    }

    // Only the main builder's guide is changed; check-points builders created later read the guide
    // through their own setup.
    private void setMag(IMethodAnalysisGuide methodAnalysisGuide) {
        _pathBuilder.setMethodAnalysisGuide(methodAnalysisGuide);
    }

    /**
     * Delegates reporting a violation to the associated {@link SimulationBasedRuleEnforcer}.
     */
    private void reportViolation(IViolation violation) {
        ((SimulationBasedRuleEnforcer)violation.getRuleEnforcer()).reportViolation(violation);
    }

    /**
     * @param monitor
     * @param ruleEnforcer
     * @param suspiciousPaths
     */
    private void suspiciousPathFound(IProgressMonitor monitor, SimulationBasedRuleEnforcer ruleEnforcer, FlowPath[] suspiciousPaths) {
        // The first suspicious path alone decides the suspicious point, the length adjustment and
        // the notifications; all paths in the array are then built from in order.
        FlowPath mainSuspiciousPath = suspiciousPaths[0];
        final IFlowPathElementPointer pointerToSuspiciousPoint = mainSuspiciousPath.getLastElementPointer();
        final IControlFlowElement suspiciousPoint = pointerToSuspiciousPoint.getPathElement().getCfgElement();
        // The suspicious point's element number is added to the maximum path length for this
        // search and subtracted again in finally. For example, if it returns 7, the limit grows by
        // 7 while the paths are built and then shrinks by 7.
        final int adjustment = pointerToSuspiciousPoint.getElementNumber();

        ruleEnforcer.notifySuspiciousPointFound(suspiciousPoint, mainSuspiciousPath);

        //setup listeners for debug
        int level = FAGlobalProperties.INSTANCE.getDumpPathGraphsLevel();
        PathDumperGrowthListener dumper1 = null;
        PathDumperListener dumper2 = null;

        PerformanceMeter violationSearchMeter = ruleEnforcer.getViolationSearchMeter();
        violationSearchMeter.start();

        try {
            // A new checker per suspicious point means its visited-state memory starts empty for
            // each search.
            final IPathGrowthListener violationsChecker = createViolationsChecker();

            // Installs the violation-search guide for this build; the completion code swaps guides
            // and restores this one afterwards.
            setMag(_violationSearchMethodAnalysisGuide);
            _pathBuilder.addPathGrowthListener(violationsChecker);
            if (level != 0) {
                dumper1 = new PathDumperGrowthListener(level);
                dumper2 = new PathDumperListener(level);
                _pathBuilder.addPathGrowthListener(dumper1);
                _pathBuilder.addPathBuilderListener(dumper2);
            }

            IPathLengthValidator validator = ruleEnforcer.getPathLengthValidator();
            validator.increaseMaximumPathLength(adjustment);
            try {
                for (FlowPath suspiciousPath : suspiciousPaths) {
                    // Each suspicious path gets a fresh rule state with its suspicious-point
                    // matcher activated before paths are built from it.
                    RuleState state = ruleEnforcer.createRuleState(suspiciousPath);
                    state.activateSPMatcher();
                    _pathBuilder.buildPaths(suspiciousPath, monitor);
                }
            } finally {
                validator.decreaseMaximumPathLength(adjustment);
                // Listeners are removed in finally so that a failed search does not leave the
                // checker or dumpers attached to the shared builder.
                _pathBuilder.removePathGrowthListener(violationsChecker);
                _pathBuilder.removePathGrowthListener(dumper1);
                _pathBuilder.removePathBuilderListener(dumper2);
            }

            // post processing
            ruleEnforcer.postBuildPaths();
        } finally {
            violationSearchMeter.stop();
            // Finishing is announced even when the search throws, so the enforcer always sees a
            // finish for each announced suspicious point.
            ruleEnforcer.notifySuspiciousPointAnalysisFinished(suspiciousPoint);
        }
    }

    // Growth listener that always answers infeasible; the completers pass it as the cancelling
    // validator when they reject a beginning, so listeners get a consistent cancel reason.
    protected static IPathGrowthListener _FEASIBILITY_VALIDATOR = new PathGrowthListener() {
        public PathBuildingInstruction pathGrown(PathGrowthEvent event) {
            return PathBuildingInstruction.CANCEL_PATH_INFEASIBLE;
        }
    };

    // When a path finishes, reads the violation held by the rule listener of that path's rule
    // state and reports it through the violation's own enforcer; a null violation is ignored.
    private final class FinishedPathViolationReporter extends PathBuilderListener {
        @Override
        public void pathFinished(FinishedFlowPath path) {
            RuleState ruleState = (RuleState)path.getFlowPath().getState();
            RuleListener ruleListener = ruleState.getRuleListener();
            IViolation violation = ruleListener.getViolationCheckResult().getViolation();
            if (violation != null) {
                reportViolation(violation);
            }
        }
    }

    /**
     * Violations checker which reports found violations and, when slices are used, cancels paths
     * whose state was already visited.
     */
    protected class ViolationReporterWithPathPruning extends ViolationChecker {
        /**
         * Remembers path states seen during this search, built with the slice factory of the
         * enclosing engine.
         */
        private final VisitedChecker _visitedChecker;

        ViolationReporterWithPathPruning() {
            super(_ruleRunner);
            _visitedChecker = new VisitedChecker(_pathStateFactory);
        }

        @Override
        protected void handleViolation(IViolation violation) {
            reportViolation(violation);
        }

        @Override
        protected PathBuildingInstruction pathGrown0(PathGrowthEvent event) {
            final PathBuildingInstruction ruleRunResult = super.pathGrown0(event);
            // Pruning applies only when the enforcer uses slices and the rule run has not already
            // cancelled the path, so a cancel from the rule always takes precedence; a path whose
            // state slices were seen before is cut with CANCEL_PATH_SLICES.
            if (getEnforcer().usesSlices() && !ruleRunResult.isCancelingInstruction() && _visitedChecker.wasVisited(event.getPath())) {
                return PathBuildingInstruction.CANCEL_PATH_SLICES;
            }
            return ruleRunResult;
        }
    }

    /**
     * Listener, which initializes the state and the listener of the path, when the path building is started.
     */
    private final class RuleStateInitializer extends PathBuilderListener {
        /**
         * Creates new rule state initializer.
         */
        RuleStateInitializer() {
            // left empty.
        }

        @Override
        public void builderStarted(FlowPath startingPath) {
            // Each starting path gets a new rule state from the enforcer, and that state gets a
            // completion listener created for it.
            SimulationBasedRuleEnforcer enforcer = getEnforcer();
            RuleState state = enforcer.createRuleState(startingPath);
            state.setListener(enforcer.createCompletionRuleListener(state));
        }
    }

    /**
     * State factory used by {@link VisitedChecker}.
     */
    private static final class PathSimulationStateSliceFactory implements IPathStateFactory {

        PathSimulationStateSliceFactory() {}

        /**
         * Builds one slice per important-region iterator of the path's rule state, each from that
         * iterator and the path's current simulation state, so the result has as many entries as
         * there are iterators, possibly none.
         */
        public SimulationStateSlice[] getPathStates(FlowPath path) {
            RuleState ruleState = (RuleState)path.getState();
            @SuppressWarnings("unchecked")
            Iterator<Region>[] iterators = ruleState.getImportantRegionsIterators(ruleState);
            SimulationStateSlice[] result = new SimulationStateSlice[iterators.length];
            for (int i = 0; i < result.length; ++i) {
                result[i] = SimulationStateSliceBuilder.buildSlice(iterators[i],
                    path.getSimulationState());
            }
            return result;
        }
    }

    /**
     * Path, for which some violation was found, but there were some problems, because of which we
     * couldn't report this violation.
     */
    private static class SimulationErrorBeginning extends IncompleteBeginning {

        /**
         * Pointer to the violation's beginning inside the stored path, recorded before the
         * violation tail was appended.
         */
        private final IFlowPathElementPointer _violationBeginning;
        /**
         * Used to prefer a stored path whose simulation error lies after the suspicious point over
         * one whose error lies before it.
         */
        private final boolean _simulationErrorBeforeSuspiciousPoint;

        /**
         * Creates new path beginning for which a simulation error occurred.
         * @param beginning
         * @param violationBeginning
         * @param simulationErrorBeforeSuspiciousPoint Simulation error occures in some point before
         *        current suspicious.
         */
        public SimulationErrorBeginning(FlowPath beginning,
                final IFlowPathElementPointer violationBeginning,
                final boolean simulationErrorBeforeSuspiciousPoint) {
            super(beginning);
            _violationBeginning = violationBeginning;
            _simulationErrorBeforeSuspiciousPoint = simulationErrorBeforeSuspiciousPoint;
        }

        /**
         * @return the violationBeginning
         */
        IFlowPathElementPointer getViolationBeginning() {
            return _violationBeginning;
        }

        /**
         * @return True if simulation error occurred before suspicious point.
         */
        boolean isSimulationErrorBeforeSuspiciousPoint() {
            return _simulationErrorBeforeSuspiciousPoint;
        }
    }

    /**
     * Class combine together feasible path beginning and found violation.
     */
    protected static class InfeasibleBeginning extends IncompleteBeginning implements Comparable<InfeasibleBeginning> {

        /**
         * Distance to path end, after witch infeasible code occurs.
         */
        private final int _distanceToEnd;

        /**
         * Related violation.
         */
        private final Violation _violation;

        /**
         * Related suspicious point.
         */
        private final IFlowPathElementPointer _suspiciousPoint;

        /**
         * Creates new path with infeasible code occurring in some point before suspicious point.
         * @param distanceToEnd How far before end of original infeasible path impossible code
         *        occurs.
         * @param beginning For feasible code.
         * @param violation Violation to be checked at latter phases.
         * @param suspiciousPoint SP contained in <code>beginning</code> path.
         */
        public InfeasibleBeginning(int distanceToEnd, FlowPath beginning, Violation violation,
                IFlowPathElementPointer suspiciousPoint) {
            super(beginning);
            _distanceToEnd = distanceToEnd;
            _violation = violation;
            _suspiciousPoint = suspiciousPoint;
        }

        /* (non-Javadoc)
         * @see java.lang.Comparable#compareTo(java.lang.Object)
         */
        public int compareTo(RuleEngine.InfeasibleBeginning other) {

            // Orders first by distance to end, then by beginning size, then by path id, all
            // ascending; for example, distances 2 and 5 put the 2 first whatever the sizes. The
            // TreeSet uses this order, so two beginnings equal in all three values count as one
            // entry.
            int result = compare(getDistanceToEnd(), other.getDistanceToEnd());
            if (result != 0) {
                return result;
            }

            FlowPath nextPath = getBeginning();
            FlowPath otherNextPath = other.getBeginning();

            result = compare(nextPath.getSize(), otherNextPath.getSize());
            if (result != 0) {
                return result;
            }

            result = compare(nextPath.getId(), otherNextPath.getId());
            return result;
        }

        private static int compare(int n1, int n2) {
            // UInteger.compare gives negative, zero or positive for less, equal or greater.
            return UInteger.compare(n1, n2);
        }

        public int getDistanceToEnd() {
            return _distanceToEnd;
        }

        public Violation getViolation() {
            return _violation;
        }

        public IFlowPathElementPointer getSuspiciousPoint() {
            return _suspiciousPoint;
        }
    }

    /**
     * Class, that represents path beginnings.
     */
    private static class IncompleteBeginning {

        /**
         * Feasible path beginning.
         */
        private final FlowPath _beginning;

        /**
         * Creates new path beginning.
         * @param beginning Feasible path beginning.
         */
        IncompleteBeginning(FlowPath beginning) {
            // The path is stored as given, and callers may keep extending it afterwards.
            _beginning = beginning;
        }

        /**
         * @return The beginning.
         */
        public FlowPath getBeginning() {
            return _beginning;
        }
    }

    // Completes violations found by the forward search. It builds beginnings through their check
    // points, checks each violation on them, and collects failed joins for a later forward retry.
    // Subclasses supply the simulation-specific steps.
    public abstract class AbstractPathBeginningCompleter implements IPathBeginningCompleter {

        /**
         * Pairs of feasible path beginnings and found infeasible path endings. All this paths
         * start/end in the same element.
         */
        private final TreeSet<InfeasibleBeginning> _conflictPaths = new TreeSet<InfeasibleBeginning>();

        /**
         * Number of conflict paths found in current completion session.
         */
        private int _numberOfConflictPaths = 0;

        /**
         * Protected constructor.
         */
        protected AbstractPathBeginningCompleter() {
        }

        /**
         * Prepares and starts the path building process.
         * @param violations Violations to be checked.
         * @param listeners Path builder listeners.
         * @return List of completed violations.
         */
        public final ArrayList<IViolation> completePath(Violation[] violations, IPathBuilderListener[] listeners) {
            // Violations with equal check-point lists form one group: each later equal list is
            // replaced by the group's own list object, so identity then marks membership.
            // Violations and listeners are gathered in index order and completed together, and all
            // members are then set to null so later iterations skip them. For example, lists A, B,
            // A give groups {0, 2} and {1}. The violations and listeners arrays are paired by
            // index and must have the same length.
            final List<IPathElement>[] checkPointLists = calculateCheckPointsList(violations);
            final ArrayList<IViolation> completedViolations = new ArrayList<IViolation>();
            for (int i = 0; i < checkPointLists.length; i++) {
                List<IPathElement> checkPointList = checkPointLists[i];
                if (checkPointList != null) {
                    int size = 1;
                    for (int j = i + 1; j < checkPointLists.length; j++) {
                        // Equality of contents groups the lists, but the == test further down only
                        // matches slots that were replaced by this exact list object.
                        if (checkPointList.equals(checkPointLists[j])) {
                            checkPointLists[j] = checkPointList;
                            size++;
                        }
                    }
                    Violation sameLocationViolations[] = new Violation[size];
                    IPathBuilderListener[] sameLocationListeners = new IPathBuilderListener[size];
                    // Filled by completeGroupOrig with one completion flag per group member;
                    // completePath itself does not read it.
                    boolean[] abGroupResult = new boolean[size];
                    int t = 0;
                    for (int j = i; j < checkPointLists.length; j++) {
                        if (checkPointLists[j] == checkPointList) {
                            sameLocationViolations[t] = violations[j];
                            sameLocationListeners[t] = listeners[j];
                            t++;
                        }
                    }
                    completedViolations.addAll(completeGroupOrig(
                        checkPointList,
                        sameLocationViolations,
                        sameLocationListeners,
                        abGroupResult));
                    // mark processed groups
                    t = 0;
                    // Clearing every slot of the group makes later i iterations skip it, so each
                    // violation is completed at most once.
                    for (int j = i; j < checkPointLists.length; j++) {
                        if (checkPointLists[j] == checkPointList) {
                            checkPointLists[j] = null;
                            t++;
                        }
                    }
                }
            }

            // Only violations that were completed are returned, and violations whose list was null
            // are never tried.
            return completedViolations;
        }

        /**
         * Calculates check points list. The list must be ordered from list of outer calls to
         * closest method call (up to the closest method enter).
         * @param path Path to build CheckPoint list for.
         * @return List of {@link MethodEntering} and {@link MethodExit} elements. List is ordered
         *         accordingly to method calls position in the stack.
         */
        public List<IPathElement> calculateCheckPointList(FlowPath path) {
            // Starts from a copy of the forward call stack and walks the path backwards. Each
            // MethodEntering pops the last stack entry, and each MethodExit pushes the entering of
            // the method it left. For example, a stack [m1, m2] with the path entering m2 gives
            // [m1], and a path that exits m3 instead gives [m1, m2, enter m3].
            ArrayList<IPathElement> checkPoints = new ArrayList<IPathElement>(path.getForwardContext().getCallStack());
            for (IPathElement elementPointer : path.backward()) {
                if (elementPointer instanceof MethodEntering) {
                    checkPoints.remove(checkPoints.size() - 1);// Remove entering last call
                } else if (elementPointer instanceof MethodExit) {
                    checkPoints.add(UPathElement.getMethodEntering((MethodExit)elementPointer));
                }
            }
            return checkPoints;
        }

        /**
         * Tries to complete infeasible path for investigated violation.
         * @param violation Violation to obtain by the new path.
         * @return True if new feasible path has been constructed.
         */
        protected boolean tryToContinueConflictPaths(Violation violation) {
            // Temporary guide for the retry: it takes the search guide's penalties, never allows a
            // path that skips a method's entering, and always enters called methods.
            setMag(new IMethodAnalysisGuide() {
                public int getPenalty(FlowPath path, MethodCallPathElement methodCallPathElement) {
                    return _violationSearchMethodAnalysisGuide.getPenalty(
                        path,
                        methodCallPathElement);
                }

                public boolean allowPathWithoutMethodEntering(FlowPath path,
                        MethodCallPathElement methodCallPathElement) {
                    return false;
                }

                public boolean enterToMethods(FlowPath path,
                        MethodCallPathElement methodCallPathElement) {
                    return true;
                }
            });

            // The current exiting guide is saved here so the finally block can put it back after
            // the temporary one.
            IMethodExitingGuide violationSearchMeg = _pathBuilder.getPathContinuator()
                .getPathBuildingEnvironment().getMethodExitingGuide();
            // During the retry a method never returns to an unknown caller; it may only return to
            // the call of the next check point when that point is a MethodExit, and otherwise no
            // known exit is given.
            setMeg(new IMethodExitingGuide() {
                public boolean shouldExitToUnknownCallPoint(FlowPath path, IModelMethod method) {
                    return false;
                }

                public IMethodCall getKnownExit(FlowPath path, IModelMethod method) {
                    final IPathElement next = path.getForwardContext().getCheckPoints().next();
                    if (next instanceof MethodExit) {
                        return ((MethodExit)next).getMethodCall();
                    }
                    return null;
                }
            });

            try {
                // Only beginnings recorded for this same violation object are retried, in the
                // set's order, so the conflict closest to the path end comes first; the first
                // success ends the loop.
                for (InfeasibleBeginning beginning : _conflictPaths) {
                    if ((beginning._violation != violation) || !tryToContinueConflictPath(beginning)) {
                        continue;
                    }
                    Logger.INSTANCE.debug("Violation obtained from conflict path.");
                    return true;
                }

                return false;

            } finally {
                // Both guides are restored whatever the result, so later group checks and the main
                // search see their usual guides.
                setMag(_violationSearchMethodAnalysisGuide);
                setMeg(violationSearchMeg);
            }
        }

        protected abstract void setupStateForOneElementViolation(final Violation violation,
                final FlowPath nextPath);

        /**
         * Checks, if violation exists also in new full path starting with
         * <code>pathBeginingBuilder</code> is continued back to violation beginning.
         * @param pathBeginingBuilder Path to be completed.
         * @param violation Violation to be checked.
         * @param pathContinuator Path continuator used to append the elements.
         * @return True if violation exists in the full path continued back and false otherwise.
         */
        protected abstract boolean checkViolationExists(FlowPath pathBeginingBuilder,
                Violation violation, IPathContinuator pathContinuator);

        /**
         * Allow to clear internal state created in order to complete path.
         */
        protected abstract void postPathBuilding();

        /**
         * Allow to initialize internal state in order to complete path.
         * @param violations Violations to be checked.
         */
        protected abstract void prePathBuilding(Violation[] violations);

        /**
         * Creates the path builder which builds path beginnings passing through the given check
         * points.
         * @param checkPoints Check points the built paths have to pass.
         * @param oneElementPathViolation Whether the violation path consists of one element only.
         * @param pathBuilderListeners Path builder listeners.
         * @param maxPathsCount Maximal number of paths.
         * @return The path builder.
         */
        protected abstract DepthFirstPathBuilder createCheckPointsPathBuilder(
                List<IPathElement> checkPoints, boolean oneElementPathViolation,
                IPathBuilderListener[] pathBuilderListeners, int maxPathsCount);

        /**
         * Copies the rule information of the original violation path into the new path's state,
         * then switches the new state's transitions to execution mode.
         */
        protected void prepareRuleState(RuleState verifiedPathState, RuleState originalViolationState) {
            verifiedPathState.copyRuleInformation(originalViolationState);
            verifiedPathState.getStateTransitions().switchToExecutionMode();
        }

        ///////////////////////////////
        // helper methods and classes
        //

        protected abstract int getBeginningNumber(InfeasibleBeginning beginning);

        /**
         * @param violations Violations to calculate check points for.
         * @return Check point lists, each ending with the beginning element of its violation.
         */
        private List<IPathElement>[] calculateCheckPointsList(Violation[] violations) {
            // Each list is the violation path's check points followed by the element where the
            // violation begins, so violations that begin at the same element under the same calls
            // get equal lists; a null list leaves its slot null, and completePath skips it.
            @SuppressWarnings("unchecked")
            List<IPathElement>[] checkPointLists = new List[violations.length];
            for (int i = 0; i < checkPointLists.length; i++) {
                List<IPathElement> checkPointList = calculateCheckPointList(violations[i].getPath().getFlowPath());
                if (checkPointList != null) {
                    checkPointList.add(violations[i].getBeginning().getPathElement());
                    checkPointLists[i] = checkPointList;
                }
            }
            return checkPointLists;
        }

        private ArrayList<IViolation> completeGroupOrig(List<IPathElement> checkPointList,
                Violation[] sameLocationViolations, IPathBuilderListener[] sameLocationListeners,
                boolean[] localResult) {
            // The completion guide stays installed while beginnings are built and is replaced by
            // the search guide in finally.
            setMag(getCompletionMag());

            // A violation whose beginning has no next element is a one-element violation, and the
            // group's first violation decides this for the whole group.
            boolean bIsOneElementPathViolation = !sameLocationViolations[0].getBeginning().hasNext();
            DepthFirstPathBuilder checkPointsPathBuilder = createCheckPointsPathBuilder(
                checkPointList,
                bIsOneElementPathViolation,
                sameLocationListeners,
                _maxPathsCount);

            // Holds at most one stored simulation-error path per group member, indexed like
            // sameLocationViolations.
            SimulationErrorBeginning simulationErrorPaths[] = new SimulationErrorBeginning[sameLocationViolations.length];
            // The conflict set and counter belong to the current group, so they are reset before
            // its beginnings are built.
            _numberOfConflictPaths = 0;
            _conflictPaths.clear();

            ArrayList<IViolation> completedViolations = new ArrayList<IViolation>();

            // A null builder means there are no path beginnings, so the group gets no completed
            // violations.
            if (checkPointsPathBuilder == null) {
                return completedViolations; // no path beginnings
            }

            try {
                // Counts group members not yet completed; the loop stops when it reaches zero or
                // the builder runs out of paths.
                int toComplete = sameLocationViolations.length;
                int simulationErrorPathsCount = 0;
                do {
                    // Once the stored simulation-error count reaches the number still to complete,
                    // the builder stops offering paths with simulation errors.
                    if (simulationErrorPathsCount == toComplete) {
                        checkPointsPathBuilder.disallowPathsWithSimulationErrors();
                    }
                    // A null path ends the search, either because no more beginnings exist or
                    // because the time validator stopped building.
                    FlowPath nextPath = checkPointsPathBuilder.getNext(_timeValidator);
                    if (nextPath == null) {
                        break;
                    }

                    // For a one-element violation the first beginning completes the whole group:
                    // each violation gets its state set up and the beginning as completed path
                    // ending at its last element, then is announced and marked done.
                    if (bIsOneElementPathViolation) {
                        for (int k = 0; k < sameLocationViolations.length; ++k) {
                            Violation violation = sameLocationViolations[k];

                            setupStateForOneElementViolation(violation, nextPath);

                            violation.setCompletedPath(nextPath, nextPath.getLastElementPointer());
                            violationFound(violation);
                            localResult[k] = true;
                            completedViolations.add(violation);
                        }
                        toComplete = 0;
                        break;
                    }

                    IPathContinuator pathContinuator = checkPointsPathBuilder.getPathContinuator();
                    for (int k = 0; k < sameLocationViolations.length; ++k) {
                        Violation violation = sameLocationViolations[k];
                        if (violation != null) {
                            // While more than one violation remains, each check runs on a clone so
                            // one violation's appended tail does not extend the beginning the
                            // others use; when only one remains, the path itself is used.
                            FlowPath pathToCheck = toComplete > 1 ? nextPath.clone() : nextPath;
                            // Read before the tail is appended, so it tells whether a simulation
                            // error already occurred in the beginning, up to the suspicious point.
                            final boolean simulationErrorBeforeSuspiciousPoint = ((RuleState)pathToCheck.getState()).isSimulationErrorFound();
                            // The last element before the tail is appended becomes the violation's
                            // beginning pointer if the path is accepted.
                            IFlowPathElementPointer beginning = pathToCheck.getLastElementPointer();
                            boolean checked = checkViolationExists(
                                pathToCheck,
                                violation,
                                pathContinuator);

                            if (checked) {
                                final RuleState ruleState = (RuleState)pathToCheck.getState();
                                // A successful check that met a simulation error is stored, not
                                // reported. The first such path per violation is kept, and it is
                                // replaced only by one whose error lies after the suspicious
                                // point. The search then continues with the next violation.
                                if (ruleState.isSimulationErrorFound()) {
                                    // remember the path with simulation error, preferring paths
                                    // where the error does not occur before the suspicious point
                                    final SimulationErrorBeginning existingBeginning = simulationErrorPaths[k];
                                    if (existingBeginning == null || (existingBeginning.isSimulationErrorBeforeSuspiciousPoint() && !simulationErrorBeforeSuspiciousPoint)) {
                                        simulationErrorPaths[k] = new SimulationErrorBeginning(
                                            pathToCheck,
                                            beginning,
                                            simulationErrorBeforeSuspiciousPoint);
                                        if (existingBeginning != null) {
                                            simulationErrorPathsCount++;
                                        }
                                    }
                                    continue;
                                } else {
                                    setCompletedPath(violation, pathToCheck, beginning);
                                }
                            }

                            // A violation is done only when the check passed and the enforcer
                            // accepted the notification. It then leaves the group, its stored
                            // error path is dropped and its listener is removed. Otherwise its
                            // listener is told that this beginning was cancelled as infeasible.
                            if (checked && violationFound(violation)) {
                                completedViolations.add(violation);
                                toComplete--;
                                localResult[k] = true;
                                sameLocationViolations[k] = null;
                                if (simulationErrorPaths != null) {
                                    simulationErrorPaths[k] = null;
                                    simulationErrorPathsCount--;
                                }
                                checkPointsPathBuilder.removePathBuilderListener(sameLocationListeners[k]);
                            } else {
                                sameLocationListeners[k].pathCancelled(nextPath, _FEASIBILITY_VALIDATOR, PathBuildingInstruction.CANCEL_PATH_INFEASIBLE);
                            }
                        }
                    }
                } while (toComplete > 0);

                // The loop ended with violations still open, so each open one falls back to its
                // stored error path or, failing that, to the remembered conflict paths.
                if (toComplete != 0) {
                    // some violations are still not completed

                    if (_numberOfConflictPaths > 0) {
                        Logger.INSTANCE.debug("Number of conflict paths: " + _numberOfConflictPaths);
                    }

                    for (int k = 0; k < sameLocationViolations.length; ++k) {
                        Violation violation = sameLocationViolations[k];
                        if (violation != null) {
                            SimulationErrorBeginning beginning = simulationErrorPaths[k];
                            if (beginning != null) {
                                // A stored error path becomes the completed path only when its
                                // error lies after the suspicious point; otherwise the violation
                                // keeps the completed path it already had and is still offered to
                                // the enforcer.
                                if (!beginning.isSimulationErrorBeforeSuspiciousPoint()) {
                                    setCompletedPath(
                                        violation,
                                        beginning.getBeginning(),
                                        beginning.getViolationBeginning());
                                }
                                if (violationFound(violation)) {
                                    completedViolations.add(violation);
                                    localResult[k] = true;
                                    sameLocationViolations[k] = null;
                                } else {
                                    sameLocationListeners[k].pathCancelled(
                                        beginning.getBeginning(),
                                        _FEASIBILITY_VALIDATOR,
                                        PathBuildingInstruction.CANCEL_PATH_INFEASIBLE);
                                }
                            } else {
                                // With no stored error path, this violation's remembered conflict
                                // paths are retried forward; a success is announced through the
                                // unsafe notification.
                                localResult[k] = tryToContinueConflictPaths(violation);
                                if (localResult[k]) {
                                    try {
                                        getEnforcer().notifyViolationFoundUnsafe(violation);
                                        completedViolations.add(violation);
                                    }
                                    catch (RuntimeException e) {
                                        localResult[k] = false;
                                        // A runtime failure during the unsafe notification is
                                        // passed to the shared exception handler and logged with
                                        // the violation, and the violation counts as not
                                        // completed.
                                        ParasoftRuntimeException.handleException(Logger.INSTANCE, e);
                                        Logger.INSTANCE.warn(UFormat.format("FIXME PR86932: Exception while reporting violation with continued conflict path: {0}", violation));
                                    }
                                }
                            }
                        }
                    }
                }
                return completedViolations;
            } finally {
                // Runs the subclass cleanup and restores the search guide even when completion
                // throws.
                postPathBuilding();
                setMag(_violationSearchMethodAnalysisGuide);
            }
        }

        /**
         * @param violation
         * @return True if violation was found.
         */
        private boolean violationFound(final Violation violation) {
            // The enforcer decides whether the violation is accepted; false leaves it incomplete
            // to the callers.
            return getEnforcer().notifyViolationFound(violation);
        }

        /**
         * @param infeasibleBeginning Object containing all necessary information to reconstruct
         *        infeasible path.
         * @return True if feasible path has been constructed in order to obtain infeasible path
         *         violation.
         */
        private boolean tryToContinueConflictPath(final InfeasibleBeginning infeasibleBeginning) {
            // Rebuilds the failed join as a forward path with check points, then builds paths from
            // it until the shared rule runner's listener holds a violation. A null rebuilt path,
            // an ElementSimulatorException while rebuilding, or running out of paths gives false.
            ViolationCauseListener causeListener = new ViolationCauseListener(); // retrieve the cause of the violation
            DepthFirstPathBuilder checkPointsPathBuilder;
            try {
                final FlowPath path = constructPathToBeContinuedForward(infeasibleBeginning);
                if (path == null) {
                    return false;
                }
                checkPointsPathBuilder = createCheckPointsPathBuilder(path);
                checkPointsPathBuilder.addPathGrowthListener(causeListener);
            }
            catch (ElementSimulatorException e) {
                Logger.INSTANCE.warn(e);
                return false;
            }

            // The beginning's state receives the original violation's rule information and
            // switches to execution mode before any forward path is built from it.
            prepareRuleState((RuleState)infeasibleBeginning.getBeginning().getState(),
                (RuleState)infeasibleBeginning.getViolation().getPath().getFlowPath().getState());

            FlowPath nextPath;
            do {
                nextPath = checkPointsPathBuilder.buildNext(_timeValidator);
                if (nextPath == null) {
                    return false;
                }
            } while (_ruleRunner.getRuleListener().getViolationCheckResult().getViolation() == null);

            // The cause recorded by the listener is preferred; without one, the suspicious point
            // saved with the beginning is used.
            IFlowPathElementPointer beginningPointer = causeListener.getViolationCause();
            if (beginningPointer == null) {
                beginningPointer = infeasibleBeginning.getSuspiciousPoint(); // HACK
            }
            infeasibleBeginning.getViolation().setCompletedPath(nextPath, beginningPointer);

            return true;
        }

        /**
         * Wraps a rebuilt path in a check-points builder that runs a plain ViolationChecker on the
         * shared rule runner, has no extra listeners, and uses the same time and length validators
         * as the other completion builders.
         */
        private DepthFirstPathBuilder createCheckPointsPathBuilder(final FlowPath path) {
            CheckPointsPathBuilder checkPointsPathBuilder = CheckPointsPathBuilderFactory.createCheckPointsPathBuilder(path,
                new IPathBuilderListener[0],
                _forwardPathBuilderFactory,
                new ViolationChecker(_ruleRunner),
                getPathBuildingEnvironment(),
                false,
                true,
                _maxPathsCount);
            checkPointsPathBuilder.addPathValidator(_timeValidator);
            checkPointsPathBuilder.addPathValidator(_pathCompleterPathLengthValidator);
            return checkPointsPathBuilder;
        }

        protected abstract FlowPath constructPathToBeContinuedForward(InfeasibleBeginning infeasibleBeginning)
                throws ElementSimulatorException;

        /**
         * Sets (correct) completed path and it's beginning for the <code>violation</code>.
         * @param violation Violation to be set.
         * @param path Completed path.
         * @param violationBeginning Violation beginning.
         */
        protected final void setCompletedPath(Violation violation, FlowPath path,
                IFlowPathElementPointer violationBeginning) {
            violation.setCompletedPath(path, violationBeginning);
        }

        /**
         * Method save partially complete path to be checked in future..
         * @param infeasibleBeginning
         */
        protected final void rememberPathWithConflict(InfeasibleBeginning infeasibleBeginning) {
            // Every conflict is counted, but the set stops growing at _maxPathsCount entries. For
            // example, with a maximum of 100 the 101st conflict only raises the counter, which is
            // logged when violations stay incomplete.
            ++_numberOfConflictPaths;
            if (_conflictPaths.size() < _maxPathsCount) {
                _conflictPaths.add(infeasibleBeginning);
            }
        }
    }

    protected class PathBeginningCompleter extends AbstractPathBeginningCompleter {

        /**
         * Element simulator created from the rule runner factory; it simulates both the beginnings
         * grown by check-points builders and the violation tails appended in
         * checkViolationExists1.
         */
        private final IPathElementSimulator _simulator;

        protected PathBeginningCompleter() {
            super();
            _simulator = getRuleRunnerFactory().createElementSimulator();
        }

        @Override
        protected int getBeginningNumber(InfeasibleBeginning beginning) {
            // The size of the beginning path serves as its number.
            return beginning.getBeginning().getSize();
        }

        @Override
        protected void prePathBuilding(Violation[] violations) {
        }

        @Override
        protected void setupStateForOneElementViolation(final Violation violation,
                final FlowPath nextPath) {
            setupStates(nextPath, violation);
        }

        @Override
        protected boolean checkViolationExists(final FlowPath pathContinuationBuilder,
                final Violation violation, final IPathContinuator pathContinuator) {
            // The beginning gets the violation's rule information first, and the tail is replayed
            // starting from the element after the violation's beginning, since the beginning
            // element already ends the path.
            setupStateForOneElementViolation(violation, pathContinuationBuilder);
            IFlowPathElementPointer elementAfterBeginning = violation.getBeginning().getNext();

            return checkForwardViolationExists(
                pathContinuationBuilder,
                elementAfterBeginning,
                violation,
                pathContinuator);
        }

        @Override
        protected void postPathBuilding() {
        }

        /**
         * Any throwable from the check is passed to the shared handler and treated as no
         * violation, so one failing check does not stop the group.
         */
        private boolean checkForwardViolationExists(FlowPath path,
                IFlowPathElementPointer secondElement, Violation violation,
                IPathContinuator pathContinuator) {
            try {
                return checkViolationExists1(path, secondElement, violation, pathContinuator) != null;
            } catch (Throwable t) {
                ParasoftRuntimeException.handleException(Logger.INSTANCE, t);

                return false;
            }
        }

        @Override
        protected DepthFirstPathBuilder createCheckPointsPathBuilder(final List<IPathElement> checkPoints,
                final boolean oneElementViolation,
                final IPathBuilderListener[] pathBuilderListeners, int maxPathsCount) {
            // Each grown beginning is first checked by the enforcer's violation validator, then
            // simulated with the rule state set up for it; a simulation error cancels the path as
            // infeasible, and otherwise the rule listener decides whether building continues.
            IPathGrowthListener pathGrowthListener = new ExceptionProofPathGrowthListener() {
                @Override
                protected PathBuildingInstruction pathGrown0(PathGrowthEvent event) {

                    if (!getEnforcer().getViolationValidator().validate(
                        event.getLastAdded().getPathElement().getCfgElement())) {
                        return PathBuildingInstruction.CANCEL_PATH_INVALID;
                    }

                    // simulate the added element
                    final FlowPath path = event.getPath();
                    // Switches the rule on or off before the element is simulated, depending on
                    // whether all check points have been passed.
                    preElementProcessing(path);

                    RuleState ruleState = (RuleState)path.getState();
                    RuleListener ruleListener = ruleState.getRuleListener();

                    try {
                        _simulator.process(
                            path.getSimulationContext(),
                            path.getLastElementPointer());
                    }
                    catch (ElementSimulatorException e) {
                        return PathBuildingInstruction.CANCEL_PATH_INFEASIBLE;
                    }

                    return ruleListener.getViolationCheckResult().getPathBuildingInstruction();
                }
            };

            // A fresh continuator, created with no length validator, is handed to the check-points
            // builder; the builder's own validators are added below.
            IPathContinuator pathContinuator = _forwardPathBuilderFactory.createPathBuilder(
                getPathBuildingEnvironment(),
                null).getPathContinuator();

            // The initializer goes first so every listener supplied by the caller sees a starting
            // path that already has its rule state.
            IPathBuilderListener listeners[] = new IPathBuilderListener[pathBuilderListeners.length + 1];
            listeners[0] = _ruleStateInitializer;
            System.arraycopy(pathBuilderListeners, 0, listeners, 1, pathBuilderListeners.length);

            DepthFirstPathBuilder checkPointsPathBuilder = CheckPointsPathBuilderFactory.createCheckPointsPathBuilder(
                pathContinuator,
                listeners,
                checkPoints,
                _forwardPathBuilderFactory,
                pathGrowthListener,
                getPathBuildingEnvironment(),
                false,
                maxPathsCount);

            checkPointsPathBuilder.addPathValidator(_timeValidator);
            checkPointsPathBuilder.addPathValidator(_pathCompleterPathLengthValidator);
            return checkPointsPathBuilder;
        }

        /**
         * Ignores the element and asks only the rule listener whether it currently holds a
         * violation; subclasses may also test the element.
         */
        protected boolean isViolationPoint(final RuleState ruleState, IFlowPathElementPointer pathElement) {
            return ruleState.getRuleListener().hasViolation();
        }

        /**
         * The rule is active only once every check point has been passed, which is the final
         * stretch ending at the violation's beginning; before that it is switched off if it was
         * on.
         */
        protected void preElementProcessing(final FlowPath path) {
            RuleState ruleState = (RuleState)path.getState();
            if (!path.getForwardContext().getCheckPoints().hasNext()) {
                ruleState.activate();
            } else if (ruleState.isActive()) {
                ruleState.deactivate();
            }
        }

        /**
         * Copies the violation's rule information into the beginning so simulation continues with
         * an equivalent state; this switches the original violation's transitions to execution
         * mode, not the beginning's.
         */
        protected void setupStates(FlowPath pathBegining, IViolation violation) {
            FlowPath originViolationPath = violation.getPath().getFlowPath();
            RuleState originViolationState = (RuleState)originViolationPath.getState();
            RuleState pathBeginingState = (RuleState)pathBegining.getState();
            pathBeginingState.copyRuleInformation(originViolationState); // create equivalent state to continue simulation
            originViolationState.getStateTransitions().switchToExecutionMode();
        }

        @Override
        protected FlowPath constructPathToBeContinuedForward(InfeasibleBeginning infeasibleBeginning)
                throws ElementSimulatorException {
            // Turns a failed join into a path that can be built forwards. The violation's elements
            // between the beginning and the conflict are appended to the beginning, then check
            // points are collected from the conflict onward, and the result is simulated from its
            // start.
            final FlowPath beginningPath = infeasibleBeginning.getBeginning();
            final Violation violation = infeasibleBeginning.getViolation();
            final FlowPath violationPath = violation.getPath().getFlowPath();
            final int distanceToEnd = infeasibleBeginning.getDistanceToEnd();
            final IFlowPathElementPointer startingElement = getElementBeforeConflict(
                violationPath,
                distanceToEnd);
            // Elements are appended only when the conflict is not the violation's beginning itself
            // and the beginning path still ends at the suspicious point where the two paths were
            // joined.
            if (!startingElement.equals(violation.getBeginning())
                    && (beginningPath.getLastElementPointer().equals(infeasibleBeginning.getSuspiciousPoint()))) { // check, if paths are concatenated on the suspicious point
                this.addViolationPathElements(
                    beginningPath,
                    startingElement,
                    violation.getBeginning().getNext());
            }

            // find check points, with which we start to look from
            final ArrayList<IPathElement> checkPoints = new ArrayList<IPathElement>();
            // The loop stops when nextElement is null, so the violation path's last element is
            // never examined here and is added after the loop. A MethodEntering directly followed
            // by a MethodExit is skipped as a pair. For example, from [enter a, exit a, enter b,
            // x, exit b, v] the check points are [enter b, exit b, v].
            IFlowPathElementPointer pathElement = startingElement;
            IFlowPathElementPointer nextElement = startingElement.getNext();
            while (nextElement != null) {
                IPathElement element = pathElement.getPathElement();
                if (element instanceof MethodEntering) {
                    if (nextElement.getPathElement() instanceof MethodExit) {
                        // skip a method which is entered and exited immediately
                        pathElement = nextElement.getNext();
                        if (pathElement == null) {
                            break;
                        }
                        nextElement = pathElement.getNext();
                        continue;
                    }
                    checkPoints.add(element);
                } else if (element instanceof MethodExit) {
                    checkPoints.add(element);
                }
                pathElement = nextElement;
                nextElement = pathElement.getNext();
            }

            // add violation element to checkPoints
            checkPoints.add(violationPath.getLastElementPointer().getPathElement());

            // set complete path context to new complete path
            PathDirection.initializePathBuildingContext(
                beginningPath,
                startingElement.getPathElement(),
                (CallStack)beginningPath.getForwardContext().getCallStack().clone());
            // The new check points replace any the beginning had, so the forward builder must pass
            // them in order and end at the violation element.
            beginningPath.getForwardContext().setCheckPoints(new CheckPoints(checkPoints));

            IRuleEnforcer enforcer = violation.getRuleEnforcer();
            // Forward simulation is only done for simulation-based enforcers; for any other
            // enforcer the path is returned without it.
            if (enforcer instanceof SimulationBasedRuleEnforcer) {
                simulatePathForwards(
                    beginningPath,
                    infeasibleBeginning.getSuspiciousPoint(),
                    (SimulationBasedRuleEnforcer)enforcer);
            }

            return beginningPath;
        }

        /**
         * Prepares the path for simulation and gives it a new rule state. It then simulates each
         * element from the first up to, but not including, the last, activating the rule when the
         * suspicious point is reached. Simulation errors propagate as ElementSimulatorException.
         */
        private void simulatePathForwards(FlowPath path,
                IFlowPathElementPointer suspiciousPoint, SimulationBasedRuleEnforcer enforcer) throws ElementSimulatorException {

            USimulationContext.prepareForSimulation(path);

            PathElementSimulator simulator = new PathElementSimulator();
            final RuleState ruleState = enforcer.createRuleState(path);
            IFlowPathElementPointer pathElement = path.getFirstElementPointer();
            final IFlowPathElementPointer lastElement = path.getLastElementPointer();
            while (!pathElement.equals(lastElement)) {
                if (pathElement.equals(suspiciousPoint)) {
                    ruleState.activate();
                }
                simulator.process(path.getSimulationContext(), pathElement);
                pathElement = pathElement.getNext();
            }
        }

        private IFlowPathElementPointer getElementBeforeConflict(final FlowPath violationPath,
                int distanceToEnd) {
            // Takes the pointer distanceToEnd + 1 from the end. If that element is a MethodExit
            // directly preceded by a MethodEntering, it steps back to the entering so the empty
            // call is not split.
            IFlowPathElementPointer beforeConflictElement = violationPath.getElementPointerFromEnd(distanceToEnd + 1);
            if (beforeConflictElement.getPathElement() instanceof MethodExit) {
                IFlowPathElementPointer pathElement;
                if ((pathElement = beforeConflictElement.getPrevious()).getPathElement() instanceof MethodEntering) {
                    beforeConflictElement = pathElement;
                }
            }
            return beforeConflictElement;
        }

        private void addViolationPathElements(FlowPath path,
                IFlowPathElementPointer endElement, IFlowPathElementPointer beginningElement) {
            // A do-while, so at least one element is appended; the call stack is updated before
            // each append, and the loop stops after endElement has been appended, which must be
            // reachable from beginningElement.
            IFlowPathIterator iterator = beginningElement.iterator();
            do {
                IPathElement element = iterator.next();
                PathDirection.updateCallStack(path.getForwardContext().getCallStack(), element);
                path.addLast(element);
            } while (!iterator.getPointerToLastReturned().equals(endElement));
        }

        /**
         * @param pathContinuationBuilder
         * @param pathElement
         * @return Element of the continued path at which the violation occurs, or null.
         */
        private IFlowPathElementPointer checkViolationExists1(FlowPath pathContinuationBuilder,
                IFlowPathElementPointer pathElement, Violation violation, IPathContinuator pathContinuator) {

            // Appends the violation's elements one by one and simulates each. It returns the
            // element where the rule reports a violation, or null when the path cannot be
            // continued, simulation stops without a violation, or the elements run out. The
            // continuator's guide is swapped for the check and restored in finally.
            final IMethodAnalysisGuide methodAnalysisGuide = pathContinuator.getMethodAnalysisGuide();
            final IFlowPathElementPointer suspiciousPoint = pathContinuationBuilder.getLastElementPointer();
            try {
                pathContinuator.setMethodAnalysisGuide(new ViolationCheckMethodAnalysisGuide());
                PathAppender pathAppender = new PathAppender(pathContinuator);
                // The state is prepared before the first append so that the simulated tail runs
                // with the original violation's rule information.
                prepareRuleState(
                    (RuleState)pathContinuationBuilder.getState(),
                    (RuleState)violation.getPath().getFlowPath().getState());
                final RuleState ruleState = (RuleState)pathContinuationBuilder.getState();

                do {
                    // When the continuator refuses an element, the beginning built so far is
                    // remembered as a conflict for a later forward retry.
                    if (!pathAppender.append(pathContinuationBuilder, pathElement.getPathElement())) {
                        // the path cannot be continued with this element
                        final int distanceToEnd = pathElement.getElementNumberFromEnd();
                        // A distance of zero from the end is not recorded as a conflict.
                        if (distanceToEnd != 0) { // distance is not zero
                            rememberPathWithConflict(new InfeasibleBeginning(
                                distanceToEnd,
                                pathContinuationBuilder,
                                violation,
                                suspiciousPoint));
                        }
                        return null;
                    }
                    IFlowPathElementPointer lastAddedElement = pathContinuationBuilder.getLastElementPointer();
                    try {
                        // When the simulator returns false, the walk stops, and the last added
                        // element is returned only if the rule already holds a violation.
                        if (!_simulator.process(
                            pathContinuationBuilder.getSimulationContext(),
                            lastAddedElement)) {
                            return isViolationPoint(ruleState, pathElement) ? lastAddedElement : null;
                        }
                    } catch (ElementSimulatorException e) {
                        final int distanceToEnd = pathElement.getElementNumberFromEnd();
                        if (distanceToEnd != 0) { // distance is not zero
                            // After a simulation error the conflict is stored without the element
                            // that failed, so a retry starts from the last simulated state.
                            rememberPathWithConflict(new InfeasibleBeginning(
                                distanceToEnd,
                                getPathWithoutLastElement(pathContinuationBuilder),
                                violation,
                                suspiciousPoint));
                        }
                        return null;
                    }

                    if (isViolationPoint(ruleState, pathElement)) {
                        return lastAddedElement;
                    }

                    IFlowPathElementPointer nextPathElement = pathElement.getNext();
                    // At the end of the violation's elements, the enforcer's path builder listener
                    // is notified first, and only then is the violation checked again.
                    if (nextPathElement == null) {
                        notifyPathFinished(pathContinuationBuilder, violation);
                        if (isViolationPoint(ruleState, pathElement)) {
                            return lastAddedElement;
                        }
                    }
                    pathElement = nextPathElement;
                } while (pathElement != null);

                return null;
            } finally {
                pathContinuator.setMethodAnalysisGuide(methodAnalysisGuide);
            }
        }

        private void notifyPathFinished(FlowPath path, Violation violation) {
            // With no listener on the enforcer, finishing the path is silent.
            IPathBuilderListener pathBuildingListener = getEnforcer().getPathBuilderListener();
            if (pathBuildingListener != null) {
                pathBuildingListener.pathFinished(FinishedFlowPath.create(violation.getPath(), path));
            }
        }

        /**
         * @param path
         * @return Build path which does not contain last adding element.
         */
        private FlowPath getPathWithoutLastElement(FlowPath path) {
            // A path with one element is returned as it is. Otherwise a new path is built from the
            // first element with its own simulation context, copying elements until one equal to
            // the last path element appears.
            IFlowPathIterator iterator = path.getFirstElementPointer().iterator();
            if (!iterator.hasNext()) {
                return path;
            }
            IPathElement lastElement = path.getLastPathElement();
            FlowPath result = FlowPath.createPathWithInitializedPathBuildingContext(iterator.next());
            result.setSimulationContext(new PathSimulationContext(result));
            while (iterator.hasNext()) {
                IPathElement next = iterator.next();
                if (lastElement.equals(next)) {
                    return result;
                }
                result.addLast(next);
            }
            return result;
        }

    }

    /** Listener for printing debug info about the reason of path expanding cancellation. */
    private final class SearchCancelListener extends PathBuilderListener {
        /** It's the SP or the method-enter point, from which the violation search was started. */
        private IPathElement _cause = null;

        /**
         * Records the element the violation search started from, so later cancel messages can name
         * it.
         */
        @Override
        public void builderStarted(FlowPath startingPath) {
            // we can simply use the the violation's beginning pointer because the violation search
            // always starts from the SP
            _cause = startingPath.getViolationBeginningPointer().getPathElement();
        }

        /**
         * Logs the rule id, the cancel status and the recorded start element; the cancelled paths
         * themselves are not logged.
         */
        @Override
        public void pathBuildingCancelled(IPathGrowthListener cancellingValidator,
                PathBuildingInstruction cancellingStatus, List<FlowPath> cancelledPaths) {
            final StringBuilder sb = new StringBuilder();
            sb.append("Path building cancelled.");
            sb.append('\n');
            sb.append("RuleID: {0}");
            sb.append('\n');
            sb.append("Status: {1}");
            sb.append('\n');
            sb.append("Suspicious point: {2}");
            Logger.INSTANCE.debug(UFormat.format(sb.toString(),
                getEnforcer().getDescriptor().getRuleDescription().getRuleId(),
                cancellingStatus,
                _cause));
        }
    }

    // Records the last element added while the rule runner's point description contains "C", so
    // its value is the latest such element, or null if there was none.
    private class ViolationCauseListener extends PathGrowthListener {

        private IFlowPathElementPointer _violationCause = null;

        public IFlowPathElementPointer getViolationCause() {
            return _violationCause;
        }

        @Override
        public PathBuildingInstruction pathGrown(PathGrowthEvent event) {
            // The presentation is read from the shared rule runner after each growth, so it
            // reflects the path being built by the listener's builder.
            final String point = _ruleRunner.getRuleListener().getPresentation().getPointDescription();
            // remember the last added element when the point description contains the cause marker
            if (point.contains("C")) {
                _violationCause = event.getLastAdded();
            }
            return PathBuildingInstruction.CONTINUE_PATH;
        }
    }

    /**
     * Listener, used to find suspicious points.
     */
    public interface ISuspiciousPointSearchSimulator {
        /**
         * Returns whether a suspicious point was found when processing the element;
         * getSuspiciousPaths then gives the paths leading to it, and the first of them defines the
         * point.
         */
        boolean process(IPathElement pathElement, SimulationBasedRuleEnforcer enforcer);

        FlowPath[] getSuspiciousPaths();
    }

    // A single meter shared by every engine instance, used only by enforce.
    private static final PerformanceMeter _ENFORCE_METER = UProfiler.getMeter("RuleEnforceEngine.enforce [inc0]");

    @Override
    public AbstractPathBuilder getPathBuilder() {
        // Exposes the main builder so that a parent engine's constructor can copy this engine's
        // listeners.
        return _pathBuilder;
    }
}
