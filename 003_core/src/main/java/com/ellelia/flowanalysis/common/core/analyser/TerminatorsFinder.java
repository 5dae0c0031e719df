package com.ellelia.flowanalysis.common.core.analyser;

import com.ellelia.flowanalysis.common.cfg.IMethodCfg;
import com.ellelia.flowanalysis.common.cfg.element.IControlFlowElement;
import com.ellelia.flowanalysis.common.cfg.element.IMethodCall;
import com.ellelia.flowanalysis.common.cfg.element.IPathElement;
import com.ellelia.flowanalysis.common.cfg.element.MethodCallPathElement;
import com.ellelia.flowanalysis.common.cfg.element.utils.UCfeFlags;
import com.ellelia.flowanalysis.common.cfg.expression.ISimpleExpression;
import com.ellelia.flowanalysis.common.cfg.expression.constant.Constant;
import com.ellelia.flowanalysis.common.cfg.methodinfo.provider.DummyMethodInfoProvider;
import com.ellelia.flowanalysis.common.configuration.preferences.FAGlobalProperties;
import com.ellelia.flowanalysis.common.core.analyser.pathbuilder.IPathBuildingGuide;
import com.ellelia.flowanalysis.common.core.analyser.pathbuilder.IRefinedMethodCallVisitor;
import com.ellelia.flowanalysis.common.core.analyser.pathbuilder.IRefinedMethodVisitor;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.AbstractSimulationState;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.PathSimulationState;
import com.ellelia.flowanalysis.common.core.incremental.DummyIncrementalAnalysisEnvironment;
import com.ellelia.flowanalysis.common.core.util.PreanalysisDumper;
import com.ellelia.flowanalysis.common.language.IModelMethod;
import com.ellelia.flowanalysis.common.language.UFlags;
import com.ellelia.flowanalysis.common.language.matchers.AbstractMethodMatcher;
import com.ellelia.flowanalysis.common.language.matchers.FalseMethodMatcher;
import com.ellelia.flowanalysis.common.language.models.IModelDescriptor;
import com.ellelia.flowanalysis.common.util.dev.UProfiler;
import com.ellelia.flowanalysis.common.util.dev.UTLoggerWrapper;
import com.ellelia.flowanalysis.common.util.logger.Logger;
import com.ellelia.xtest.common.api.progress.IProgressMonitor;
import com.ellelia.xtest.common.profiler.PerformanceMeter;
import com.ellelia.xtest.services.api.IParasoftServiceContext;

import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

/**
 * Analyser which finds methods from whose leader no terminal node of their CFG is reachable.
 * 
 */
public class TerminatorsFinder implements IPreAnalyseLogic2 {

  private IMethodCallGraph _methodCallGraph = null;

  /**
   * Terminators known up front; methods found by this analysis are kept apart in
   * _foundIndirectTerminators.
   */
  private final AbstractMethodMatcher<IModelDescriptor> _baseTerminatorsMatcher;

  private final LeaderAccessibilityVerifier _leaderAccessibilityVerifier;

  private final Set<IModelMethod> _foundIndirectTerminators = new LinkedHashSet<IModelMethod>();

  /**
   * Work list for postInitialize: methods that became terminators since the last round, whose
   * callers must be checked again.
   */
  private List<IModelMethod> _lastFoundIndirectTerminators = new LinkedList<IModelMethod>();

  /**
   * Methods that call a terminator but can still reach a terminal; a method leaves this set once
   * it is proven to be an indirect terminator.
   */
  private final Set<IModelMethod> _lastFoundPossibleTerminators = new LinkedHashSet<IModelMethod>();

  private final PerformanceMeter _postInitializePerformanceMeter = UProfiler
      .getImportantMeter(getClass().getSimpleName() + ".postInitialize");

  private final boolean _areNoReturnTerminators;

  /**
   * Constructor.
   * 
   * @param baseTerminatorsMatcher
   *          matcher for methods that are considered as terminators
   */
  public TerminatorsFinder(
      AbstractMethodMatcher<IModelDescriptor> baseTerminatorsMatcher) {
    _areNoReturnTerminators = FAGlobalProperties.INSTANCE.shouldConsiderNoreturnFunctionTerminators();
    _baseTerminatorsMatcher = baseTerminatorsMatcher;
    _leaderAccessibilityVerifier = new LeaderAccessibilityVerifier();
  }

  /**
   * Sets the method call graph for the project being analyzed.
   * 
   * @param methodCallGraph
   *          the method call graph
   */
  public void setMethodCallGraph(IMethodCallGraph methodCallGraph) {
    _methodCallGraph = methodCallGraph;
  }

  /**
   * Gets result information.
   * 
   * @return result information
   */
  public ITerminatorsMap getResult() {
    return new TerminatorsMap(_baseTerminatorsMatcher, _foundIndirectTerminators,
        _lastFoundPossibleTerminators);
  }

  /**
   * {@inheritDoc}
   */
  public void preInitialize(IParasoftServiceContext serviceContext, IProgressMonitor progressMonitor)
      throws InitializationFailedException {
  }

