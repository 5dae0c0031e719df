/*
 * Builds and holds the whole-program data that flow analysis rules need before checking: a method
 * call graph, global, final and handler maps, an exceptions finder, a terminators map and an
 * always-analyze matcher. Construction installs a language factory into static configuration and a
 * scoped CFG provider. performPreanalysis then fills the data fields by one of three paths (dummy,
 * full graph scan or compact repository scan), or readInitializationData restores them from a file
 * written by storeInitializationData. createRuleEnforcingContext packages the current fields for
 * rule checking and cleanSessionCaches drops them, so calls go: construct, preanalyse or read,
 * then create the context.
 */
package com.ellelia.flowanalysis.common.core.checker;

import com.ellelia.flowanalysis.common.cfg.factory.IControlFlowGraphBundleFactory;
import com.ellelia.flowanalysis.common.cfg.id.factory.ICfgIdentifierFactory;
import com.ellelia.flowanalysis.common.cfg.utils.UCfgIdentifier;
import com.ellelia.flowanalysis.common.cfg.utils.UConfiguration;
import com.ellelia.flowanalysis.common.cfg.utils.UGlobalCaches;
import com.ellelia.flowanalysis.common.configuration.preferences.FAGlobalProperties;
import com.ellelia.flowanalysis.common.configuration.preferences.FALoggingOptions;
import com.ellelia.flowanalysis.common.configuration.preferences.IFAPreferences;
import com.ellelia.flowanalysis.common.core.FAExtensions;
import com.ellelia.flowanalysis.common.core.analyser.CompositePreAnalyseLogic2;
import com.ellelia.flowanalysis.common.core.analyser.DummyExceptionsFinder;
import com.ellelia.flowanalysis.common.core.analyser.DummyFinalsMap;
import com.ellelia.flowanalysis.common.core.analyser.DummyGlobalsMap;
import com.ellelia.flowanalysis.common.core.analyser.DummyHandlersMap;
import com.ellelia.flowanalysis.common.core.analyser.DummyMethodCallGraph;
import com.ellelia.flowanalysis.common.core.analyser.ExceptionsFinderBuilder;
import com.ellelia.flowanalysis.common.core.analyser.FinalsMapBuilder;
import com.ellelia.flowanalysis.common.core.analyser.FlowPath;
import com.ellelia.flowanalysis.common.core.analyser.GlobalDataBundle;
import com.ellelia.flowanalysis.common.core.analyser.GlobalsMapBuilder;
import com.ellelia.flowanalysis.common.core.analyser.GraphAnalyzerVisitor;
import com.ellelia.flowanalysis.common.core.analyser.HandlersMapBuilder;
import com.ellelia.flowanalysis.common.core.analyser.IAggregatedGraphsRepository;
import com.ellelia.flowanalysis.common.core.analyser.IExceptionsFinder;
import com.ellelia.flowanalysis.common.core.analyser.IFinalsMap;
import com.ellelia.flowanalysis.common.core.analyser.IGlobalsMap;
import com.ellelia.flowanalysis.common.core.analyser.IGraphsProvider;
import com.ellelia.flowanalysis.common.core.analyser.IHandlersMap;
import com.ellelia.flowanalysis.common.core.analyser.IMethodCallGraph;
import com.ellelia.flowanalysis.common.core.analyser.IPreAnalyseLogic2;
import com.ellelia.flowanalysis.common.core.analyser.IPresentationProvider;
import com.ellelia.flowanalysis.common.core.analyser.ITerminatorsMap;
import com.ellelia.flowanalysis.common.core.analyser.IThrownTypesProvider;
import com.ellelia.flowanalysis.common.core.analyser.InMemoryExceptionsFinderBuilder;
import com.ellelia.flowanalysis.common.core.analyser.InMemoryMethodCallGraphBuilder;
import com.ellelia.flowanalysis.common.core.analyser.IndexedExceptionsFinderBuilder;
import com.ellelia.flowanalysis.common.core.analyser.IndexedMethodCallGraphBuilder;
import com.ellelia.flowanalysis.common.core.analyser.InitializationFailedException;
import com.ellelia.flowanalysis.common.core.analyser.MethodCallGraphBuilder;
import com.ellelia.flowanalysis.common.core.analyser.PathBuildingEnvironmentFactory;
import com.ellelia.flowanalysis.common.core.analyser.RealGraphsProvider;
import com.ellelia.flowanalysis.common.core.analyser.TerminatorsFinder;
import com.ellelia.flowanalysis.common.core.analyser.TerminatorsMap;
import com.ellelia.flowanalysis.common.core.analyser.preanalysis.data.CompactExceptionsFinderBuilder;
import com.ellelia.flowanalysis.common.core.analyser.preanalysis.data.CompactFinalsMapBuilder;
import com.ellelia.flowanalysis.common.core.analyser.preanalysis.data.CompactGlobalsMapBuilder;
import com.ellelia.flowanalysis.common.core.analyser.preanalysis.data.CompactHandlersMapBuilder;
import com.ellelia.flowanalysis.common.core.analyser.preanalysis.data.CompactInMemoryExceptionsFinderBuilder;
import com.ellelia.flowanalysis.common.core.analyser.preanalysis.data.CompactInMemoryMethodCallGraphBuilder;
import com.ellelia.flowanalysis.common.core.analyser.preanalysis.data.CompactIndexedExceptionsFinderBuilder;
import com.ellelia.flowanalysis.common.core.analyser.preanalysis.data.CompactIndexedMethodCallGraphBuilder;
import com.ellelia.flowanalysis.common.core.analyser.preanalysis.data.CompactMethodCallGraphBuilder;
import com.ellelia.flowanalysis.common.core.analyser.preanalysis.data.CompactTerminatorsFinder;
import com.ellelia.flowanalysis.common.core.analyser.preanalysis.data.CompositeCompactPreanalysisBuilder;
import com.ellelia.flowanalysis.common.core.analyser.preanalysis.data.ICompactPreanalysisBuilder;
import com.ellelia.flowanalysis.common.core.analyser.preanalysis.data.util.CompactGraphsIterator;
import com.ellelia.flowanalysis.common.core.checker.standards.AlwaysAnalyzeFunctionsProvider;
import com.ellelia.flowanalysis.common.core.checker.standards.RuleEnforcingContext;
import com.ellelia.flowanalysis.common.core.checker.standards.TerminatorsProvider;
import com.ellelia.flowanalysis.common.core.incremental.IncrementalAnalysisManager;
import com.ellelia.flowanalysis.common.core.models.ModelCfgFactory;
import com.ellelia.flowanalysis.common.core.repository.Configuration;
import com.ellelia.flowanalysis.common.core.repository.ScopedMethodInfoProvider;
import com.ellelia.flowanalysis.common.core.ruleengine.RuleRunnerFactory;
import com.ellelia.flowanalysis.common.core.rules.AliasDefinitionsFinder;
import com.ellelia.flowanalysis.common.core.rules.IRuleRunnerFactory;
import com.ellelia.flowanalysis.common.core.rules.ITerminatorsProvider;
import com.ellelia.flowanalysis.common.core.rules.RuleCheckingContext;
import com.ellelia.flowanalysis.common.core.util.FASetupProblem;
import com.ellelia.flowanalysis.common.core.util.GraphsIterator;
import com.ellelia.flowanalysis.common.core.util.IGraphIterationListener;
import com.ellelia.flowanalysis.common.core.util.PreanalysisDumper;
import com.ellelia.flowanalysis.common.language.ITypeInfoProvider;
import com.ellelia.flowanalysis.common.language.comparator.ILanguageElementsComparatorProvider;
import com.ellelia.flowanalysis.common.language.matchers.AbstractMethodMatcher;
import com.ellelia.flowanalysis.common.language.models.IModelDescriptor;
import com.ellelia.flowanalysis.common.language.models.ModelAspectId;
import com.ellelia.flowanalysis.common.language.models.UModels;
import com.ellelia.flowanalysis.common.util.collections.IObjectComparator;
import com.ellelia.flowanalysis.common.util.dev.UProfiler;
import com.ellelia.flowanalysis.common.util.logger.Logger;
import com.ellelia.xtest.common.api.MessageSeverity;
import com.ellelia.xtest.common.api.progress.IProgressMonitor;
import com.ellelia.xtest.common.diagnostic.SelfMeasuringOperation;
import com.ellelia.xtest.common.profiler.PerformanceMeter;
import com.ellelia.xtest.repository.api.IArchivist;
import com.ellelia.xtest.repository.api.ISerializationPolicy;
import com.ellelia.xtest.repository.impl.jcs.JcsRepositoryException;
import com.ellelia.xtest.results.api.IResultsServiceContext;
import com.ellelia.xtest.services.api.IParasoftServiceContext;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;

