/*
 * Front end that keeps every collaborator a flow-analysis run needs and passes them to a
 * FlowAnalysisChecker built from the graph iterator observer. It offers two routes:
 * performFlowAnalysis runs a whole analysis with the given properties, while initialize, analyze
 * and finalizeAnalyzer expose separate stages of the checker. cleanUp releases the checker and
 * closes the graph repository, so nothing should be called on the object after it.
 */
package com.ellelia.flowanalysis.common.core.analyzer;

import com.ellelia.flowanalysis.common.cfg.location.ISourceLocationTranslator;
import com.ellelia.flowanalysis.common.configuration.preferences.IFAPreferences;
import com.ellelia.flowanalysis.common.configuration.preferences.IFAProperties;
import com.ellelia.flowanalysis.common.core.ICfgLanguageTools;
import com.ellelia.flowanalysis.common.core.ILanguageDialectProvider;
import com.ellelia.flowanalysis.common.core.analyser.IAggregatedGraphsRepository;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.GarbageCollector;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.ISimulatorExtension;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.strings.IStringOperations;
import com.ellelia.flowanalysis.common.core.checker.EngineInitializer;
import com.ellelia.flowanalysis.common.core.checker.FlowAnalysisChecker;
import com.ellelia.flowanalysis.common.core.checker.IFlowAnalysisLanguageFactory;
import com.ellelia.flowanalysis.common.core.checker.IGraphIteratorObserver;
import com.ellelia.flowanalysis.common.core.checker.rule.Rule;
import com.ellelia.flowanalysis.common.core.checker.standards.IRuleEnforcingTrackerFactory;
import com.ellelia.flowanalysis.common.core.incremental.IIncrementalAnalysisToolsFactory;
import com.ellelia.xtest.common.api.ITestableInput;
import com.ellelia.xtest.common.api.progress.IProgressMonitor;
import com.ellelia.xtest.results.api.IResult;
import com.ellelia.xtest.results.api.IResultsServiceContext;

import java.util.Collection;

/**
 * This is external interface to analyze flow analysis
 * 
 */
public class FlowAnalysisAnalyzer
{
  /**
   * Not final because cleanUp sets it to null; every other method dereferences it, so a call after
   * cleanUp fails with a NullPointerException.
   */
  private FlowAnalysisChecker _checker;
  private final IAggregatedGraphsRepository _graphsRepository;
  private final Rule[] _enabledRules;
  private final IResultsServiceContext _context;
  private final IFlowAnalysisLanguageFactory _languageFactory;
  private final IIncrementalAnalysisToolsFactory _incrementalAnalysisFactory;
  private final IStringOperations _stringOperations;
  private final ICfgLanguageTools _cfgLanguageTools;
  private final ISimulatorExtension _simulatorExtension;
  private final GarbageCollector _garbageCollector;
  private final IRuleEnforcingTrackerFactory _ruleEnforcingTrackerFactory;
  private IProgressMonitor _progressMonitor;
  private final ISourceLocationTranslator _sourceLocationTranslator;
  private final boolean _bParallel;
  private final EngineInitializer _engineInitializer;
  private final ILanguageDialectProvider _langDialectProvider;

  /**
   * Only the checker is built here; every other argument is stored unchanged and passed on later,
   * so none of it is checked or used at construction time.
   */
  public FlowAnalysisAnalyzer(IAggregatedGraphsRepository graphsRepository,
      IGraphIteratorObserver graphIteratorObserver, Rule[] enabledRules, IResultsServiceContext context,
      IFlowAnalysisLanguageFactory languageFactory, IIncrementalAnalysisToolsFactory incrementalAnalysisFactory,
      IStringOperations stringOperations, ICfgLanguageTools cfgLanguageTools,
      ISimulatorExtension simulatorExtension, GarbageCollector garbageCollector,
      IRuleEnforcingTrackerFactory ruleEnforcingTrackerFactory, IProgressMonitor progressMonitor,
      ISourceLocationTranslator sourceLocationTranslator, boolean bParallel, EngineInitializer engineInitializer,
      ILanguageDialectProvider langDialectProvider) {
   _checker = new FlowAnalysisChecker(graphIteratorObserver);
   _graphsRepository = graphsRepository;
   _enabledRules = enabledRules;
   _context = context;
   _languageFactory = languageFactory;
   _incrementalAnalysisFactory = incrementalAnalysisFactory;
   _stringOperations = stringOperations;
   _cfgLanguageTools = cfgLanguageTools;
   _simulatorExtension = simulatorExtension;
   _garbageCollector = garbageCollector;
   _ruleEnforcingTrackerFactory = ruleEnforcingTrackerFactory;
   _progressMonitor = progressMonitor;
   _sourceLocationTranslator = sourceLocationTranslator;
   _bParallel = bParallel;
   _engineInitializer = engineInitializer;
   _langDialectProvider = langDialectProvider;
 }

  /**
   * Runs the complete analysis in one call, passing the enabled rules, the parallel flag and the
   * given properties together with every stored collaborator.
   */
  public Iterable<IResult> performFlowAnalysis(Collection<ITestableInput> inputsToAnalyze,
      IFAProperties flowAnalysisProperties) {
   return _checker.performFlowAnalysis(_graphsRepository, inputsToAnalyze, _enabledRules, _context,
       _languageFactory, _incrementalAnalysisFactory, _stringOperations, _cfgLanguageTools,
       _simulatorExtension, _garbageCollector, _progressMonitor, _ruleEnforcingTrackerFactory,
       _sourceLocationTranslator, _bParallel, flowAnalysisProperties, _engineInitializer, _langDialectProvider);
 }

  /**
   * Prepares the checker with the preferences and inputs but no rules; rules, the parallel flag
   * and the location translator are only passed later through analyze.
   */
  public void initialize(IFAPreferences faProperties, Collection<ITestableInput> inputsToAnalyze) {
   _checker.initialize(_graphsRepository, _context, _languageFactory, _incrementalAnalysisFactory,
       _stringOperations, _cfgLanguageTools, _simulatorExtension, _garbageCollector, _progressMonitor,
       _ruleEnforcingTrackerFactory, faProperties, _engineInitializer, inputsToAnalyze, _langDialectProvider);
 }

  /**
   * Passes only the repository, rules, monitor, parallel flag, context and translator; the other
   * collaborators are expected to have reached the checker already through initialize.
   */
  public Iterable<IResult> analyze(Collection<ITestableInput> inputsToAnalyze) {
   return _checker.analyze(_graphsRepository, inputsToAnalyze, _enabledRules, _progressMonitor, _bParallel,
       _context, _sourceLocationTranslator);
 }

  /**
   * Lets the checker finish its work, reporting to the same progress monitor used by the other
   * stages.
   */
  public void finalizeAnalyzer() {
   _checker.finalizeChecker(_progressMonitor);
 }

  /**
   * Reports what the checker found, so it must be asked before cleanUp drops the checker.
   */
  public boolean foundErrorDuringIncrementalAnalysis() {
   return _checker.foundErrorDuringIncrementalAnalysis();
 }

  public void cleanUp() {
   // The checker is cleaned up before the repository is closed, since its state may still refer to
   // graphs held there.
   _checker.cleanUp();
   _checker = null;
   _graphsRepository.close();
 }
  }
