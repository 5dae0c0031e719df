/*
 * Main access point for method information during an analysis run, layered on the caching provider
 * it extends. Method infos come from a simple provider over the main graph factory, combined with
 * a last-resort provider when one is given. initialize must be called before graphs are read: it
 * attaches the aggregated graphs repository and its method info repository and starts the
 * multiple-graphs collector. finalizeProvider undoes this, optionally clears the graphs
 * repository, and resets a range of static analysis state.
 */
package com.ellelia.flowanalysis.common.core.repository;

import com.ellelia.flowanalysis.common.cfg.IMethodCfg;
import com.ellelia.flowanalysis.common.cfg.factory.IControlFlowGraphBundleFactory;
import com.ellelia.flowanalysis.common.cfg.id.ICfgIdentifier;
import com.ellelia.flowanalysis.common.cfg.methodinfo.IMethodInfo;
import com.ellelia.flowanalysis.common.cfg.methodinfo.provider.IMethodInfoProvider;
import com.ellelia.flowanalysis.common.cfg.utils.UConfiguration;
import com.ellelia.flowanalysis.common.cfg.utils.UGlobalCaches;
import com.ellelia.flowanalysis.common.core.analyser.DummyFinalsMap;
import com.ellelia.flowanalysis.common.core.analyser.DummyGlobalsMap;
import com.ellelia.flowanalysis.common.core.analyser.IAggregatedGraphsRepository;
import com.ellelia.flowanalysis.common.core.analyser.IGraphsProvider;
import com.ellelia.flowanalysis.common.core.analyser.MultipleGraphsInfoRetriever;
import com.ellelia.flowanalysis.common.core.analyser.loops.LoopExecutorChooser;
import com.ellelia.flowanalysis.common.core.analyser.symbolic.Environment;
import com.ellelia.flowanalysis.common.core.incremental.IncrementalAnalysisManager;
import com.ellelia.flowanalysis.common.core.util.ExceptionsUtil;
import com.ellelia.flowanalysis.common.core.util.UAnnotation;
import com.ellelia.flowanalysis.common.core.util.UVolatile;
import com.ellelia.flowanalysis.common.language.IModelMethod;
import com.ellelia.flowanalysis.common.language.models.LanguageModelRepository;
import com.ellelia.flowanalysis.common.util.dev.UProfiler;
import com.ellelia.xtest.common.api.progress.IProgressMonitor;
import com.ellelia.xtest.common.profiler.PerformanceMeter;

/**
 * This class acts as main point for accessing method information like method cfg or unit method
 * loop structure.
 */
public class ScopedMethodInfoProvider extends CachingMethodInfoProvider implements IGraphsProvider {
  
  private final IControlFlowGraphBundleFactory _cfgFactory;
  private final MultipleGraphsInfoRetriever _usedMultipleGraphsCollector;
  /**
   * Null until initialize and again after finalizeProvider. getGraphIdentifiers and getGraph
   * dereference it, so calling them outside that window throws NullPointerException.
   */
  private IAggregatedGraphsRepository _graphsRepository;
  
  // /////////////////////////////////////////////////////////////////////
  
  public ScopedMethodInfoProvider(IControlFlowGraphBundleFactory mainFactory) {
    this(mainFactory, null);
  }
  
  public ScopedMethodInfoProvider(IMethodInfoProvider lastResortFactory) {
    // Uses the graph factory from UConfiguration as the main factory and the given provider as the
    // last resort.
    this(UConfiguration.getCfgBundleFactory(), lastResortFactory);
  }
  
  private ScopedMethodInfoProvider(
      IControlFlowGraphBundleFactory mainFactory,
      IMethodInfoProvider lastResortFactory)
  {
    super(createMethodInfoProvider(mainFactory, lastResortFactory));
    
    _usedMultipleGraphsCollector = new MultipleGraphsInfoRetriever();
    
    _cfgFactory = mainFactory;
  }
  
  // /////////////////////////////////////////////////////////////////////
  
  public IAggregatedGraphsRepository getGraphsRepository() {
    return _graphsRepository;
  }
  