/**
 * Abstract with a protected constructor: subclasses supply the language factory and preferences,
 * and may override createCfgFactory, createRuleRunnerFactory and runInitOperation.
 */
public abstract class EngineInitializer
{ 
  /**
   * Static, so every constructor call overwrites it and all instances share it; the most recently
   * constructed initializer decides what getLanguageFactory and every preanalysis path see. It
   * stays null until the first construction.
   */
  private static IFlowAnalysisLanguageFactory _CONFIGURATION = null;
  
  /**
   * Wall-time meters handed to SelfMeasuringOperation; being static, the same meters are reused by
   * every initializer and every preanalysis run.
   */
  private static final PerformanceMeter _PROFILER_INI_ENV_PRE = UProfiler.getMeter("Initialization: environment preinitialization [wall time]"); //$NON-NLS-1$
  
  private static final PerformanceMeter _PROFILER_INI_ENV_INI = UProfiler.getMeter("Initialization: environment initialization [wall time]"); //$NON-NLS-1$

  private static final PerformanceMeter _PROFILER_INI_ENV_POST = UProfiler.getMeter("Initialization: environment postinitialization [wall time]"); //$NON-NLS-1$

  
  /**
   * Returned by getLanguageFactory before any initializer exists. Every getter returns false or
   * null, with two exceptions: getLanguageElementsComparatorProvider throws
   * UnsupportedOperationException, and getModelProvider returns a fresh provider whose two getters
   * return null.
   */
  private static final IFlowAnalysisLanguageFactory _FAKE_LANGUAGE_FACTORY = 
    new IFlowAnalysisLanguageFactory() {
      
      public boolean getCompleteOneElementPathViolationsOption()
      {
        return false;
      }
      
      public AbstractElementDescriptorsBuilder getElementsDescriptorBuilder(IPresentationProvider presentationProvider, IDescriptorTypeChangeListener dtlistener, FlowPath flowPath)
      {
        return null;
      }

      public IControlFlowGraphBundleFactory getGraphsBundleFactory()
      {
        return null;
      }

      public ILanguageElementsComparatorProvider getLanguageElementsComparatorProvider()
      {
        throw new UnsupportedOperationException();
      }

      public IFALanguageModelProvider getModelProvider()
      {
        return new IFALanguageModelProvider() {        
          public IArchivist getCfgModels()
          {
            return null;
          }
          
          public IThrownTypesProvider getThrownTypesProvider()
          {
            return null;
          }
        };
      }

      public ITypeInfoProvider getTypeInfoProvider()
      {
        return null;
      }

      public ICfgIdentifierFactory getCfgIdentifierFactory()
      {
        return null;
      }
    };
  
  
  /**
   * Set only by createRuleEnforcingContext and cleared by cleanSessionCaches.
   */
  private PathBuildingEnvironmentFactory _pathBuildingEnvironmentFactory = null;  
  /**
   * Preanalysis results. They start null and are assigned together by performDummyPreanalysis, by
   * either scanning path or by readInitializationData, then reset to null by cleanSessionCaches.
   */
  private IMethodCallGraph _methodCallGraph = null;
  private IExceptionsFinder _exceptionsFinder = null;
  private ITerminatorsMap _terminatorsMap = null;
  private AbstractMethodMatcher<IModelDescriptor> _alwaysAnalyzeFunctionsMatcher = null;
  private IGlobalsMap _globalsMap = null;
  private IFinalsMap _finalsMap = null;
  private IHandlersMap _handlersMap = null;
  /**
   * Preferences fixed at construction. They are used to build terminator matchers and are passed
   * to the rule checking and rule enforcing contexts.
   */
  private final IFAPreferences _faProperties;

