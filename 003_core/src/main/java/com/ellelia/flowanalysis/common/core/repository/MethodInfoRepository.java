package com.ellelia.flowanalysis.common.core.repository;

import com.ellelia.flowanalysis.common.cfg.id.ICfgIdentifier;
import com.ellelia.flowanalysis.common.cfg.methodinfo.IMethodInfo;
import com.ellelia.flowanalysis.common.language.IModelMethod;
import com.ellelia.flowanalysis.common.language.UMethods;
import com.ellelia.flowanalysis.common.util.dev.UProfiler;
import com.ellelia.xtest.common.profiler.PerformanceMeter;
import com.ellelia.xtest.common.profiler.Profiler;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Provides storage for method info objects during analysis.
 */
@SuppressWarnings({ "PMD.MoreThanOneLogger"})
public class MethodInfoRepository {
  
  private static final PerformanceMeter _RETRIEVE_PROFILER =
      UProfiler.getMeter("Retrieval from repository");
  
  private Map<String, IMethodInfo> _map;
  private final IMultipleGraphsDumper _multipleGraphsDumper;
  
  public MethodInfoRepository() {
    _map = null;
    _map = new ConcurrentHashMap<String, IMethodInfo>();
    // The dumper is chosen once here; turning on verbose profiling later has no effect on this
    // instance.
    _multipleGraphsDumper = Profiler.isVerboseEnabled() ? new MultipleGraphsDumper() : IMultipleGraphsDumper.EMPTY;
  }
  
  /**
   * Retrieves stored method info object for a given method.
   * 
   * @param method model method
   */
  public IMethodInfo retrieve(IModelMethod method) {
    return retrieve(UMethods.getRepositoryIdentifier(method));
  }
  
  /**
   * Retrieves stored method info object for a given method.
   * 
   * @param sMethodId methods identifier, could be get by calling
   *        {@link com.ellelia.flowanalysis.common.language.UMethods#getRepositoryIdentifier(IModelMethod)}.
   */
  public IMethodInfo retrieve(String sMethodId) {
    _RETRIEVE_PROFILER.start();
    try {
      return _map.get(sMethodId);
    } finally {
      _RETRIEVE_PROFILER.stop();
    }
  }
  
  /**
   * Stores method info object for a given method.
   * 
   * @param sMethodId methods identifier, could be get by calling
   *        {@link com.ellelia.flowanalysis.common.language.UMethods#getRepositoryIdentifier(IModelMethod)}.
   * @param methodInfo A method info to store.
   */
  public synchronized void store(String sMethodId, IMethodInfo methodInfo) {
    // In-memory graphs are moved into the graphs repository so the map holds an identifier, not
    // the graph itself.
    if (methodInfo instanceof InMemorySourceMethodInfo) {
      //Store calculated graph only, referenced by its identifier.
      methodInfo = new IndexedSourceMethodInfo(((SourceMethodInfo) methodInfo).getCfg());
    }
    
    IMethodInfo oldMethodInfo = _map.get(sMethodId);
    // A second store for the same method merges with the existing entry instead of replacing it.
    if (oldMethodInfo != null) {
      methodInfo = merge(methodInfo, oldMethodInfo);
      // The dumper keeps the entry only when the merge produced a MultipleGraphsInfo.
      _multipleGraphsDumper.add(sMethodId, methodInfo);
    }
    _map.put(sMethodId, methodInfo);
  }
  
  /**
   * Stores method info object for a given method.
   * 
   * @param method A method.
   * @param methodInfo A method info to store.
   */
  public void store(IModelMethod method, IMethodInfo methodInfo) {
    store(UMethods.getRepositoryIdentifier(method), methodInfo);
  }
  
  /**
   * Clears the repository.
   */
  public void clear() {
    dumpMultipleGraphs();
    
    _map.clear();
  }
  
  public void dumpMultipleGraphs() {
    _multipleGraphsDumper.dump();
    _multipleGraphsDumper.clear();
  }
  
  //Added new graph for a method that already exist.
  private static IMethodInfo merge(IMethodInfo methodInfo, IMethodInfo oldMethodInfo) {
    int oldCfgsCount = oldMethodInfo.getCfgIdentifiers().length;
    if (oldCfgsCount > 1) {
      ((MultipleGraphsInfo) oldMethodInfo).addCfg(methodInfo);
      return oldMethodInfo;
    } else if (oldCfgsCount == 1) {
      if (methodInfo.getCfgIdentifiers().length != 1) {
        return oldMethodInfo;
      }
      
      ICfgIdentifier oldCfgIdentifier = oldMethodInfo.getCfgIdentifiers()[0];
      ICfgIdentifier cfgIdentifier = methodInfo.getCfgIdentifiers()[0];
      if (oldCfgIdentifier.equals(cfgIdentifier)) {
        return oldMethodInfo;
      }
      
      return new MultipleGraphsInfo(oldMethodInfo, methodInfo);
    }
    return methodInfo;
  }
}