  // /////////////////////////////////////////////////////////////////////
  
  public ICfgIdentifier[] getGraphIdentifiers() {
    return _graphsRepository.retrieveIdentifiers();
  }
  
  // /////////////////////////////////////////////////////////////////////
  
  public IMethodCfg getGraph(ICfgIdentifier identifier) {
    return _graphsRepository.retrieve(identifier);
  }
  
  // /////////////////////////////////////////////////////////////////////
  
  public void finalizeProvider(IProgressMonitor progress, boolean bCleanGraphsRepository) {
    super.finalizeProvider();
    
    if (bCleanGraphsRepository && _graphsRepository != null) {
      //_graphsRepository can be null if the provider was never initialized
      _graphsRepository.clear();
    }
    // Nulled whether or not the repository was cleared, so the provider must be initialized again
    // before it reads graphs.
    _graphsRepository = null;
    
    _usedMultipleGraphsCollector.finish();
    
    _cfgFactory.finalizeFactory(progress);
    
    // Each of these calls is static, so the reset affects every user of those classes in the
    // process, not only this provider.
    CfeIdentifier.cleanUp();
    LoopExecutorChooser.cleanUp();
    Environment.setGlobalsMap(DummyGlobalsMap.INSTANCE);
    Environment.setFinalsMap(DummyFinalsMap.INSTANCE);
    LanguageModelRepository.cleanUp();
    ExceptionsUtil.cleanUp();
    UAnnotation.cleanUp();
    UVolatile.cleanUp();
  }
  
  // /////////////////////////////////////////////////////////////////////
  
  @Override
  public IMethodInfo getMethodInfo(IModelMethod method) {
    // Times every call through a meter shared by all instances; the finally block stops it even
    // when the lookup throws.
    _GET_METHOD_INFO_METER.start();
    try {
      return super.getMethodInfo(method);
    } finally {
      _GET_METHOD_INFO_METER.stop();
    }
  }
  
  public MultipleGraphsInfoRetriever getMultipleGraphsInfoRetriever() {
    return _usedMultipleGraphsCollector;
  }
  
  public void initialize(IAggregatedGraphsRepository graphsRepository) {
    _graphsRepository = graphsRepository;
    // The method info repository comes from the graphs repository, so both are replaced together
    // on each initialize.
    setRepository(graphsRepository.getMethodInfoRepository());
    _usedMultipleGraphsCollector.init();
    
    // Global caches are kept when graph swapping is enabled and cleared otherwise.
    if (!IncrementalAnalysisManager.getInstance().isGraphsSwappingEnabled()) {
      UGlobalCaches.clear();
    }
  }
  
  // /////////////////////////////////////////////////////////////////////
  
  private static IMethodInfoProvider createMethodInfoProvider(
      IControlFlowGraphBundleFactory mainFactory,
      IMethodInfoProvider lastResortFactory)
  {
    // With a last-resort provider, the simple provider is wrapped in a CompositeMethodInfoProvider
    // together with it. With null, which the single-factory constructor passes, the simple
    // provider is used alone.
    IMethodInfoProvider result = new SimpleMethodInfoProvider(mainFactory);
    if (lastResortFactory != null) {
      result = new CompositeMethodInfoProvider(result, lastResortFactory);
    }
    return result;
  }
  
  // /////////////////////////////////////////////////////////////////////
  
  private static final String _CLASSNAME_PREFIX = ScopedMethodInfoProvider.class.getSimpleName() +
      '.';
  
  /**
   * The prefix must stay declared above these meters, because a static initializer may not read a
   * later static field by its simple name. Meter names come out as, for example,
   * "ScopedMethodInfoProvider.getMethodInfo".
   */
  public static final PerformanceMeter CREATE_GRAPHS_FOR_UNIT_METER = UProfiler
      .getMeter(_CLASSNAME_PREFIX + "createAllGraphsForUnit [inc0]");
  
  private static final PerformanceMeter _GET_METHOD_INFO_METER = UProfiler.getMeter(_CLASSNAME_PREFIX +
      "getMethodInfo");
  
  // /////////////////////////////////////////////////////////////////////
  
}