  /**
   * Set by runInitOperation or by the catch in the public performPreanalysis. That method reads it
   * and resets it after reporting, so one failure is reported once and does not carry into the
   * next run.
   */
  private boolean _errorDuringPreanalysis = false;

  /**
   * _CONFIGURATION must be assigned first, because initializeGlobalConfiguration and
   * initializeCFGFactory read the static field rather than the parameter.
   */
  protected EngineInitializer(IFlowAnalysisLanguageFactory languageFactory, IFAPreferences faProperties) {    
    _faProperties = faProperties;
    try
    {
      _CONFIGURATION = languageFactory;
      initializeGlobalConfiguration();
      
      //init modelsFactory
      initializeCFGFactory();
    }
    catch (IllegalArgumentException e)
    {
      // Only these two exception types are logged, as warnings, before being rethrown; any other
      // exception from the factory propagates without logging.
      Logger.INSTANCE.warn(e);
      throw e;
    }
    catch (ClassCastException e)
    {
      Logger.INSTANCE.warn(e);
      throw e;
    }
  }
  
  
  
  /**
   * Builds a new PathBuildingEnvironmentFactory from the preanalysis fields as they are at call
   * time and keeps it until cleanSessionCaches. Called before any preanalysis or after cleanup, it
   * passes those fields as null.
   */
  public final RuleEnforcingContext createRuleEnforcingContext(IListenersFactory listenersFactory, IProgressMonitor progressMonitor)
  {    
    _pathBuildingEnvironmentFactory = new PathBuildingEnvironmentFactory( 
      _methodCallGraph, 
      _exceptionsFinder, 
      _terminatorsMap, 
      _alwaysAnalyzeFunctionsMatcher, 
      _globalsMap, _finalsMap, _handlersMap);

    // The one-element-path option comes from the static language factory, so it reflects the most
    // recently constructed initializer.
    final RuleCheckingContext  ruleCheckingContext = new RuleCheckingContext(_faProperties, _CONFIGURATION.getCompleteOneElementPathViolationsOption());

    // createRuleRunnerFactory is called once per context, so a subclass override takes effect
    // here.
    return new RuleEnforcingContext(  
      ruleCheckingContext, 
      createRuleRunnerFactory(), 
      _pathBuildingEnvironmentFactory,
      listenersFactory,
      progressMonitor,
      _faProperties);
  }  
  