  /**
   * {@inheritDoc}
   */
  public void analyzeGraph(IMethodCfg cfg, IProgressMonitor progressMonitor)
      throws InitializationFailedException {
    // Called for its side effect: a noreturn-flagged method is recorded as a terminator before its
    // calls are looked at.
    isTerminator(cfg.getMethod());
    if (containsTerminatorCall(cfg)) {
      analyzeTerminatorCaller(cfg, progressMonitor);
    }
  }

  /**
   * {@inheritDoc}
   */
  public void postInitialize(IProgressMonitor progressMonitor) throws InitializationFailedException {
    _postInitializePerformanceMeter.start();
    UTLoggerWrapper.debug(Logger.INSTANCE, "TerminatorsFinder.postInitialize started");
    try {
      List<IModelMethod> lastFoundIndirectTerminators;
      // Repeats until a fixed point: each new terminator may turn its callers into terminators. It
      // ends because a method enters _foundIndirectTerminators at most once. _methodCallGraph must
      // be set beforehand.
      do {
        lastFoundIndirectTerminators = _lastFoundIndirectTerminators;
        _lastFoundIndirectTerminators = new LinkedList<IModelMethod>();
        Set<IMethodCfg> analyzedCallers = new LinkedHashSet<IMethodCfg>();
        for (IModelMethod modelMethod : lastFoundIndirectTerminators) {
          for (IMethodCall caller : _methodCallGraph.getMethodCallsToMethod(modelMethod)) {
            IMethodCfg callerCfg = caller.getCfg();
            // each caller cfg is analyzed only once per round
            if (analyzedCallers.add(callerCfg)) {
              analyzeTerminatorCaller(callerCfg, progressMonitor);
            }
          }
        }
      } while (_lastFoundIndirectTerminators.size() > 0);
      UTLoggerWrapper.debug(Logger.INSTANCE, "TerminatorsFinder.postInitialize finished successfully");
    } finally {
      UTLoggerWrapper.debug(Logger.INSTANCE, "TerminatorsFinder.postInitialize finished");
      _postInitializePerformanceMeter.stop();
    }
  }

  /**
   * Checks if there are any terminator calls inside the cfg.
   * 
   */
  private boolean containsTerminatorCall(IMethodCfg cfg) {
    boolean result = false;
    // Scans every element without stopping early, so isTerminator runs on each call target and
    // records noreturn targets as terminators.
    for (IControlFlowElement cfe : cfg) {
      if (cfe instanceof IMethodCall) {
        if (isTerminatorCall((IMethodCall)cfe)) {
          result = true;
        }
      }
    }
    return result;
  }

  /**
   * Performs the analysis of the method cfg which uses the terminator(s).
   * 
   */
  private void analyzeTerminatorCaller(IMethodCfg cfg, IProgressMonitor progressMonitor) {
    IModelMethod method = cfg.getMethod();
    // A method already known as an indirect terminator is never analysed again.
    if (!_foundIndirectTerminators.contains(method)) {
      if (isIndirectTerminator(cfg, progressMonitor)) {
        _foundIndirectTerminators.add(method);
        _lastFoundIndirectTerminators.add(method);
        _lastFoundPossibleTerminators.remove(method);
      } else {
        _lastFoundPossibleTerminators.add(method);
      }
    }
  }

  /**
   * Checks if the method of the cfg is an indirect terminator, i.e. no terminal is reachable
   * from its leader.
   * 
   * @param cfg
   *          cfg of the method to check
   * @return <code>true</code> if the method is an indirect terminator
   */
  private boolean isIndirectTerminator(IMethodCfg cfg, IProgressMonitor progressMonitor) {
    return !_leaderAccessibilityVerifier.isAnyTerminalReachable(cfg, progressMonitor);
  }

  /**
   * Checks if the method is terminator.
   * 
   * @param method
   *          method to check
   * @return <code>true</code> if the method is terminator
   */
  private boolean isTerminator(IModelMethod method) {
    if (_baseTerminatorsMatcher.match(method) || _foundIndirectTerminators.contains(method)) {
      // Bit 0x1000000000 of the method flags marks it as noreturn; it only counts when the
      // noreturn option is enabled.
      return true;
    } else if (_areNoReturnTerminators && (method.getFlags() & UFlags.L_FLAG_NO_RETURN) > 0L) {
      // method flagged as noreturn
      _foundIndirectTerminators.add(method);
      _lastFoundIndirectTerminators.add(method);
      _lastFoundPossibleTerminators.remove(method);
      return true;
    } else {
      return false;
    }
  }

  /**
   * Checks if the methodCall is a terminator call, i.e. its target method is a terminator
   * or the call itself is flagged as noreturn.
   * 
   * @param methodCall
   *          methodCall to check
   * @return <code>true</code> if instruction is terminator call
   */
  private boolean isTerminatorCall(IMethodCall methodCall) {
    return isTerminator(methodCall.getTargetMethod())
        || (_areNoReturnTerminators && (methodCall.getFlags() & UCfeFlags.NO_RETURN) > 0L);
  }