  /**
   * Picks one of three preanalysis strategies from global properties. Any failure becomes a single
   * setup problem report rather than an exception. The graphs repository is used only by the
   * compact path.
   */
  public void performPreanalysis(IResultsServiceContext context, IProgressMonitor progressMonitor, IAggregatedGraphsRepository graphsRepository) {
    try {
      // Example: with preanalysis enabled and CFG storage enabled but compact data off, the final
      // else branch runs the full scan.
      if(FAGlobalProperties.INSTANCE.isPreanalysisDisabled()) {
        performDummyPreanalysis();
      } else if(FAGlobalProperties.INSTANCE.isCfgStorageEnabled() && FAGlobalProperties.INSTANCE.isCompactDataPreanalysisUsed() ) {
        performPreanalysisUsingCompactData(context, progressMonitor.subTask(), graphsRepository);
      } else {
        performPreanalysis(context, progressMonitor.subTask());
      }
    } catch(Throwable t) {
      // Catching Throwable means that errors from any strategy end here and only set the flag.
      // This includes a JcsRepositoryException rethrown by runInitOperation and a dump failure on
      // the compact path.
      Logger.INSTANCE.error("A problem has been encoutered during preanalysis");
      Logger.INSTANCE.error(t);
      _errorDuringPreanalysis = true;
    }
    // The flag has two sources: this catch, and runInitOperation, which swallows failures from
    // individual stages. Checking it after the try covers both.
    if(_errorDuringPreanalysis) {
      context.reportSetupResult(new FASetupProblem("PreAnalysisProblem", Messages.FAPreAnalysis_MESSAGE, new String[0], 1));
      _errorDuringPreanalysis = false;
    }
  }

  /**
   * Installs the Dummy singletons for the graph-derived data without scanning any graphs. The
   * terminators map still receives the configured terminators matcher, together with two empty
   * sets.
   */
  private void performDummyPreanalysis() {
    _methodCallGraph = DummyMethodCallGraph.INSTANCE;
    _globalsMap = DummyGlobalsMap.INSTANCE;
    _finalsMap = DummyFinalsMap.INSTANCE;
    _handlersMap = DummyHandlersMap.INSTANCE;
    _exceptionsFinder = DummyExceptionsFinder.INSTANCE;
    _terminatorsMap = new TerminatorsMap(getTerminatorsMatcher(_faProperties), 
        new LinkedHashSet<>(), 
        new LinkedHashSet<>());

    _alwaysAnalyzeFunctionsMatcher = getFunctionsToAnalyzeMatcher();

  }
 
  /**
   * Full scan. It creates six builders and drives them through up to three measured stages:
   * pre-initialize, visit every graph, post-initialize. It then optionally dumps their data and
   * copies their results into the fields.
   */
  private void performPreanalysis(IParasoftServiceContext context, IProgressMonitor progressMonitor) {
    final PerformanceMeter preanalysisPerformanceMeter = UProfiler.getImportantMeter("Preanalysis");
    preanalysisPerformanceMeter.start();
    
    final IObjectComparator<?> languageElementsComparator = _CONFIGURATION.getLanguageElementsComparatorProvider().createFullBinaryComparator();
    
    // Graph swapping selects the indexed builders for the call graph and the exceptions finder,
    // and the in-memory ones otherwise; the other four builders are the same in both cases.
    final boolean isGraphsSwappingEnabled = IncrementalAnalysisManager.getInstance().isGraphsSwappingEnabled();
    
    final MethodCallGraphBuilder methodCallGraphBuilder = isGraphsSwappingEnabled ? 
        new IndexedMethodCallGraphBuilder(languageElementsComparator) : 
        new InMemoryMethodCallGraphBuilder(languageElementsComparator);
    
    // This is the provider installed by initializeCFGFactory during construction, unless something
    // has replaced it since.
    final IGraphsProvider graphsProvider = Configuration.getScopedMethodInfoProvider();
    
    final IThrownTypesProvider thrownTypesProvider = _CONFIGURATION.getModelProvider().getThrownTypesProvider();
    
    final ExceptionsFinderBuilder exceptionsFinderBuilder = isGraphsSwappingEnabled ?
        new IndexedExceptionsFinderBuilder(thrownTypesProvider) :
        new InMemoryExceptionsFinderBuilder(thrownTypesProvider);
    
    final TerminatorsFinder terminatorsFinder = new TerminatorsFinder(getTerminatorsMatcher(_faProperties));
    
    final GlobalsMapBuilder globalsMapBuilder = new GlobalsMapBuilder();
    
    final FinalsMapBuilder finalsMapBuilder = new FinalsMapBuilder();
    
    final HandlersMapBuilder handlersMapBuilder = new HandlersMapBuilder();
                                     
    // The composite forwards preInitialize, graph visits and dumping to all six builders.
    // Post-initialization does not go through it; each builder is handled separately below,
    // because the call graph has to come first.
    final IPreAnalyseLogic2  env = new CompositePreAnalyseLogic2(new IPreAnalyseLogic2[]{  
        methodCallGraphBuilder,
        globalsMapBuilder,
        finalsMapBuilder,
        handlersMapBuilder,
        exceptionsFinderBuilder,
        terminatorsFinder 
      });    
    
    // The task is declared as 100 units, and the three stages take sub tasks of 10, 25 and 15
    // units.
    progressMonitor.startTask(Messages.EngineInitializer_GRAPH_SCANNING, 100);
    
    SelfMeasuringOperation[] aInitOperations = new SelfMeasuringOperation[]{
        new SelfMeasuringOperation(_PROFILER_INI_ENV_PRE) {
          public void run() throws InitializationFailedException
          {
            env.preInitialize(context, progressMonitor.subTask(10));
            progressMonitor.currentDetail(Messages.EngineInitializer_INITIALIZING_PRESCAN, MessageSeverity.NORMAL);
          }
        }, 
        new SelfMeasuringOperation(_PROFILER_INI_ENV_INI) {
          public void run() throws InitializationFailedException
          {
            // Each graph reaches the composite through GraphAnalyzerVisitor. The
            // RealGraphsProvider receives null as its second argument and an empty synchronized
            // set as its third.
            IGraphIterationListener graphAnalyzer = new GraphAnalyzerVisitor(env);
            RealGraphsProvider realGraphsProvider = new RealGraphsProvider(graphsProvider, null, Collections.synchronizedSet(new HashSet<>()));
            
            new GraphsIterator(realGraphsProvider, graphAnalyzer, Messages.EngineInitializer_INITIALIZING_IN_PROGRESS_TEMPLATE).iterateGraphs(progressMonitor.subTask(25));
          }
        }, 
        new SelfMeasuringOperation(_PROFILER_INI_ENV_POST) {
          public void run() throws InitializationFailedException
          {
            IProgressMonitor subTask = progressMonitor.subTask(15);
            // The call graph must be finished and fetched first. The globals, exceptions and
            // terminators builders receive it through setMethodCallGraph before their own
            // postInitialize.
            methodCallGraphBuilder.postInitialize(subTask);
            _methodCallGraph = methodCallGraphBuilder.getMethodCallGraph();
            
            globalsMapBuilder.setMethodCallGraph( _methodCallGraph );
            globalsMapBuilder.postInitialize(subTask);
            
            // The finals and handlers builders take no call graph, and they are given the whole
            // monitor rather than the 15-unit sub task.
            finalsMapBuilder.postInitialize(progressMonitor);
            
            handlersMapBuilder.postInitialize(progressMonitor);
            
            exceptionsFinderBuilder.setMethodCallGraph( _methodCallGraph );
            exceptionsFinderBuilder.postInitialize(subTask);
            
            terminatorsFinder.setMethodCallGraph( _methodCallGraph );
            terminatorsFinder.postInitialize(subTask);
            
            progressMonitor.currentDetail(Messages.EngineInitializer_FINALIZING_PRESCAN, MessageSeverity.NORMAL);
          }
        }
    };
    // Cancellation is checked before each stage. On cancel the method returns at once, before the
    // dump and the field assignments, so the result fields keep whatever values they held before.
    for (int i = 0; i < aInitOperations.length; ++i) {      
      if(progressMonitor.isCanceled()) {
        return;
      }
      if (aInitOperations[i] != null) {
        runInitOperation(aInitOperations[i]);
      }
    }
    
    // A non-null debug location turns on a dump of every builder's data. In this path a dump
    // failure is only logged as a warning, and the results are still installed afterwards.
    final String sDumpFileLoc = FALoggingOptions.INSTANCE.getDebugPreanalysisLoggingFileLocation();
    if (sDumpFileLoc != null) {
      try {
        final PreanalysisDumper dumper = new PreanalysisDumper(sDumpFileLoc);
        env.dumpPreanalysisData(dumper);
        
        dumper.finishDumping();
      } catch(Exception e) {
        Logger.INSTANCE.warn("Could not finish dumping preanalysis data because of exception: " + e);  //$NON-NLS-1$
      }      
    }
    
    
    // Results are read after all stages have run, even if a stage failed and set the error flag;
    // whatever each builder holds at that point is installed.
    _globalsMap = globalsMapBuilder.getResult();
    _finalsMap = finalsMapBuilder.getResult();
    _handlersMap = handlersMapBuilder.getResult();
    _exceptionsFinder = exceptionsFinderBuilder.getResult();

    _terminatorsMap = terminatorsFinder.getResult();    
    
    // The matcher comes from a new AlwaysAnalyzeFunctionsProvider and does not depend on the
    // scanned graphs.
    _alwaysAnalyzeFunctionsMatcher = getFunctionsToAnalyzeMatcher();   
    
    preanalysisPerformanceMeter.stop();
    progressMonitor.endTask();
  }
  
  
  /**
   * Compact path. It reads graphs from the aggregated repository instead of the scoped provider
   * and has two stages, with no pre-initialize step. Builders receive the repository at
   * construction, except the finals builder and the terminators finder.
   */
  private void performPreanalysisUsingCompactData(IParasoftServiceContext context, IProgressMonitor progressMonitor, IAggregatedGraphsRepository graphsRepository) {
    final PerformanceMeter preanalysisPerformanceMeter = UProfiler.getImportantMeter("Compact Preanalysis");
    preanalysisPerformanceMeter.start();
    
    // The unchecked cast lets the comparator be handed to the compact builders typed as Object;
    // the element type is not checked at this point.
    @SuppressWarnings("unchecked")
    final IObjectComparator<Object> languageElementsComparator = 
      (IObjectComparator<Object>) _CONFIGURATION.getLanguageElementsComparatorProvider().createFullBinaryComparator();
    
    final boolean isGraphsSwappingEnabled = IncrementalAnalysisManager.getInstance().isGraphsSwappingEnabled();
    
    final CompactMethodCallGraphBuilder compactMethodCallGraphBuilder = isGraphsSwappingEnabled ?
        new CompactIndexedMethodCallGraphBuilder(graphsRepository, languageElementsComparator) :
        new CompactInMemoryMethodCallGraphBuilder(graphsRepository, languageElementsComparator);
    
    final CompactGlobalsMapBuilder compactGlobalsMapBuilder = new CompactGlobalsMapBuilder(graphsRepository);
    
    final CompactFinalsMapBuilder compactFinalsMapBuilder = new CompactFinalsMapBuilder();
    
    final CompactHandlersMapBuilder compactHandlersMapBuilder = new CompactHandlersMapBuilder(graphsRepository);
    
    final IThrownTypesProvider thrownTypesProvider = _CONFIGURATION.getModelProvider().getThrownTypesProvider();
    final CompactExceptionsFinderBuilder compactExceptionsFinderBuilder =  
      isGraphsSwappingEnabled ? 
          new CompactIndexedExceptionsFinderBuilder(graphsRepository, thrownTypesProvider) :
          new CompactInMemoryExceptionsFinderBuilder(graphsRepository, thrownTypesProvider);
    
    final CompactTerminatorsFinder compactTerminatorsFinder = new CompactTerminatorsFinder(getTerminatorsMatcher(_faProperties));
    
    final ICompactPreanalysisBuilder compactPreanalysisBuilder = 
      new CompositeCompactPreanalysisBuilder( 
        new ICompactPreanalysisBuilder[]{ 
            compactMethodCallGraphBuilder, 
            compactGlobalsMapBuilder,
            compactFinalsMapBuilder,
            compactHandlersMapBuilder,
            compactExceptionsFinderBuilder,
            compactTerminatorsFinder});
    
    progressMonitor.startTask(Messages.EngineInitializer_GRAPH_SCANNING, 100);
        
    // The prescan detail is shown before any stage runs, because this path has no pre-initialize
    // stage to show it.
    progressMonitor.currentDetail(Messages.EngineInitializer_INITIALIZING_PRESCAN, MessageSeverity.NORMAL);
    
    SelfMeasuringOperation[] aInitOperations = new SelfMeasuringOperation[]{
        new SelfMeasuringOperation(_PROFILER_INI_ENV_INI) {
          public void run() throws InitializationFailedException {
            CompactGraphsIterator compactGraphsIterator = new CompactGraphsIterator(graphsRepository, compactPreanalysisBuilder, Messages.EngineInitializer_INITIALIZING_IN_PROGRESS_TEMPLATE);
            compactGraphsIterator.iterateGraphs( progressMonitor.subTask(25));
          }
        }, 
        new SelfMeasuringOperation(_PROFILER_INI_ENV_POST) {
          public void run() throws InitializationFailedException
          {
            IProgressMonitor subTask = progressMonitor.subTask(15);
            // Unlike the full path, all builders are post-initialized by one composite call, with
            // null as the first argument. Only the call graph is fetched inside this stage; the
            // other results are fetched after the loop.
            compactPreanalysisBuilder.postInitialize(null, subTask);
            _methodCallGraph = compactMethodCallGraphBuilder.getMethodCallGraph();
            
            progressMonitor.currentDetail(Messages.EngineInitializer_FINALIZING_PRESCAN, MessageSeverity.NORMAL);
          }
        }
    };
    for (int i = 0; i < aInitOperations.length; ++i) {      
      if(progressMonitor.isCanceled()) {
        return;
      }
      if (aInitOperations[i] != null) {
        runInitOperation(aInitOperations[i]);
      }
    }
    
    
    
    final String sDumpFileLoc = FALoggingOptions.INSTANCE.getDebugPreanalysisLoggingFileLocation();
    // Here the dump is not wrapped in a try. A dump failure therefore propagates to the public
    // performPreanalysis, skips the field assignments below and is reported as a setup problem.
    if (sDumpFileLoc != null) {
      final PreanalysisDumper dumper = new PreanalysisDumper(sDumpFileLoc);
      compactPreanalysisBuilder.dumpPreanalysisData(dumper);
      
      dumper.finishDumping();      
    }
    
    _globalsMap = compactGlobalsMapBuilder.getResult();
    _finalsMap = compactFinalsMapBuilder.getResult();
    _handlersMap = compactHandlersMapBuilder.getResult();
    _exceptionsFinder = compactExceptionsFinderBuilder.getResult();

    _terminatorsMap = compactTerminatorsFinder.getResult();    
    
    _alwaysAnalyzeFunctionsMatcher = getFunctionsToAnalyzeMatcher();   
    
    preanalysisPerformanceMeter.stop();
    progressMonitor.endTask();    
  }
  