  /**
   * Breadth-first walk from the CFG leader over a builder with dummy environments, so calls are
   * not followed into other methods. The walk stops at terminator calls and ends at the first
   * terminal reached.
   */
  private final class LeaderAccessibilityVerifier extends PathGrowthListener {

    private final BreadthFirstPathBuilder _pathBuilder;

    private final Set<IPathElement> _visitedElements = new LinkedHashSet<IPathElement>();

    private IMethodCfg _cfg = null;

    private Set<IControlFlowElement> _terminals;

    private boolean _terminalReached = false;

    public LeaderAccessibilityVerifier() {
      _pathBuilder = new BreadthFirstPathBuilder(
          new NextFlowElementsProvider(new PathBuildingEnvironment(new DummyIncrementalAnalysisEnvironment(
              DummyMethodCallGraph.INSTANCE, DummyHandlersMap.INSTANCE, DummyExceptionsFinder.INSTANCE),
              DummyMethodInfoProvider.INSTANCE, new InternalPathBuildingGuide(), null,
              DummyTerminatorsMap.INSTANCE, FalseMethodMatcher.INSTANCE,
              DummyGlobalsMap.INSTANCE, DummyFinalsMap.INSTANCE,
              DummyHandlersMap.INSTANCE)));
      _pathBuilder.addPathGrowthListener(this);
    }

    /**
     * {@inheritDoc}
     */
    public PathBuildingInstruction pathGrown(PathGrowthEvent event) {
      IPathElement pathElement = event.getLastAdded().getPathElement();
      IControlFlowElement element = pathElement.getCfgElement();
      if (pathElement instanceof MethodCallPathElement
          && isTerminatorCall(((MethodCallPathElement)pathElement).getMethodCall())) {
        // A path through a terminator call never returns, so it cannot prove that a terminal is
        // reachable.
        return PathBuildingInstruction.CANCEL_PATH_INVALID;
      } else if (_terminals.contains(element)) {
        _terminalReached = true;
        return PathBuildingInstruction.FINISH_BUILDING;
      } else if (_visitedElements.add(pathElement)) {
        return PathBuildingInstruction.CONTINUE_PATH;
      } else {
        return PathBuildingInstruction.CANCEL_PATH_REPEAT_ELEMENT;
      }
    }

    /**
     * Checks if leader of the cfg can reach any terminal.
     * 
     * @param cfg
     *          cfg to check if the leader can reach the terminal
     * @param progressMonitor
     *          progress monitor
     * @return <code>true</code> if the leader of the cfg can reach any terminal
     */
    public boolean isAnyTerminalReachable(IMethodCfg cfg, IProgressMonitor progressMonitor) {
      _cfg = cfg;
      // State is reset for every check because a single verifier is reused for all CFGs; this also
      // makes it non-reentrant.
      _terminals = new HashSet<IControlFlowElement>(Arrays.asList(_cfg.getTerminals()));
      _terminalReached = false;
      _visitedElements.clear();
      _pathBuilder.buildPaths(cfg.getLeader(), progressMonitor);
      return _terminalReached;
    }

  }

  /**
   * Implementation of <code>IPathBuildingGuide</code> used with <code>TerminatorsFinder</code>.
   * 
   */
  public static final class InternalPathBuildingGuide implements IPathBuildingGuide {

    /**
     * {@inheritDoc}
     */
    public void visitMethodCallsToMethod(PathSimulationState pathSimulationState, IModelMethod method,
        IRefinedMethodCallVisitor methodCallVisitor) {
      // do nothing
    }

    /**
     * {@inheritDoc}
     */
    public void visitPossibleCallTargets(FlowPath path, IMethodCall methodCall,
        IRefinedMethodVisitor refinedMethodVisitor) {
      // Only the static target is visited; no refinement of call targets is needed for
      // reachability.
      refinedMethodVisitor.visit(methodCall.getTargetMethod());
    }

    /**
     * {@inheritDoc}
     */
    public Boolean getBooleanValue(AbstractSimulationState pathSimulationState,
        ISimpleExpression condition) {
      // Returning null leaves conditions unresolved, so both branches are explored.
      return null;
    }

    /**
     * {@inheritDoc}
     */
    public Constant getConstantValue(AbstractSimulationState pathSimulationState,
        ISimpleExpression condition) {
      return null;
    }

    /**
     * {@inheritDoc}
     */
    public void prepareForSimulation(FlowPath path) {
      // nothing to do
    }
  }

  /**
   * {@inheritDoc}
   */
  public void dumpPreanalysisData(PreanalysisDumper dumper) {
    dumper.startDumpingAnalyser("TerminatorsFinder_results");
    dumper.sortAndDumpCollection(_foundIndirectTerminators, "Indirect_terminators_set");
    dumper.sortAndDumpCollection(_lastFoundPossibleTerminators, "Possible_terminators_set");
    dumper.endDumpingAnalyser();
  }

}