  /**
   * Writes the current preanalysis data to a file. The terminators map is stored as a memento,
   * which needs the field to be a TerminatorsMap, so preanalysis or readInitializationData must
   * have run first. The always-analyze matcher is not part of the bundle.
   */
  public void storeInitializationData(File file, ISerializationPolicy languagePolicy) throws IOException
  {    
    final GlobalDataBundle bundle = new GlobalDataBundle( 
        _methodCallGraph, 
        _exceptionsFinder,
        _globalsMap,
        _finalsMap,
        _handlersMap,
        ((TerminatorsMap)_terminatorsMap).toMemento() );
    
    GlobalDataBundle.store(file, languagePolicy, _CONFIGURATION, bundle);
  }
  
  /**
   * Restores the fields written by storeInitializationData. The terminators map is rebuilt from
   * its memento with a matcher made from the current models and properties, and the always-analyze
   * matcher is created anew.
   */
  public void readInitializationData(File file, ISerializationPolicy languagePolicy) throws IOException, ClassNotFoundException {        
    final GlobalDataBundle bundle = GlobalDataBundle.read(file, languagePolicy, _CONFIGURATION);

    _methodCallGraph = bundle.getMethodCallGraph();
    _exceptionsFinder = bundle.getExceptionsFinder();
    _globalsMap = bundle.getGlobalsMap();
    _finalsMap = bundle.getFinalsMap();
    _handlersMap = bundle.getHandlersMap();
    
    _terminatorsMap = bundle.getTerminatorsMapMemento().toTerminatorsMap( getTerminatorsMatcher(_faProperties) );  
    
    _alwaysAnalyzeFunctionsMatcher = getFunctionsToAnalyzeMatcher();
  }
  
  /**
   * Runs one stage with timing. A JcsRepositoryException is rethrown, which ends the stage loop
   * and reaches the catch in the public performPreanalysis. Any other Throwable is logged and
   * marks the run as failed, and the remaining stages still run.
   */
  protected void runInitOperation(SelfMeasuringOperation initOperation) {
    try {
      initOperation.measuredRun();
    } catch(JcsRepositoryException e) {
      throw e;
    } catch(final Throwable e) {
      Logger.INSTANCE.error(e);
      _errorDuringPreanalysis = true;
    }
  }
  
  /**
   * Copies the CFG bundle factory, the type info provider and the CFG identifier factory from the
   * static language factory into static utilities, so they follow whichever initializer was
   * constructed last.
   */
  public synchronized void initializeGlobalConfiguration()
  {
    IControlFlowGraphBundleFactory bundleFactory = _CONFIGURATION.getGraphsBundleFactory();
    UConfiguration.setCfgBundleFactory(bundleFactory);
    UConfiguration.setTypeInfoProvider(_CONFIGURATION.getTypeInfoProvider());	
    UCfgIdentifier.setCfgIdentifierFactory(_CONFIGURATION.getCfgIdentifierFactory());
  }

  /**
   * Static access for code that has no initializer reference; it returns the factory of the most
   * recently constructed initializer.
   */
  public static IFlowAnalysisLanguageFactory getLanguageFactory()
  {
    if (_CONFIGURATION == null) {
      // fallback used while no language factory has been configured yet
      return _FAKE_LANGUAGE_FACTORY;
    }
    return _CONFIGURATION;
  }  
  
  /**
   * Drops all per-session preanalysis results and clears the simulator extension and the alias
   * finder. The static language factory and the global caches remain; cleanGlobalCaches handles
   * the caches.
   */
  public void cleanSessionCaches( IProgressMonitor progress)
  {    
    _pathBuildingEnvironmentFactory = null;
    _methodCallGraph = null;
    _exceptionsFinder = null;
    _globalsMap = null;
    _finalsMap = null;
    _handlersMap = null;
    _terminatorsMap = null;
    _alwaysAnalyzeFunctionsMatcher = null;   
    
    FAExtensions.getSimulatorExtension().clear();
    AliasDefinitionsFinder.INSTANCE.clear();
  }
  
  /**
   * Overridable hook; the default wraps the model CFG factory directly.
   */
  protected ScopedMethodInfoProvider createCfgFactory(ModelCfgFactory modelCfgFactory)
  {
    return new ScopedMethodInfoProvider(modelCfgFactory);
  }
  
  /**
   * Builds a ModelCfgFactory from the model provider's CFG models and thrown-types provider, and
   * installs the resulting provider globally; the full preanalysis path later reads it as its
   * graphs provider.
   */
  private void initializeCFGFactory()
  {
    IFALanguageModelProvider modelProvider = _CONFIGURATION.getModelProvider();
    ModelCfgFactory modelCfgFactory = new ModelCfgFactory(modelProvider.getCfgModels(), modelProvider.getThrownTypesProvider());
    ScopedMethodInfoProvider cfgFactory = createCfgFactory(modelCfgFactory);
    Configuration.setScopedMethodInfoProvider(cfgFactory);
  }
  
  /**
   * Overridable hook, called by createRuleEnforcingContext for every context it builds.
   */
  protected IRuleRunnerFactory createRuleRunnerFactory() {
    return new RuleRunnerFactory();
  }    
  
  /**
   * Static and separate from cleanSessionCaches, so session cleanup leaves these caches in place.
   */
  public static void cleanGlobalCaches()
  {
    UGlobalCaches.clear();
  }

  /**
   * A new TerminatorsProvider is built on every call, so each preanalysis or read picks up the
   * terminator XML models and test configuration properties as they are at that moment.
   */
  private static AbstractMethodMatcher<IModelDescriptor> getTerminatorsMatcher(IFAPreferences faProperties)
  {
    final ITerminatorsProvider terminatorsProvider = getTerminatorsProvider(faProperties);
    return terminatorsProvider.getTerminatorsMatcher();
  }
  
  public static ITerminatorsProvider getTerminatorsProvider(IFAPreferences faProperties) {
    return new TerminatorsProvider(
        UModels.getXmlModels(ModelAspectId.TERMINATOR_MODEL),
        FAGlobalProperties.INSTANCE.getTestConfigProperties());
  }
  
  /**
   * Returns a new provider on every call; getFunctionsToAnalyzeMatcher builds its matcher from
   * such a provider.
   */
  public static AlwaysAnalyzeFunctionsProvider getAlwaysAnalyzeFunctionsProvider() {
    return new AlwaysAnalyzeFunctionsProvider();
  }
  
  private static AbstractMethodMatcher<IModelDescriptor> getFunctionsToAnalyzeMatcher() {
    return getAlwaysAnalyzeFunctionsProvider().getFunctionsToAnalyzeMatcher();
  }
}
